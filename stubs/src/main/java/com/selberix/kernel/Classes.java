/*
 * Stand-in for the server's class dictionary and class compiler. Imported class definitions (the
 * XML of gateway.XMLClassGenerator) are kept by name in the namespace's database, table
 * "%Dictionary".CLASSDEFINITION(NAME, DEFINITION, COMPILED), so they last as long as its tables.
 * Compiling a persistent class makes its SQL table: SqlTableName (else the short name) in the
 * schema of its package ('.' read as '_'), column ID (_ID where a property is called ID) plus one
 * column per property in storage order
 * (%Integer BIGINT, %Decimal DOUBLE PRECISION, lists VARBINARY holding SysList bytes, else VARCHAR).
 * Each list the node glue stores at DataLocation(id) becomes the row ID = id.
 */
package com.selberix.kernel;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.selberix.jdbc.CacheConnection;

public final class Classes
{
	private static final Map<String, Connection> connections = new HashMap<>();
	/** Per namespace and data location: the insert of its table, or Boolean.FALSE for none. */
	private static final Map<String, Object> inserts = new HashMap<>();

	private Classes()
	{
	}

	static Connection db(String ns) throws SQLException
	{
		Connection c = connections.get(ns);
		if (c == null || c.isClosed())
		{
			connections.put(ns, c = new CacheConnection(ns));
			try (Statement s = c.createStatement())
			{
				s.execute("create schema if not exists \"%Dictionary\"");
				s.execute("create table if not exists \"%Dictionary\".CLASSDEFINITION(NAME varchar primary key, DEFINITION clob, COMPILED boolean)");
			}
		}
		return c;
	}

