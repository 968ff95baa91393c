/*
 * Stand-in for the server's event query procedures, H2 aliases EP.ExecuteEQ and EP.MoreData that
 * CacheConnection makes in each namespace. ExecuteEQ(sql, delimiter) runs an SQL query over the
 * event tables (see Classes) and keeps its rows, each its values joined by the delimiter, for the
 * connection's session; ExecuteEQ(filter, eventClass, column) keeps the column of the events of a
 * compiled class (named with or without "Event.") that pass the filter (list bytes of
 * internal.filter.Filter with field names; null passes all). MoreData gives the next PORTION kept
 * rows as a result set (column DATA), an empty one at the end; its arguments are not read.
 */
package com.selberix.kernel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.WeakHashMap;

import org.h2.jdbc.JdbcConnection;
import org.h2.tools.SimpleResultSet;
import org.w3c.dom.Element;

import com.selberix.jdbc.SysList;

public final class EP
{
	static final int PORTION = 100;
	/** The rows kept, by H2 session (a procedure gets its own connection on the caller's session). */
	private static final Map<Object, Deque<String>> kept = Collections.synchronizedMap(new WeakHashMap<>());

	private EP()
	{
	}

	public static void executeEQ(Connection c, String sql, String delimiter) throws SQLException
	{
		keep(c, c.prepareStatement(sql), delimiter);
	}

	public static void executeEQ(Connection c, byte[] filter, String eventClass, String column) throws SQLException
	{
		Element definition = null;
		try (PreparedStatement s = c.prepareStatement("select DEFINITION from \"%Dictionary\".CLASSDEFINITION where COMPILED and NAME in (?, ?)"))
		{
			s.setString(1, eventClass);
			s.setString(2, "Event." + eventClass);
			ResultSet r = s.executeQuery();
			if (r.next())
				definition = Classes.parse(r.getString(1));
		}
		if (definition == null || Classes.names(definition) == null)
			throw new SQLException("Event class '" + eventClass + "' does not exist");
		List<Object> values = new ArrayList<>();
		PreparedStatement s = c.prepareStatement("select " + Classes.q(column) + " from " + Classes.table(definition)
				+ (filter == null ? "" : " where " + where(filter, values)) + " order by " + Classes.rowId(definition));
		for (int i = 0; i < values.size(); i++)
			s.setObject(i + 1, values.get(i));
		keep(c, s, "");
	}

	/** The condition of a filter's bytes: {op, field name, constant} or {and|or, left, right}. */
	static String where(byte[] filter, List<Object> values)
	{
		SysList l = new SysList(filter);
		String op = l.getString();
		Object a = l.getObject(), b = l.getObject();
		if (op.equals("and") || op.equals("or"))
			return "(" + where((byte[]) a, values) + " " + op + " " + where((byte[]) b, values) + ")";
		values.add(b);
		return Classes.q((String) a) + " " + op + " ?";
	}

	static void keep(Connection c, PreparedStatement s, String delimiter) throws SQLException
	{
		Deque<String> rows = new ArrayDeque<>();
		try (s; ResultSet r = s.executeQuery())
		{
			int n = r.getMetaData().getColumnCount();
			while (r.next())
			{
				StringJoiner row = new StringJoiner(delimiter);
				for (int i = 1; i <= n; i++)
					row.add(r.getString(i) == null ? "" : r.getString(i));
				rows.add(row.toString());
			}
		}
		kept.put(((JdbcConnection) c).getSession(), rows);
	}

	public static ResultSet moreData(Connection c, String a, String b, String d) throws SQLException
	{
		SimpleResultSet out = new SimpleResultSet();
		out.addColumn("DATA", Types.VARCHAR, Integer.MAX_VALUE, 0);
		Deque<String> rows = c.getMetaData().getURL().startsWith("jdbc:columnlist:") ? null : kept.get(((JdbcConnection) c).getSession());
		for (int i = 0; rows != null && i < PORTION && !rows.isEmpty(); i++)
			out.addRow(rows.poll());
		return out;
	}
}
