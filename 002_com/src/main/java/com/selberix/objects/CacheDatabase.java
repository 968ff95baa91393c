/*
 * Opens a Database either by loading the driver class and connecting through DriverManager, or by
 * wrapping a connection the caller already holds.
 */
package com.selberix.objects;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a Database on a server URL (jdbc:Cache://host:port/NAMESPACE) or on a JDBC connection.
 */
public class CacheDatabase
{
	public static Database getDatabase(String url, String user, String password) throws CacheException
	{
		try
		{
			// Loading the driver class first lets it register with DriverManager before the
			// connection is asked for.
			Class.forName("com.selberix.jdbc.CacheDriver");
			return new Database(DriverManager.getConnection(url, user, password));
		}
		catch (ClassNotFoundException e)
		{
			// Only the message of the missing class is kept; the ClassNotFoundException is not
			// chained as a cause.
			throw new CacheException("Driver not found: " + e.getMessage());
		}
		catch (SQLException e)
		{
			throw new CacheException(e);
		}
	}

	public static Database getDatabase(Connection connection)
	{
		return new Database(connection);
	}
}
