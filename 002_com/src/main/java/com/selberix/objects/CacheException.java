package com.selberix.objects;

import java.sql.SQLException;

/**
 * An error of the database binding. The code is the server's error code (0 where there is none).
 */
public class CacheException extends SQLException
{
	public CacheException(String message)
	{
		super(message);
	}

	public CacheException(int code, String message)
	{
		super(message, null, code);
	}

	public CacheException(SQLException cause)
	{
		super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
	}

	public int getCode()
	{
		return getErrorCode();
	}
}
