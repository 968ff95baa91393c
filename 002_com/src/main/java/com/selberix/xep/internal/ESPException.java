package com.selberix.xep.internal;

/**
 * A failure of an event query (com.selberix.xep.query.Query), carrying the message of its cause.
 */
public class ESPException extends Exception {
	private static final long serialVersionUID = 1L;

	public ESPException(String message) {
		super(message);
	}
}
