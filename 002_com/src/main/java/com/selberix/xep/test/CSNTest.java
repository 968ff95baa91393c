/*
 * Measures EventReader throughput by passing one fixed pipe-delimited record to processEvent a
 * million times. It uses the shared statics of Test for configuration and calls wrapUp to print
 * the totals.
 */
package com.selberix.xep.test;

import com.selberix.xep.sink.EventReader;

public class CSNTest extends Test {

    /**
     * The single record sent on every call, set in the static block along with the class and event
     * names.
     */
    private static String line;

    static {
        dataFileName = "C:\\perforce\\Users\\devuser\\XEP\\testdata\\ESA\\ESAData.txt";
        className = "test.csn.SiteMeasurement";
        eventName = "CSN.SiteMeasurement";
        line = "ABCDEFGHIJKLMNOPQRSTUVWXYZ|ABCDEFGHIJKLMNOPQRSTUVWXYZ|ABCDEFGHIJKLMNOPQRSTUVWXYZ|1111111111.1111111111|1111111111.1111111111|ABCDEFGHIJKLMNOPQRSTUVWXYZ|ABCDEFGHIJKLMNOPQRSTUVWXYZ|ABCDEFGHIJKLMNOPQRSTUVWXYZ|ABCDEFGHIJKLMNOPQRSTUVWXYZ|1111111111.1111111111|ABCDEFGHIJKLMNOPQRSTUVWXYZ|ABCDEFGHIJKLMNOPQRSTUVWXYZ|1111111111.1111111111|1111111111.1111111111|1111111111|ABCDEFGHIJKLMNOPQRSTUVWXYZ|1111111111.1111111111|1111111111.1111111111|ABCDEFGHIJKLMNOPQRSTUVWXYZ|false|ABCDEFGHIJKLMNOPQRSTUVWXYZ|1111111111|1111111111|1111111111.1111111111|1111111111.1111111111|1111111111.1111111111|1111111111.1111111111|1111111111.1111111111|ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    }
    
    public static void main (String[] args) throws Exception {
        long start;
        
        // process the same event repeatedly
        reader = new EventReader(namespace, username, password);
        reader.setDelimiters("\r\n", "|", ",");
        reader.setEvent(className, eventName);
        // The clock starts after the reader is built and configured, so only event processing is
        // timed; tupleCount ends at 1,000,000.
        start = System.nanoTime();
        for (int i = 0; i < 1000000; i++) {
            tupleCount++;
            reader.processEvent(line);
        }
        wrapUp(start);
    }

}
