/*
 * Wraps a native query handle, received through the package-private constructor from
 * MDSNodeReferenceJNI.createQuery, and forwards prepare, next and cleanup to native methods with
 * that handle.
 */
package com.selberix.mds.jni;

import com.selberix.mds.MDSException;
import com.selberix.mds.internal.MDSQuery;

public class MDSQueryJNI implements
		MDSQuery {
	MDSQueryJNI(long implArg) {
		__impl = implArg;
	}

	public void prepare(String query) throws MDSException {
		prepareImpl(__impl, query);
	}

	public Object next(Object args) throws MDSException {
		return nextImpl(__impl, args);
	}

	public void cleanup() throws MDSException {
		cleanupImpl(__impl);
	}

	native void prepareImpl(long impl, String query);

	native Object nextImpl(long impl, Object args);

	native void cleanupImpl(long impl);

	private long __impl;
}
