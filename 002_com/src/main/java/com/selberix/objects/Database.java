package com.selberix.objects;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * A connection to one namespace of the database server, over its JDBC connection.
 */
public class Database
{
	protected final Connection connection;
	private final Map<Integer, Object> objects = new HashMap<Integer, Object>();
	private int lastOref;

	Database(Connection connection)
	{
		this.connection = connection;
	}

	public Connection getConnection()
	{
		return connection;
	}

	public Statement createStatement() throws CacheException
	{
		try
		{
			return connection.createStatement();
		}
		catch (SQLException e)
		{
			throw new CacheException(e);
		}
	}

	public PreparedStatement prepareStatement(String sql) throws CacheException
	{
		try
		{
			return connection.prepareStatement(sql);
		}
		catch (SQLException e)
		{
			throw new CacheException(e);
		}
	}

	/** Class import and compilation on this connection's server. */
	public DatabaseUtilities utilities()
	{
		return new DatabaseUtilities(connection);
	}

	/** Gives an object opened on this connection its oref. */
	public synchronized int openObject(Object object)
	{
		objects.put(++lastOref, object);
		return lastOref;
	}

	/** Releases the object opened under an oref. */
	public synchronized void closeObject(int oref) throws CacheException
	{
		if (objects.remove(oref) == null)
		{
			throw new CacheException("Invalid oref " + oref);
		}
	}

	public void close() throws CacheException
	{
		try
		{
			connection.close();
		}
		catch (SQLException e)
		{
			throw new CacheException(e);
		}
	}
}
