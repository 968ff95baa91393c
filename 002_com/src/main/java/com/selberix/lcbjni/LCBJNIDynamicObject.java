package com.selberix.lcbjni;

import com.selberix.extreme.XTDynamicObject;

/**
 * Java side of an object handle of the lcbjni library (loaded by LCBJNIDatabaseConnection).
 */
public class LCBJNIDynamicObject implements XTDynamicObject
{
	public LCBJNIDynamicObject(long implArg)
	{
		__impl = implArg;
	}

	private native String getClassNameImpl(long impl);

	private native String getIdImpl(long impl);

	public String getClassName()
	{
		return getClassNameImpl(__impl);
	}

	public String getId()
	{
		return getIdImpl(__impl);
	}

	private long __impl;
}
