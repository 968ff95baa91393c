package com.selberix.mds.jni;

import com.selberix.mds.MDSSubscriptAndValue;
import com.selberix.mds.MDSValue;

/**
 * A traversal step taken from a native handle (0 past the end); taking the value frees the handle.
 */
public class MDSSubscriptAndValueJNI implements MDSSubscriptAndValue
{
	public MDSSubscriptAndValueJNI(long implArg)
	{
		__subscript = implArg == 0 ? null : getSubscriptImpl(implArg);
		long value = implArg == 0 ? 0 : takeValueImpl(implArg);
		__value = value == 0 ? null : new MDSValueJNI(value);
	}

	private static native String getSubscriptImpl(long impl);

	private static native long takeValueImpl(long impl);

	public String getSubscript()
	{
		return __subscript;
	}

	public MDSValue getValue()
	{
		return __value;
	}

	private final String __subscript;
	private final MDSValue __value;
}
