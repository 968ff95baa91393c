/*
 * Stand-in for the server routine %apiXEP (event storage): start builds the indices of an event
 * class's table (args: the class name); stopAll ends index building, which H2 keeps up by itself,
 * so there is nothing left to do.
 */
package com.selberix.kernel.routines;

import java.sql.SQLException;

import com.selberix.kernel.Classes;
import com.selberix.kernel.Kernel;

public final class _apiXEP
{
	public static Object start(String[] args)
	{
		try
		{
			Classes.buildIndices(Kernel.current().ns, args[0]);
			return null;
		}
		catch (SQLException e)
		{
			throw Kernel.current().fail(Kernel.ERROR, e.getMessage());
		}
	}

	public static Object stopAll(String[] args)
	{
		return null;
	}
}
