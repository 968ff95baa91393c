/*
 * Exposes a native database connection through XTDatabaseConnection. The static block loads the
 * lcbjni library when the class initializes. connect stores the handle returned by connectImpl in
 * __impl, and each other instance method passes that handle to its native counterpart. createNew
 * and openId wrap the handle they get back in an LCBJNIDynamicObject. connect has to run before
 * the other calls, since __impl is zero until then.
 */
package com.selberix.lcbjni;

import com.selberix.extreme.XTDatabaseConnection;
import com.selberix.extreme.XTDynamicObject;
import com.selberix.extreme.XTException;

public class LCBJNIDatabaseConnection implements XTDatabaseConnection {
	static {
		System.loadLibrary("lcbjni");
	}

	/**
	 * The empty body is enough: calling any static method initializes the class, which runs the
	 * static block and loads the library.
	 */
	public static void loadLibrary() {
	}

	private native long connectImpl(String location, String user, String password);

	private native void disconnectImpl(long impl);

	private native long createNewImpl(long impl, String className);

	private native long openIdImpl(long impl, String className, String id);

	private native long openIdImpl(long impl, String className, String id, int mode, int version);

	private native void buildIndicesImpl(long impl, String className);

	private native void startTransactionImpl(long impl);

	private native void commitImpl(long impl);

	private native void rollbackImpl(long impl);

	private native int transactionLevelImpl(long impl);

	public void connect(String location, String user, String password) throws XTException {
		__impl = connectImpl(location, user, password);
	}

	public void disconnect() throws XTException {
		disconnectImpl(__impl);
	}

	public XTDynamicObject createNew(String className) throws XTException {
		return new LCBJNIDynamicObject(createNewImpl(__impl, className));
	}

	public XTDynamicObject openId(String className, String idValue) throws XTException {
		return new LCBJNIDynamicObject(openIdImpl(__impl, className, idValue));
	}

	/**
	 * concurrency and timeout go into the native parameters named mode and version, in that order.
	 */
	public XTDynamicObject openId(String className, String idValue, int concurrency, int timeout) throws XTException {
		return new LCBJNIDynamicObject(openIdImpl(__impl, className, idValue, concurrency, timeout));
	}

	public void buildIndices(String className) throws XTException {
		buildIndicesImpl(__impl, className);
	}

	public void startTransaction() throws XTException {
		startTransactionImpl(__impl);
	}

	public void commit() throws XTException {
		commitImpl(__impl);
	}

	public void rollback() throws XTException {
		rollbackImpl(__impl);
	}

	public int transactionLevel() throws XTException {
		return transactionLevelImpl(__impl);
	}

	/**
	 * Zero until connect; disconnect leaves the old value in place.
	 */
	private long __impl;
}
