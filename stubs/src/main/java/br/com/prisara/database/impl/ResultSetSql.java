/*
 * Stand-in for the page framework's result over a JDBC result set
 * (br.com.prisara.database.impl.ResultSetSql). A read error goes to the connection's error
 * message; next then gives 0 and columnValue null.
 */
package br.com.prisara.database.impl;

import br.com.prisara.database.DatabaseConnection;
import br.com.prisara.database.ResultSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public class ResultSetSql extends ResultSet
{
	private final DatabaseConnection connection;
	private java.sql.ResultSet resultSet;
	private int row;

	public ResultSetSql(DatabaseConnection connection)
	{
		this.connection = connection;
	}

	public void setResultSet(java.sql.ResultSet resultSet)
	{
		this.resultSet = resultSet;
		row = 0;
	}

	public int next()
	{
		try
		{
			return resultSet.next() ? ++row : 0;
		}
		catch (SQLException e)
		{
			connection.setErrorMessage(e.getMessage());
			return 0;
		}
	}

	public String columnValue(String name)
	{
		try
		{
			return name.matches("\\d+") ? resultSet.getString(Integer.parseInt(name)) : resultSet.getString(name);
		}
		catch (SQLException e)
		{
			connection.setErrorMessage(e.getMessage());
			return null;
		}
	}

	/** Writes the bytes of a binary column of the current row (nothing for null). */
	public void columnBin(OutputStream out, int column) throws IOException, SQLException
	{
		InputStream in = resultSet.getBinaryStream(column);
		if (in != null)
		{
			in.transferTo(out);
			in.close();
		}
	}
}
