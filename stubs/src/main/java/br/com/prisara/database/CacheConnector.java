/*
 * Stand-in for the page framework's connector class on the database server, as seen from Java
 * (br.com.prisara.database.CacheConnector). A class method Pkg.Class.Method runs as the
 * namespace's procedure PKG.CLASS_METHOD (an H2 alias; see CacheQuery and the README) with the
 * params as text arguments: select keeps the headers and rows of its result (at most maxsize
 * rows when maxsize > 0), update only runs it. showclasses lists the namespace's tables as
 * Package.Class names (the schema's '_' read as '.'). A failing call throws a CacheException
 * with the procedure's error code and the text "ERROR #code: message". Every object it makes
 * is opened on the Database and known there by its oref.
 */
package br.com.prisara.database;

import com.selberix.objects.CacheException;
import com.selberix.objects.CacheQuery;
import com.selberix.objects.Database;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CacheConnector
{
	private final Database database;
	private final int oref;
	private String className = "";
	private String method = "";
	private final List params = new ArrayList();
	private CacheResultSet cacheResultSet;
	private final List allClasses = new ArrayList();

	public CacheConnector(Database database)
	{
		this.database = database;
		oref = database.openObject(this);
	}

	/** The connector's fields can be checked only on an open connection. */
	public static void checkAllFieldsValid(Database database) throws CacheException
	{
		boolean closed;
		try
		{
			closed = database.getConnection().isClosed();
		}
		catch (SQLException e)
		{
			throw new CacheException(e);
		}
		if (closed)
		{
			throw new CacheException("Connection closed");
		}
	}

	public void select(Integer maxsize) throws CacheException
	{
		CacheQuery query = new CacheQuery(database, className, method);
		try
		{
			java.sql.ResultSet rs = query.execute((String[]) params.toArray(new String[0]));
			ResultSetMetaData meta = rs.getMetaData();
			List headers = new ArrayList();
			for (int i = 1; i <= meta.getColumnCount(); i++)
			{
				headers.add(meta.getColumnLabel(i));
			}
			List rows = new ArrayList();
			while ((maxsize == null || maxsize <= 0 || rows.size() < maxsize) && rs.next())
			{
				List fields = new ArrayList();
				for (int i = 1; i <= headers.size(); i++)
				{
					fields.add(rs.getString(i));
				}
				rows.add(new CacheRow(database, fields));
			}
			cacheResultSet = new CacheResultSet(database, headers, rows);
		}
		catch (SQLException e)
		{
			throw error(e);
		}
		finally
		{
			query.close();
		}
	}

	public void update() throws CacheException
	{
		CacheQuery query = new CacheQuery(database, className, method);
		try
		{
			query.execute((String[]) params.toArray(new String[0]));
		}
		catch (SQLException e)
		{
			throw error(e);
		}
		finally
		{
			query.close();
		}
	}

	private static CacheException error(SQLException e)
	{
		Throwable cause = e;
		while (cause.getCause() != null)
		{
			cause = cause.getCause();
		}
		return new CacheException(e.getErrorCode(), "ERROR #" + e.getErrorCode() + ": " + cause.getMessage());
	}

	public void showclasses() throws CacheException
	{
		allClasses.clear();
		try (Statement stmt = database.createStatement())
		{
			java.sql.ResultSet rs = stmt.executeQuery("select TABLE_SCHEMA, TABLE_NAME from INFORMATION_SCHEMA.TABLES"
				+ " where TABLE_SCHEMA <> 'INFORMATION_SCHEMA' order by 1, 2");
			while (rs.next())
			{
				allClasses.add(rs.getString(1).replace('_', '.') + "." + rs.getString(2));
			}
		}
		catch (SQLException e)
		{
			throw new CacheException(e);
		}
	}

	public List getAllClasses()
	{
		return allClasses;
	}

	public CacheResultSet getCacheResultSet()
	{
		return cacheResultSet;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public List getParams()
	{
		return params;
	}

	public int getOref()
	{
		return oref;
	}
}
