package com.selberix.xep;

/**
 * An error of XEP object persistence.
 */
public class XEPException extends RuntimeException {

    public XEPException(String message) {
        super(message);
    }

    public XEPException(Throwable cause) {
        super(cause);
    }
}
