/*
 * Stand-in for a row of the page framework's connector class on the database server
 * (br.com.prisara.database.CacheRow; see CacheConnector): the fields as text, null for SQL null.
 */
package br.com.prisara.database;

import com.selberix.objects.Database;

import java.util.List;

public class CacheRow
{
	private final List fields;
	private final int oref;

	public CacheRow(Database database, List fields)
	{
		this.fields = fields;
		oref = database.openObject(this);
	}

	public List getFields()
	{
		return fields;
	}

	public int getOref()
	{
		return oref;
	}
}
