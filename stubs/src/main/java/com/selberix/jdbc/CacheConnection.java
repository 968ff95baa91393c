/*
 * Stand-in for the server JDBC driver's connection: an H2 connection on the database that holds
 * one namespace (see CacheDriver). User names and passwords are not checked.
 */
package com.selberix.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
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

	/**
	 * As the server's driver: setting a parameter numbered past the statement's '?' count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		PreparedStatement statement = super.prepareStatement(sql);
		int count = statement.getParameterMetaData().getParameterCount();
		return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
			new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> {
				if (method.getName().startsWith("set") && args != null && args.length > 1
					&& args[0] instanceof Integer && (Integer) args[0] > count)
				{
					throw new ArrayIndexOutOfBoundsException("Parameter " + args[0] + " of " + count);
				}
				try
				{
					return method.invoke(statement, args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			});
	}
}
