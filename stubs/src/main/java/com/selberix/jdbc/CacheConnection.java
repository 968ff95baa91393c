/*
 * Stand-in for the server JDBC driver's connection: an H2 connection on the database that holds
 * one namespace (see CacheDriver). User names and passwords are not checked.
 */
package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbc.JdbcConnection;

public class CacheConnection extends JdbcConnection
{
	final String namespace;

	public CacheConnection(String namespace) throws SQLException
	{
		super(CacheDriver.h2Url(namespace), new Properties(), "sa", "", false);
		this.namespace = namespace;
	}

	public String getNamespace()
	{
		return namespace;
	}
}
