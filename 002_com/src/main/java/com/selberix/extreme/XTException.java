package com.selberix.extreme;

/**
 * An error reported by the object database connection.
 */
public class XTException extends Exception
{
	public XTException(String message)
	{
		super(message);
	}
}
