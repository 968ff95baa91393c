package com.selberix.mds;

/**
 * A session could not start, connect, end or run a transaction command.
 */
public class MDSSessionException extends MDSException
{
	public MDSSessionException(String message)
	{
		super(message);
	}
}
