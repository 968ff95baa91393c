package com.selberix.xep.sink;

import com.selberix.mds.jni.MDSNodeReferenceJNI;
import com.selberix.xep.internal.sink.Event;
import com.selberix.xep.internal.sink.EventPersister;

import java.util.HashMap;

/**
 * Base reader. It opens a session in the constructor and sends each message to the currently
 * selected event. setEvent must be called before processEvent.
 */
public class EventReader {
	
	private String namespace;
	private String username;
	private String password;
	private EventPersister persister;
	protected Event event;
	private HashMap<String,Event> eventMap = new HashMap<String,Event>();
	
	/* Delimiters */
	protected String fieldDelimiter;
	protected String collectionDelimiter;
	protected String tupleDelimiter;
		
	/**
	 * Constructor: create a reader with the default connection parameters
	 * @param namespace name of Cache namespace to connect to (current)
	 * @param username	name of user 
	 * @param password	password
	 * @throws Exception	global.Exception
	 */
	public EventReader(String namespace, String username, String password) throws Exception
	{
		this.namespace = namespace;
		this.username = username;
		this.password = password;
		
		this.persister = new EventPersister();
        // The session starts at construction, so a failed connect throws from the constructor.
        persister.startSession(this.namespace, this.username, this.password);
	}
	
	/**
	 * Set new connection parameters
	 * @param namespace name of Cache namespace to connect to (current)
	 * @param username	name of user 
	 * @param password	password
	 */
	public void setConnectionParameters(String namespace, String username, String password)
	{
		// Only stores the values. The open session is not reconnected.
		this.namespace = namespace;
		this.username = username;
		this.password = password;	
	}
	
	public void setDelimiters(String TD, String FD, String CD)
	{
		this.fieldDelimiter = FD;
		this.collectionDelimiter = CD;
		this.tupleDelimiter = TD;
		
		// The delimiters go to process-wide static defaults, so they affect every node, not only
		// this reader.
		this.persister.setDefaultDelimiters(TD, FD, CD);
	}
	
	/**
	 * Closes connection
	 * @throws Exception global.Exception
	 */
	public void close() throws Exception 
	{
        this.persister.endSession();
	}
	
	/**
	 * Import message into a storage after converting it 
	 * @param message message to import
	 * @throws Exception	global.Exception
	 */
	public void processEvent(String message)
							throws Exception 
	{
		// event stays null until setEvent is called, and calling this before then throws
		// NullPointerException.
		this.event.processEvent(message);
	}
	
	/**
	 * Set event that correponds to a chosen message type 
	 * @param clas	Event class
	 * @param event	Event
	 * @throws Exception global.Exception
	 */
	public void setEvent(String clas, String event) 
							throws Exception {
		
		// Events are cached by event name only. A later call with the same name but a different
		// class returns the cached event.
		this.event = this.eventMap.get(event);

		if (this.event == null) {
			this.event = this.persister.getEvent(clas, event);
			this.eventMap.put(event, this.event);
		}

	}


	public String getTupleDelimiter() {
		return tupleDelimiter;
	}

	public String getCollectionDelimiter() {
		return collectionDelimiter;
	}

	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
		// Only the first character takes effect, and an empty string throws
		// StringIndexOutOfBoundsException.
		MDSNodeReferenceJNI.setDefaultFieldDelimiter(this.fieldDelimiter.charAt(0));
	}

	public void setTupleDelimiter(String tupleDelimiter) {
		this.tupleDelimiter = tupleDelimiter;
		// Unlike the field and collection delimiters, the whole tuple delimiter string is passed.
		MDSNodeReferenceJNI.setDefaultTupleDelimiter(this.tupleDelimiter);
	}

	public void setCollectionDelimiter(String collectionDelimiter) {
		this.collectionDelimiter = collectionDelimiter;
		MDSNodeReferenceJNI.setDefaultCollectionDelimiter(this.collectionDelimiter.charAt(0));
	}
	
}
