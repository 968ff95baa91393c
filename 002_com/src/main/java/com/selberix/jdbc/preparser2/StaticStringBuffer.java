/*
 * A single StringBuilder shared through static methods: callers clear it, append characters,
 * strings or token images, then read the text.
 */
package com.selberix.jdbc.preparser2;

/**
 * The one output buffer of PreparserA (its state is static too).
 */
public class StaticStringBuffer {
    private static final StringBuilder buffer = new StringBuilder();

    public static void clear() {
        // setLength(0) empties the builder but keeps its capacity.
        buffer.setLength(0);
    }

    public static boolean isEmpty() {
        return buffer.length() == 0;
    }

    public static void append(char c) {
        buffer.append(c);
    }

    public static void append(String s) {
        buffer.append(s);
    }

    public static void append(Token t) {
        buffer.append(t.image);
    }

    public static String getString() {
        return buffer.toString();
    }
}
