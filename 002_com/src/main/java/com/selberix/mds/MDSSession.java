/*
 * Declares starting, connecting and ending a session, choosing a namespace, nested transactions
 * with a level count, releasing all locks, getting a JDBC connection, and creating node references
 * for the storage.
 */
package com.selberix.mds;

import java.sql.Connection;

import com.selberix.mds.internal.MDSNodeReferenceInternal;

/**
 * A session with the global storage: one per thread; node references act in the session of the
 * thread that uses them.
 */
public interface MDSSession
{
	void start(String userName, String password, String deviceParams) throws MDSSessionException;

	void start(String userName, String password) throws MDSSessionException;

	void connect(String serverAddress, String userName, String password) throws MDSSessionException;

	void end() throws MDSSessionException;

	Connection getJDBCConnection() throws MDSSessionException;

	void releaseAllLocks() throws MDSException;

	void setNamespace(String ns) throws MDSSessionException;

	void startTransaction() throws MDSSessionException;

	void commit() throws MDSSessionException;

	void rollback() throws MDSSessionException;

	void rollback(int level) throws MDSSessionException;

	int transactionLevel() throws MDSSessionException;

	MDSNodeReference createNodeReference();

	MDSNodeReference createNodeReference(String name);

	/**
	 * The internal variants return MDSNodeReferenceInternal rather than the public
	 * MDSNodeReference type.
	 */
	MDSNodeReferenceInternal createNodeReferenceInternal();

	MDSNodeReferenceInternal createNodeReferenceInternal(String name);
}
