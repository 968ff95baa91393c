package com.selberix.mds.internal;

import com.selberix.mds.MDSException;

/**
 * An SQL query in the session's namespace: prepare, then next gives one row (Object[]) per call and
 * null after the last; the first next binds args (an Object[] of parameters, or one value).
 */
public interface MDSQuery
{
	void prepare(String query) throws MDSException;

	Object next(Object args) throws MDSException;

	void cleanup() throws MDSException;
}
