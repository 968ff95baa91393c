/*
 * Benchmarks EventReader with short random records. main first builds the metadata jar, then sends
 * records from getMessage until it returns null, and reports throughput. importFile is a
 * file-based variant in which FileReader reads dataFileName.
 */
package com.selberix.xep.test;

import com.selberix.xep.metadata.Generator;
import com.selberix.xep.sink.EventReader;
import com.selberix.xep.sink.FileReader;

import java.util.Random;

public class ESATest extends Test {

    static {
        dataFileName = "C:\\perforce\\Users\\devuser\\XEP\\testdata\\ESA\\ESAData.txt";
        className = "test.esa.AstroElementary";
        eventName = "ESA.AstroElementary";
    }
        
    public static void main (String[] args) throws Exception {
        String line;
        long start;
        
        // create the metadata classes
        Generator.generateJar(jarFileName, url, username, password);

        reader = new EventReader(namespace, username, password);
        reader.setDelimiters("\r\n", "|", ",");
        reader.setEvent(className, eventName);
        start = System.nanoTime();
        // A first read is done before the loop; a null here ends the run with zero tuples counted.
        line = getMessage();
        while (line != null) {
            tupleCount++;
            reader.processEvent(line);
            line = getMessage();
        }
        wrapUp(start);
    }

    private static void importFile() throws Exception {
        long start;
        reader = new FileReader(dataFileName, namespace, username, password);
        reader.setDelimiters("\n", "|", ",");
        reader.setEvent(className, eventName);
        start = System.nanoTime();
        // FileReader.importFile returns the record count itself, so tupleCount is assigned here
        // rather than incremented.
        tupleCount = ((FileReader)reader).importFile();
        wrapUp(start);
    }
    
    
    /**
     * Each call uses a new Random and draws r from 0 to 9999. It returns null when r is a multiple
     * of 2000 (5 of the 10000 values, about 1 call in 2000), which ends main's loop; otherwise
     * r=42 gives "42|A|B|C|D|E".
     */
    private static String getMessage() {
        Random rand = new Random();
        int r = rand.nextInt(10000);
        if (r % 2000 == 0) return null;
        else {
            return r + "|A|B|C|D|E";
        }
    }

}
