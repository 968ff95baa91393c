/*
 * Manages one session with the native store. The static block loads mdsjni, start or connect opens
 * the native session and records the credentials, and end closes things down. A JDBC connection is
 * created lazily from the recorded user, password and namespace, and it is cached in
 * __JDBCConnection until end closes it. Transactions, locks and procedure calls go straight to
 * native methods, and node references are new MDSNodeReferenceJNI objects.
 */
package com.selberix.mds.jni;

import com.selberix.mds.MDSException;
import com.selberix.mds.MDSNodeReference;
import com.selberix.mds.MDSSession;
import com.selberix.mds.MDSSessionException;
import com.selberix.mds.internal.MDSNodeReferenceInternal;

import java.sql.Connection;
import java.sql.DriverManager;

public class MDSSessionJNI
implements MDSSession
{
	static {
		System.loadLibrary("mdsjni");
	}
	
	public MDSSessionJNI() {
		__started = false;
		__JDBCConnection = null;
		__user = null;
		__password = null;
		// Default namespace, used in the JDBC URL until connect or setNamespace replaces it.
		__namespace = "User";
	}
	
	public void start(String userName, String password, String deviceParams)
	throws MDSSessionException
	{
		// The native call comes first, so if it throws, the credentials are not stored and
		// __started stays false.
		startImpl(userName, password, deviceParams);
		__user = userName;
		__password = password;
		__started = true;
	}
	
	public void start(String userName, String password)
	throws MDSSessionException
	{
		startImpl(userName, password);
		__user = userName;
		__password = password;
		__started = true;
	}
	
	public void connect(String serverAddress, String userName, String password)
	throws MDSSessionException
	{
		connectImpl(serverAddress, userName, password);
		// The server address becomes the namespace, so a JDBC connection opened afterwards uses a
		// URL ending in that address: with address X the URL ends in /X.
		__namespace = serverAddress;
		__user = userName;
		__password = password;
		__started = true;
	}
	
	public void end()
	throws MDSSessionException
	{
		// The JDBC connection is closed before the native session. If close fails, the exception
		// is thrown before endImpl, so the session stays started and the field still holds the
		// connection.
		if (__JDBCConnection != null) {
			try {
				__JDBCConnection.close();
				__JDBCConnection = null;
			}
			catch (Exception ex) {
				throw new MDSSessionException("Error closing JDBC connection: "
						+ ex.getClass().getName() + ": " + ex.getMessage());
			}
		}
		// The flag means that a second end, or an end without start or connect, does not call
		// endImpl.
		if (__started) {
			endImpl();
			__started = false;
		}
	}
	
	public Connection getJDBCConnection()
	throws MDSSessionException
	{
		// Created on first use and then reused until end, with the credentials of the last start or
		// connect.
		if (__JDBCConnection == null) {
			try {
				String url = "jdbc:Cache://SPCHOST:1972/" + __namespace;
				// Loading the driver class by name lets it register with DriverManager before
				// getConnection. Any failure is rewrapped with its class name and message.
				Class.forName ("com.selberix.jdbc.CacheDriver");
				__JDBCConnection = DriverManager.getConnection (url, __user, __password);
			}
			catch (Exception ex) {
				throw new MDSSessionException("Error creating JDBC connection: "
						+ ex.getClass().getName() + ": " + ex.getMessage());
			}
		}
		return __JDBCConnection;
	}
	
	public native void releaseAllLocks()
	throws MDSException;
	
	public native static int getCurrentMs();

	public void setNamespace(String ns)
	throws MDSSessionException
	{
		// The field changes only after the native call succeeds, and an already cached JDBC
		// connection keeps its old namespace until end clears it.
		setNamespaceImpl(ns);
		__namespace = ns;
	}

	public native void startTransaction()
	throws MDSSessionException;
	
	public native void commit()
	throws MDSSessionException;

	public native void rollback()
	throws MDSSessionException;
	
	public native void rollback(int level)
	throws MDSSessionException;
	
	public native int transactionLevel()
	throws MDSSessionException;
	
	public MDSNodeReference createNodeReference() {
		return new MDSNodeReferenceJNI();
	}
	
	public MDSNodeReference createNodeReference(String name) {
		return new MDSNodeReferenceJNI(name);
	}
	
	
	/**
	 * Returns the same class as createNodeReference, typed as the internal interface.
	 */
	public MDSNodeReferenceInternal createNodeReferenceInternal() {
		return new MDSNodeReferenceJNI();
	}
	
	public MDSNodeReferenceInternal createNodeReferenceInternal(String name) {
		return new MDSNodeReferenceJNI(name);
	}
	
	private native void startImpl(String username, String password, String deviceParams);
	
	private native void startImpl(String username, String password);
	
	private native void connectImpl(String serverAddress, String userName, String password);
	
	private native void endImpl();
	
	private native void setNamespaceImpl(String ns);
	
	public static native void callProcedure(String name, String arguments, String[] returnValues) throws MDSSessionException;
	
	public static native String callFunction(String name, String arguments, String[] returnValues) throws MDSSessionException;

	private boolean __started;
	private Connection __JDBCConnection;
	private String __user;
	/**
	 * Kept after start or connect because getJDBCConnection needs it later.
	 */
	private String __password;
	private String __namespace;
	
	/**
	 * The empty body is enough: a call initializes the class, which runs the static block and
	 * loads mdsjni.
	 */
	public static void loadLibrary() {
	}
}
