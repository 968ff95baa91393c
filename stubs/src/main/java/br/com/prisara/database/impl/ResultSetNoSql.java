/*
 * Stand-in for the page framework's result built in memory
 * (br.com.prisara.database.impl.ResultSetNoSql): a header map (column key to header and header
 * to column key) and one map per row (column key to value). columnValue looks the name up in the
 * row, else looks up its upper-cased form in the headers and reads the row at that key.
 */
package br.com.prisara.database.impl;

import br.com.prisara.database.ResultSet;

import java.util.HashMap;
import java.util.Map;

public class ResultSetNoSql extends ResultSet
{
	private Map headers = new HashMap();
	private Map[] rows = new Map[0];
	private int row;

	public void setHeadersNoSQL(Map headers)
	{
		this.headers = headers;
	}

	public void setRowsNoSQL(Map[] rows)
	{
		this.rows = rows;
		row = 0;
	}

	public int next()
	{
		return row < rows.length ? ++row : 0;
	}

	public String columnValue(String name)
	{
		if (row < 1 || row > rows.length)
		{
			return null;
		}
		Object value = rows[row - 1].get(name);
		if (value == null && headers.get(name.toUpperCase()) != null)
		{
			value = rows[row - 1].get(headers.get(name.toUpperCase()));
		}
		return (String) value;
	}
}
