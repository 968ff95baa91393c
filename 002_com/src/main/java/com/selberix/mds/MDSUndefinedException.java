package com.selberix.mds;

/**
 * A node read has no value.
 */
public class MDSUndefinedException extends MDSException
{
	public MDSUndefinedException(String message)
	{
		super(message);
	}
}
