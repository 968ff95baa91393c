package com.selberix.kernel.routines;

/** A server routine for the XEP tests: $$Join^XEPTEST(args...) joins its arguments with commas. */
public final class XEPTEST
{
	public static Object Join(String[] args)
	{
		return String.join(",", args);
	}
}
