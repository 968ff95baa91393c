/*
 * Stand-in for the page framework's handler of one database alias (br.com.prisara.integration):
 * it runs a page's query on the alias's connection. The query runs as given, without parameters;
 * page variables are not substituted into it.
 */
package br.com.prisara.integration;

import br.com.prisara.database.DatabaseConnection;
import br.com.prisara.database.ResultSet;
import br.com.prisara.util.WIMap;

public class DatabaseHandler
{
	private final DatabaseConnection connection;

	public DatabaseHandler(DatabaseConnection connection)
	{
		this.connection = connection;
	}

	public ResultSet execute(String query, WIMap wiMap)
	{
		return connection.execute(query, null);
	}
}
