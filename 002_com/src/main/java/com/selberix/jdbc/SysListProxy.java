package com.selberix.jdbc;

import com.selberix.xep.internal.filter.Filter;

/**
 * Binary data of values as the server's procedures take them, in the one list encoding (SysList).
 */
public class SysListProxy
{
	/** The list bytes of a filter tree (Filter.encode); null (an empty filter) stays null. */
	public static byte[] getBinaryData(Object tree)
	{
		return tree == null ? null : Filter.encode(tree);
	}
}
