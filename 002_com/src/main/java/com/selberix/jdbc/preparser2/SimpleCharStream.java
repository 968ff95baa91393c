package com.selberix.jdbc.preparser2;

/**
 * The statement text being tokenized and the position the token manager has reached in it.
 */
public class SimpleCharStream {
    final String text;
    int pos;

    public SimpleCharStream(String text) {
        this.text = text;
    }
}
