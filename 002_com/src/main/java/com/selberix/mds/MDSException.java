package com.selberix.mds;

/**
 * An error reported by the global storage.
 */
public class MDSException extends Exception
{
	public MDSException(String message)
	{
		super(message);
	}
}