	static Element parse(String xml) throws SQLException
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new SQLException("Invalid class definition: " + e.getMessage());
		}
	}

	static String text(Element e, String tag)
	{
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	/** Keeps each Class element of the document under its name, not compiled. */
	public static synchronized void importClass(String ns, String xml) throws SQLException
	{
		NodeList classes = parse(xml).getElementsByTagName("Class");
		for (int i = 0; i < classes.getLength(); i++)
		{
			Element c = (Element) classes.item(i);
			java.io.StringWriter out = new java.io.StringWriter();
			try
			{
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(c), new StreamResult(out));
			}
			catch (Exception e)
			{
				throw new SQLException(e.getMessage());
			}
			try (PreparedStatement s = db(ns).prepareStatement("merge into \"%Dictionary\".CLASSDEFINITION key(NAME) values(?, ?, false)"))
			{
				s.setString(1, c.getAttribute("name"));
				s.setString(2, out.toString());
				s.executeUpdate();
			}
		}
	}

	/** The imported definition of a class (compiled only: or null), as its Class element. */
	static Element definition(String ns, String name, boolean compiled) throws SQLException
	{
		try (PreparedStatement s = db(ns).prepareStatement("select DEFINITION, COMPILED from \"%Dictionary\".CLASSDEFINITION where NAME = ?"))
		{
			s.setString(1, name);
			ResultSet r = s.executeQuery();
			return r.next() && (r.getBoolean(2) || !compiled) ? parse(r.getString(1)) : null;
		}
	}

	/** The schema and table of a persistent class; null for another class. */
	static String[] names(Element c)
	{
		if (!"persistent".equals(text(c, "ClassType")))
			return null;
		String name = c.getAttribute("name"), table = text(c, "SqlTableName");
		int dot = name.lastIndexOf('.');
		return new String[] {name.substring(0, Math.max(dot, 0)).replace('.', '_'), table != null ? table : name.substring(dot + 1)};
	}

	static String table(Element c)
	{
		String[] n = names(c);
		return n == null ? null : q(n[0]) + "." + q(n[1]);
	}

	static String q(String name)
	{
		return "\"" + name.toUpperCase().replace("\"", "\"\"") + "\"";
	}

	/** Compiles an imported class; a persistent one gets its table and any missing columns. */
	public static synchronized void compile(String ns, String name) throws SQLException
	{
		Element c = definition(ns, name, false);
		if (c == null)
			throw new SQLException("Class '" + name + "' does not exist");
		String[] names = names(c);
		if (names != null)
		{
			String table = table(c);
			Map<String, String> types = new HashMap<>();
			NodeList p = c.getElementsByTagName("Property");
			for (int i = 0; i < p.getLength(); i++)
				types.put(((Element) p.item(i)).getAttribute("name"), text((Element) p.item(i), "Type"));
			try (Statement s = db(ns).createStatement())
			{
				s.execute("create schema if not exists " + q(names[0]));
				s.execute("create table if not exists " + table + "(" + rowId(c) + " bigint primary key)");
				for (String column : columns(c))
				{
					String t = types.getOrDefault(column, "%String");
					s.execute("alter table " + table + " add column if not exists " + q(column) + " " + (t.equals("%Integer") ? "bigint"
							: t.equals("%Decimal") ? "double precision" : t.startsWith("list") || t.startsWith("%List") ? "varbinary" : "varchar"));
				}
			}
		}
		try (PreparedStatement s = db(ns).prepareStatement("update \"%Dictionary\".CLASSDEFINITION set COMPILED = true where NAME = ?"))
		{
			s.setString(1, name);
			s.executeUpdate();
		}
		inserts.keySet().removeIf(k -> k.startsWith(ns + "^"));
	}

	/** The properties of the storage's data list, in slot order. */
	static String[] columns(Element c)
	{
		NodeList v = ((Element) c.getElementsByTagName("Data").item(0)).getElementsByTagName("Value");
		String[] out = new String[v.getLength() / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = v.item(2 * i + 1).getTextContent();
		return out;
	}

	/** The row-id column: ID, or _ID (and so on) where a property takes that name. */
	static String rowId(Element c)
	{
		String id = "ID";
		while (Arrays.stream(columns(c)).anyMatch(id::equalsIgnoreCase))
			id = "_" + id;
		return id;
	}

	/** True when the class is compiled from a definition whose IMPORTTIMESTAMP is the given one. */
	public static synchronized boolean compareTimestamp(String ns, String name, String timestamp) throws SQLException
	{
		Element c = definition(ns, name, true);
		if (c == null)
			return false;
		NodeList p = c.getElementsByTagName("Parameter");
		for (int i = 0; i < p.getLength(); i++)
		{
			if ("IMPORTTIMESTAMP".equals(((Element) p.item(i)).getAttribute("name")))
				return timestamp.equals(text((Element) p.item(i), "Default"));
		}
		return false;
	}

	/** Creates the indices of a compiled class's table (the %apiXEP start of index building). */
	public static synchronized void buildIndices(String ns, String name) throws SQLException
	{
		Element c = definition(ns, name, true);
		if (c == null)
			throw new SQLException("Class '" + name + "' is not compiled");
		NodeList l = c.getElementsByTagName("Index");
		String[] names = names(c);
		for (int i = 0; names != null && i < l.getLength(); i++)
		{
			Element index = (Element) l.item(i);
			StringBuilder columns = new StringBuilder();
			for (String p : text(index, "Properties").split(","))
				columns.append(columns.length() == 0 ? "" : ",").append(q(p.trim()));
			try (Statement s = db(ns).createStatement())
			{
				s.execute("create index if not exists " + q(names[0]) + "." + q(names[1] + "_" + index.getAttribute("name"))
						+ " on " + table(c) + "(" + columns + ")");
			}
		}
	}

	/** The global reference of a node path: ^name("text",1,...). */
	static String location(Object[] path)
	{
		StringBuilder b = new StringBuilder("^").append(path[0]);
		for (int i = 1; i < path.length; i++)
		{
			Object s = path[i];
			b.append(i == 1 ? "(" : ",").append(s instanceof String ? "\"" + ((String) s).replace("\"", "\"\"") + "\"" : Kernel.text(s));
		}
		return path.length == 1 ? b.toString() : b.append(")").toString();
	}

	/**
	 * The insert into the table of the compiled class whose data location is the node path, or null.
	 * On first use in a process the node's id counter moves up to the table's last ID, since the
	 * rows outlast the kernel's globals.
	 */
	static synchronized PreparedStatement insert(Kernel.Session session, Object[] path) throws SQLException
	{
		String key = session.ns + location(path);
		Object insert = inserts.get(key);
		if (insert == null)
		{
			insert = Boolean.FALSE;
			Connection db = db(session.ns);
			try (Statement s = db.createStatement();
				ResultSet r = s.executeQuery("select DEFINITION from \"%Dictionary\".CLASSDEFINITION where COMPILED"))
			{
				while (r.next() && insert == Boolean.FALSE)
				{
					Element c = parse(r.getString(1));
					if (table(c) != null && key.equals(session.ns + text(c, "DataLocation")))
					{
						StringBuilder sql = new StringBuilder("insert into " + table(c) + "(" + rowId(c)), values = new StringBuilder("?");
						for (String column : columns(c))
						{
							sql.append(",").append(q(column));
							values.append(",?");
						}
						insert = db.prepareStatement(sql + ") values(" + values + ")");
						try (Statement m = db.createStatement(); ResultSet last = m.executeQuery("select max(" + rowId(c) + ") from " + table(c)))
						{
							if (last.next() && Kernel.num(session.get(path)) < last.getLong(1))
								session.set((double) last.getLong(1), path);
						}
					}
				}
			}
			inserts.put(key, insert);
		}
		return insert instanceof PreparedStatement ? (PreparedStatement) insert : null;
	}

	/** Inserts the row ID = id with the values of a stored list. */
	static synchronized void insert(PreparedStatement insert, long id, Object[] row) throws SQLException
	{
		int n = insert.getParameterMetaData().getParameterCount();
		insert.setLong(1, id);
		for (int i = 1; i < n; i++)
			insert.setObject(i + 1, i - 1 < row.length ? row[i - 1] : null);
		insert.executeUpdate();
	}
}
