/*
 * Times a bulk import of one data file through LavaFileReader after the metadata jar is generated.
 * The file path comes from the xep.data system property or a built-in default.
 */
package com.selberix.xep.test;

import com.selberix.xep.metadata.Generator;
import com.selberix.xep.sink.lava.LavaFileReader;

public class LavaTest extends Test {

    static {
        dataFileName = System.getProperty("xep.data", "C:\\perforce\\Users\\devuser\\XEP\\testdata\\Lava\\ColorDataArchive.DBK.2006-09-12.txt");
    }

    public static void main (String[] args) throws Exception {
        long start;

        // create the metadata classes
        Generator.generateJar(jarFileName, url, username, password);

        // import a file
        start = System.nanoTime();
        // Timing has already started, so reader construction counts in the elapsed time.
        reader = new LavaFileReader(dataFileName, namespace, username, password);
        reader.setDelimiters("\r\n", "|", "|");
        // Runs one pass; each pass adds processFile's returned count to tupleCount and then calls
        // reopen.
        for (int i = 0; i < 1; i++) {
            tupleCount += ((LavaFileReader)reader).processFile();
            ((LavaFileReader)reader).reopen();
        }
        wrapUp(start);
    }

}
