/*
 * Stand-in for the page framework's map of page variables (br.com.prisara.util.WIMap): names to
 * text values.
 */
package br.com.prisara.util;

import java.util.HashMap;
import java.util.Map;

public class WIMap
{
	private final Map<String, String> values = new HashMap<String, String>();

	public String get(String name)
	{
		return values.get(name);
	}

	public void put(String name, String value)
	{
		values.put(name, value);
	}
}
