/*
 * Extends MDSNodeReference, so an object of this type serves both the public node calls and the
 * import calls of the event sink.
 */
package com.selberix.mds.internal;

import com.selberix.mds.MDSException;
import com.selberix.mds.MDSNodeReference;

/**
 * The node reference as the event sink uses it: list import into sub nodes, with projection, types,
 * field names and filter; queries.
 */
public interface MDSNodeReferenceInternal extends MDSNodeReference
{
	/**
	 * The five setNextSubNodeAsList overloads take one row in differing forms: delimited text with
	 * a given field delimiter or without one, a String array, a single object or an Object array;
	 * each gives back a long and may throw MDSException.
	 */
	long setNextSubNodeAsList(String values, char fieldDelimiter) throws MDSException;

	long setNextSubNodeAsList(String values) throws MDSException;

	long setNextSubNodeAsList(String[] values) throws MDSException;

	long setNextSubNodeAsList(Object value) throws MDSException;

	long setNextSubNodeAsList(Object[] values) throws MDSException;

	/**
	 * Unlike most calls here, the projection and field delimiter setters and cleanup declare no
	 * checked exception.
	 */
	void setProjection(int[] projection);

	void setFieldDelimiter(char fieldDelimiter);

	long importFile(String filterMask, String imageKey) throws MDSException;

	long importFile(String directory) throws MDSException;

	void setTypeInfo(int[] types) throws MDSException;

	void setTypeInfo(int position, int[] types) throws MDSException;

	void setFieldNames(String prefix, String[] suffixes) throws MDSException;

	void setFieldNames(int position, String prefix, String[] suffixes) throws MDSException;

	void setFieldNames(int position, String prefix, String suffixPrefix, String[] firstSuffixes) throws MDSException;

	void setCollectionDelimiter(char collectionDelimiter) throws MDSException;

	void setFilter(byte[] filter) throws MDSException;

	void setArrayCardinality(int importCardinality, int numRows) throws MDSException;

	MDSQuery createQuery() throws MDSException;

	void cleanup();
}
