package com.selberix.extreme;

/**
 * A connection to the object database: objects by class name and id, indices, transactions.
 */
public interface XTDatabaseConnection
{
	void connect(String location, String user, String password) throws XTException;

	void disconnect() throws XTException;

	XTDynamicObject createNew(String className) throws XTException;

	XTDynamicObject openId(String className, String idValue) throws XTException;

	XTDynamicObject openId(String className, String idValue, int concurrency, int timeout) throws XTException;

	void buildIndices(String className) throws XTException;

	void startTransaction() throws XTException;

	void commit() throws XTException;

	void rollback() throws XTException;

	int transactionLevel() throws XTException;
}
