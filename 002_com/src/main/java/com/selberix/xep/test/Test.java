/*
 * Shared static configuration and reporting for the benchmark mains. Subclasses set className,
 * eventName and dataFileName in static blocks, assign reader, add to tupleCount, and finish with
 * wrapUp.
 */
package com.selberix.xep.test;

import com.selberix.xep.sink.EventReader;

public abstract class Test {
    
    
    static String className, eventName;
    static String url = "jdbc:Cache://127.0.0.1:1972/USER/lll.log";
    static String username = "_SYSTEM";
    static String password = "SYS";
    static String namespace = "USER";
    static String host = "127.0.0.1";
    static String port = "1972";
    static String[] metaDataClassNames;
    /**
     * The jar path can be overridden with the xep.jar system property.
     */
    static String jarFileName = System.getProperty("xep.jar", "C:\\perforce\\Users\\devuser\\XEPTest\\dist\\XEPTest.jar");
    static String dataFileName;
    static EventReader reader;
    static int option;

    static long tupleCount = 0;

    /**
     * Closes the reader before reading the clock, so close time is included. For example,
     * 1,000,000 tuples in 2.5 seconds prints 400000.0 tuples per second.
     */
    static void wrapUp(long start) throws Exception {
        reader.close();
        long end = System.nanoTime();
        float elapsedSeconds = (end-start)/1000000000f;
        System.out.println("\r\nTotal Tuples: " + tupleCount);
        System.out.println("Total Time: " + elapsedSeconds);
        System.out.println("Tuples per second: " + tupleCount/elapsedSeconds + "\r\n");
    }
}
