package com.selberix.xep.internal.sink;

import com.selberix.mds.MDSSession;
import com.selberix.mds.MDSSessionFactory;
import com.selberix.mds.internal.MDSNodeReferenceInternal;
import com.selberix.mds.jni.MDSNodeReferenceJNI;
import com.selberix.mds.jni.MDSSessionJNI;

/**
 * Opens one JNI session and hands out PersistentEvent objects bound to nodes created in that
 * session.
 */
public class EventPersister
{
	private MDSSession session = null;
	
	public void setDefaultDelimiters(String TD, String FD, String CD)
	{
		MDSNodeReferenceJNI.setDefaultTupleDelimiter(TD);
		// Only the first character of FD and CD is used, and an empty string throws
		// StringIndexOutOfBoundsException. These are static defaults, so they are not tied to this
		// session.
		MDSNodeReferenceJNI.setDefaultFieldDelimiter(FD.charAt(0));
		MDSNodeReferenceJNI.setDefaultCollectionDelimiter(CD.charAt(0));
	}
	
/**
 * Starts a session
 * @param namespace		Cache namespace to connect to
 * @param username		credentials (username)
 * @param password		credentials (password)
 * @throws Exception	global.Exception
 */
	public void startSession(String namespace, String username, String password) 
										throws Exception
	{
		session = MDSSessionFactory.createJNISession();
		session.connect(namespace, username, password);
	}
	
/**
 * Ends session
 * @throws Exception	global.Exception
 */
	public void endSession() 
						throws Exception
	{
		// The stop procedure runs before the session ends, and it also runs when startSession was
		// never called.
		MDSSessionJNI.callProcedure("stopAll", "%apiXEP", null);

		if (session != null) session.end();
	}
	
/**
 * Create Event object for certain Event
 * @param clazz	Event package.class to store
 * @param name	Event name
 * @return		PersistentEvent object
 * @throws Exception global.Exception
 */
	public Event getEvent(String clazz, String name) 
							throws Exception
	{
		// startSession must be called first, because session is null until then. Each call creates
		// a new node under "Event".
		MDSNodeReferenceInternal node = (MDSNodeReferenceInternal) session.createNodeReference("Event");
		
		return new PersistentEvent(node, clazz, name);
	}

}
