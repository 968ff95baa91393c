package com.selberix.objects;

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.stream.Collectors;

import com.selberix.jdbc.CacheConnection;

/**
 * Class import and compilation on the server of a Database's connection. Flags are the server's
 * load/compile flags, handed over as given.
 */
public class DatabaseUtilities
{
	private final Connection connection;

	DatabaseUtilities(Connection connection)
	{
		this.connection = connection;
	}

	/** Imports the class definitions of an XML document (see gateway.XMLClassGenerator). */
	public void importClass(Reader xml, String flags) throws CacheException
	{
		try
		{
			((CacheConnection) connection).importClass(new BufferedReader(xml).lines().collect(Collectors.joining("\n")), flags);
		}
		catch (SQLException e)
		{
			throw new CacheException(e);
		}
		catch (java.io.UncheckedIOException e)
		{
			throw new CacheException(e.getMessage());
		}
	}

	public void compileCacheClass(String name, String flags) throws CacheException
	{
		try
		{
			((CacheConnection) connection).compileClass(name, flags);
		}
		catch (SQLException e)
		{
			throw new CacheException(e);
		}
	}
}
