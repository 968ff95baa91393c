package com.selberix.objects;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

/**
 * A query on a Database: SQL text, or a class query (class Pkg.Sub.Class, query Name) that runs
 * as the namespace's procedure PKG_SUB.CLASS_NAME, the SQL name the server gives a class query.
 * The params go to the '?' of the SQL, or are the procedure's arguments, as text. Each execute
 * closes the previous result; close releases it.
 */
public class CacheQuery
{
	private final Database database;
	private final String sql;
	private final String procedure;
	private PreparedStatement statement;

	public CacheQuery(Database database, String sql)
	{
		this.database = database;
		this.sql = sql;
		this.procedure = null;
	}

	public CacheQuery(Database database, String className, String queryName)
	{
		this.database = database;
		this.sql = null;
		int dot = className.lastIndexOf('.');
		String name = quote(className.substring(dot + 1) + "_" + queryName);
		this.procedure = dot == -1 ? name : quote(className.substring(0, dot).replace('.', '_')) + "." + name;
	}

	private static String quote(String name)
	{
		return "\"" + name.toUpperCase().replace("\"", "\"\"") + "\"";
	}

	public ResultSet execute() throws CacheException
	{
		return execute(null);
	}

	public ResultSet execute(String[] params) throws CacheException
	{
		close();
		if (params == null)
		{
			params = new String[0];
		}
		String text = sql;
		if (procedure != null)
		{
			text = "call " + procedure + "(" + String.join(", ", Collections.nCopies(params.length, "?")) + ")";
		}
		try
		{
			statement = database.prepareStatement(text);
			for (int i = 0; i < params.length; i++)
			{
				statement.setString(i + 1, params[i]);
			}
			return statement.executeQuery();
		}
		catch (CacheException e)
		{
			throw e;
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
			if (statement != null)
			{
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new CacheException(e);
		}
		finally
		{
			statement = null;
		}
	}
}
