package com.selberix.mds;

/**
 * A lock could not be taken in time.
 */
public class MDSLockException extends MDSException
{
	public MDSLockException(String message)
	{
		super(message);
	}
}
