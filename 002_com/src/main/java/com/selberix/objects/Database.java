package com.selberix.objects;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A connection to one namespace of the database server, over its JDBC connection.
 */
public class Database
{
	protected final Connection connection;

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
