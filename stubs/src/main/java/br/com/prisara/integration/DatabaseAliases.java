/*
 * Stand-in for the page framework's database aliases of a project (br.com.prisara.integration):
 * alias names to database handlers.
 */
package br.com.prisara.integration;

import java.util.HashMap;
import java.util.Map;

public class DatabaseAliases
{
	private final Map<String, DatabaseHandler> handlers = new HashMap<String, DatabaseHandler>();

	public DatabaseHandler get(String alias)
	{
		return handlers.get(alias);
	}

	public void put(String alias, DatabaseHandler handler)
	{
		handlers.put(alias, handler);
	}
}
