/*
 * Stand-in for the result of the page framework's connector class on the database server
 * (br.com.prisara.database.CacheResultSet; see CacheConnector): headers and rows of a call.
 */
package br.com.prisara.database;

import com.selberix.objects.Database;

import java.util.List;

public class CacheResultSet
{
	private final List headers;
	private final List rows;
	private final int oref;

	public CacheResultSet(Database database, List headers, List rows)
	{
		this.headers = headers;
		this.rows = rows;
		oref = database.openObject(this);
	}

	public List getHeaders()
	{
		return headers;
	}

	public List getCacheRows()
	{
		return rows;
	}

	public int getOref()
	{
		return oref;
	}
}
