/*
 * Stand-in for the server routine %apiXEP (labels called as label^%apiXEP), working on the
 * kernel's globals in the session of the calling thread. Event storage: start builds the indices
 * of an event class's table (args: the class name); stopAll ends index building, which H2 keeps up
 * by itself, so there is nothing left to do.
 */
package com.selberix.kernel.routines;

import com.selberix.jdbc.SysList;
import com.selberix.kernel.Classes;
import com.selberix.kernel.Kernel;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class _apiXEP
{
	private _apiXEP()
	{
	}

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

	// XEP object persistence: Class definitions at ^%XEP.Class(name) (lines
	// "Class name", "Property field" in record order, "Index name field,field"); objects at
	// ^<name>D(id) = record (a list), indices at ^<name>I(index, values..., id) = "".

	/** Loads a class definition sent in up to five chunks; "" when done, else the error text. */
	public static Object LoadClass(String[] args)
	{
		String text = String.join("", args);
		if (!text.startsWith("Class "))
			return "Not a class definition.";
		Kernel.current().set(text, "%XEP.Class", text.substring(6, text.indexOf('\n') < 0 ? text.length() : text.indexOf('\n')).trim());
		return "";
	}

	/** Stores a record (Latin-1 text of its bytes) as a new object of the class, with its index entries; the id. */
	public static Object InsertObject(String[] args)
	{
		Kernel.Session s = Kernel.current();
		String name = args[0];
		byte[] record = args[1].getBytes(StandardCharsets.ISO_8859_1);
		long id = (long) s.increment(1, name + "D");
		s.set(record, name + "D", id);
		Object definition = s.get("%XEP.Class", name);
		if (definition == null)
			return Long.toString(id);
		List<String> properties = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (SysList l = new SysList(record); l.hasMore(); )
			values.add(l.getObject());
		for (String line : Kernel.text(definition).split("\n"))
		{
			String[] w = line.split(" ");
			if (w[0].equals("Property"))
				properties.add(w[1]);
			else if (w[0].equals("Index"))
			{
				List<Object> path = new ArrayList<>(Arrays.asList(name + "I", w[1]));
				for (String field : w[2].split(","))
				{
					int i = properties.indexOf(field);
					Object v = i < 0 || i >= values.size() || values.get(i) == null ? "" : values.get(i);
					path.add(v instanceof byte[] ? Kernel.text(v) : v);
				}
				path.add(id);
				s.set("", path.toArray());
			}
		}
		return Long.toString(id);
	}

	/** Stores a record (Latin-1 text of its bytes) as the object of the class with the given id (args: class, id, length, record); "" when done. */
	public static Object UpdateObject(String[] args)
	{
		Kernel.current().set(args[3].getBytes(StandardCharsets.ISO_8859_1), args[0] + "D", args[1]);
		return "";
	}

	/** The global that holds the class's objects. */
	public static Object GetGlobalName(String[] args)
	{
		return args[0] + "D";
	}
}
