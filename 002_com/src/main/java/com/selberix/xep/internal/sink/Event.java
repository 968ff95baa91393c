package com.selberix.xep.internal.sink;

/**
 * Sink for one event type. Subclasses decide how each incoming message is stored.
 */
public abstract class Event {
	
/**
 * Process input message
 * @param message  message to store
 * @throws Exception global.Exception
 */	
	public abstract void processEvent(String message) 
													throws Exception;


}
