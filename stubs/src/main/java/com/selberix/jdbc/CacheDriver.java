/*
 * Stand-in for the database server's JDBC driver. It accepts
 * jdbc:Cache://host:port/NAMESPACE[/...], contacts no host, and hands the SQL to an embedded H2
 * database for that namespace. Setting: -Dselberix.db.dir=FOLDER keeps each namespace in
 * FOLDER/NAMESPACE (AUTO_SERVER, so another process can open it while the program runs); without
 * it every namespace lives in memory for the life of the process.
 */
package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class CacheDriver implements Driver
{
	static final String PREFIX = "jdbc:Cache://";

	static
	{
		try
		{
			DriverManager.registerDriver(new CacheDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
		{
			return null;
		}
		String[] parts = url.substring(PREFIX.length()).split("/");
		if (parts.length < 2 || parts[1].isEmpty())
		{
			throw new SQLException("No namespace in " + url);
		}
		return new CacheConnection(parts[1].toUpperCase());
	}

	/** The H2 URL that holds a namespace. */
	static String h2Url(String namespace)
	{
		String dir = System.getProperty("selberix.db.dir");
		if (dir == null)
		{
			return "jdbc:h2:mem:" + namespace + ";DB_CLOSE_DELAY=-1";
		}
		return "jdbc:h2:file:" + new java.io.File(dir, namespace).getAbsolutePath() + ";AUTO_SERVER=TRUE";
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
