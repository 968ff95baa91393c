/*
 * A checked exception with no message or cause; only its type carries meaning.
 */
package com.selberix.jdbc.preparser2;

public class ParseException extends Exception {
    public ParseException() {
    }
}
