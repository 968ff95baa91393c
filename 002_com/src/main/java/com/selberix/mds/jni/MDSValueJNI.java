package com.selberix.mds.jni;

import com.selberix.mds.MDSValue;

/**
 * A value taken from a native value handle; taking it frees the handle.
 */
public class MDSValueJNI implements MDSValue
{
	public MDSValueJNI(long implArg)
	{
		__value = takeImpl(implArg);
	}

	private static native String takeImpl(long impl);

	public String getString()
	{
		return __value;
	}

	private final String __value;
}
