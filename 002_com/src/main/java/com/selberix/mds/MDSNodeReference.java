/*
 * Declares the operations on one node of the global storage: reading and writing its value,
 * incrementing, locking and walking sibling subscripts. It also declares edits to the subscripts
 * that select the node. The reference is mutable, so setSubscript, addSubscript and
 * setSubscriptCount change which node later calls act on. That is why MDSIterator clones a
 * reference before appending its "" subscript.
 */
package com.selberix.mds;

/**
 * A reference to a node: a global name and subscripts (1-based positions). Subscript types are
 * SysList's codes: STRING 1, INTEGER 2, DOUBLE 3. nextSubscript and previousSubscript move the last
 * subscript to its next or previous sibling ("" starts from either end) and give null past the end,
 * where the last subscript is "" again.
 */
public interface MDSNodeReference
{
	void setName(String name) throws MDSException;

	MDSValue get();

	int getInt() throws MDSException;

	int getInt(int defaultValue) throws MDSException;

	double getDouble() throws MDSException;

	double getDouble(double defaultValue) throws MDSException;

	String getString() throws MDSException;

	String getString(String defaultValue) throws MDSException;

	byte[] getByteArray() throws MDSException;

	void set(int value) throws MDSException;

	void set(double value) throws MDSException;

	void set(String value) throws MDSException;

	void set(byte[] value) throws MDSException;

	void kill() throws MDSException;

	void killNode() throws MDSException;

	int increment() throws MDSException;

	int increment(int delta) throws MDSException;

	int data() throws MDSException;

	void addSubscript(int subscript);

	void addSubscript(double subscript);

	void addSubscript(String subscript);

	void setSubscript(int position, int value) throws MDSException;

	void setSubscript(int position, double value) throws MDSException;

	void setSubscript(int position, String value) throws MDSException;

	int getIntSubscript(int position) throws MDSException;

	double getDoubleSubscript(int position) throws MDSException;

	String getStringSubscript(int position) throws MDSException;

	int subscriptType(int position) throws MDSException;

	int subscriptCount();

	void setSubscriptCount(int count) throws MDSException;

	/**
	 * Following the rule above, with subscripts (5, "") a call gives the first subscript under (5)
	 * and makes it the last subscript, so the next call gives the one after it.
	 */
	String nextSubscript() throws MDSException;

	String previousSubscript() throws MDSException;

	/**
	 * MDSIterator calls this again and again on its clone and stops at a result whose
	 * getSubscript() is null.
	 */
	MDSSubscriptAndValue nextSubscriptAndValue() throws MDSException;

	MDSSubscriptAndValue previousSubscriptAndValue() throws MDSException;

	MDSIterator iterator();

	void acquireLock(boolean shared, boolean incremental) throws MDSException, MDSLockException;

	void acquireLock(boolean shared, boolean incremental, int timeout) throws MDSException, MDSLockException;

	void releaseLock(boolean shared, boolean immediate) throws MDSException;

	/**
	 * MDSIterator copies references through this method and wraps CloneNotSupportedException in
	 * IllegalStateException.
	 */
	Object clone() throws CloneNotSupportedException;

	void setAsList(String values, char fieldDelimiter);

	void setAsList(String values) throws MDSException;

	void setAsList(String[] values);

	String[] getArrayFromList() throws MDSException;

	String getDelimitedStringFromList(char fieldDelimiter) throws MDSException;

	String getDelimitedStringFromList() throws MDSException;
}
