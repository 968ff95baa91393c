/*
 * Drives ConnectionCacheFactory against an in-process database whose schema Pkg_Sub holds one Item
 * table and four functions bound to this class's static methods. Text that starts with &sql, after
 * optional spaces and in any case, runs as relational SQL and gives a ResultSetSql. Other text
 * runs as a class method and gives a ResultSetNoSql. The tests also cover row limits, stream
 * updates, metadata, clone and parent closing, and how failures become negative codes and
 * "(code)message" texts.
 */
package br.com.prisara.database;

import static org.junit.jupiter.api.Assertions.*;

import br.com.prisara.database.impl.ResultSetNoSql;
import br.com.prisara.database.impl.ResultSetSql;
import br.com.prisara.util.ErrorLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ConnectionCacheFactoryTest
{
	static final String ALIAS = "//127.0.0.1:1972/CCFTEST";
	/**
	 * Prefix for the alias targets: each create alias binds a function to one static method below,
	 * named by this class name plus the method name.
	 */
	static final String T = "br.com.prisara.database.ConnectionCacheFactoryTest.";

	/** Class method Pkg.Sub.Item.Find(name) and class query Pkg.Sub.Item.ByName(name). */
	public static ResultSet find(Connection c, String name) throws SQLException
	{
		java.sql.PreparedStatement ps = c.prepareStatement("select id, name, note from Pkg_Sub.Item where name = ? order by id");
		ps.setString(1, name);
		return ps.executeQuery();
	}

	/** Class method Pkg.Sub.Item.Add(name): fails with code 5001 without a name. */
	public static void add(Connection c, String name) throws SQLException
	{
		if (name.isEmpty())
		{
			throw new SQLException("Name missing", "S1000", 5001);
		}
		java.sql.PreparedStatement ps = c.prepareStatement("insert into Pkg_Sub.Item(id, name) values (10, ?)");
		ps.setString(1, name);
		ps.executeUpdate();
	}

	/** Class query Pkg.Sub.Item.Fail(): a server SQL error text. */
	public static ResultSet fail(Connection c) throws SQLException
	{
		throw new SQLException("<[SQLCODE: <-400>:<Fatal error occurred>]\r\n[%msg: <ERROR: disk full>]");
	}

	@BeforeAll
	static void schema() throws Exception
	{
		Class.forName("com.selberix.jdbc.CacheDriver");
		try (Connection c = DriverManager.getConnection("jdbc:Cache:" + ALIAS); Statement s = c.createStatement())
		{
			s.execute("create schema Pkg_Sub");
			s.execute("create table Pkg_Sub.Item(id int, name varchar(20), note varchar(20), img blob)");
			s.execute("insert into Pkg_Sub.Item(id, name, note) values (1, 'a', null), (2, 'b', 'n2'), (3, 'b', 'n3')");
			// A dotted name such as Pkg.Sub.Item.Find reaches function Item_Find in schema
			// Pkg_Sub, as the ITEM_NOPE error text shows; Find and ByName both run find.
			s.execute("create alias Pkg_Sub.Item_Find for \"" + T + "find\"");
			s.execute("create alias Pkg_Sub.Item_ByName for \"" + T + "find\"");
			s.execute("create alias Pkg_Sub.Item_Add for \"" + T + "add\"");
			s.execute("create alias Pkg_Sub.Item_Fail for \"" + T + "fail\"");
		}
	}

	static ConnectionCacheFactory open()
	{
		// The ?x suffix stays part of the alias, as cloneMe shows later; connect returns 1 on
		// success.
		ConnectionCacheFactory db = new ConnectionCacheFactory("CACHEFACTORY", ALIAS + "?x", "_SYSTEM", "SYS");
		assertEquals(1, db.connect());
		return db;
	}

	@Test
	void sqlAndClassQuery()
	{
		ConnectionCacheFactory db = open();
		// The &sql inside the string literal is not read as a prefix, and the parameter array is
		// ignored when the SQL has no placeholder; next returns the row number, 1 and then 2.
		br.com.prisara.database.ResultSet rs = db.execute("  &SQL select id, '&sql x' as v from Pkg_Sub.Item order by id", new String[] {"ignored"});
		assertTrue(rs instanceof ResultSetSql);
		assertEquals(1, rs.next());
		// A column is found by its 1-based position given as text, or by its label.
		assertEquals("1", rs.columnValue("1"));
		assertEquals("&sql x", rs.columnValue("V"));
		assertEquals(2, rs.next());
		// :name takes the first parameter, so with b rows 2 and 3 match, and next gives 0 after
		// the last row.
		rs = db.execute("&sql query Pkg.Sub.Item.ByName(:name)", new String[] {"b"});
		assertEquals(1, rs.next());
		assertEquals("n2", rs.columnValue("NOTE"));
		assertEquals(2, rs.next());
		assertEquals(0, rs.next());
		db.close();
	}

	@Test
	void classMethods()
	{
		ConnectionCacheFactory db = open();
		br.com.prisara.database.ResultSet rs = db.execute("Pkg.Sub.Item.Find(name)", new String[] {"a"});
		assertTrue(rs instanceof ResultSetNoSql);
		assertEquals(1, rs.next());
		assertEquals("1", rs.columnValue("1"));
		assertEquals("a", rs.columnValue("name"));
		// A null column reads as an empty string, and column names match in any case.
		assertEquals("", rs.columnValue("note"));
		assertEquals("a", rs.columnValue("NAME"));
		assertEquals(0, rs.next());
		// '_' in the name reads as '.'; maxsize limits the rows
		rs = ((CacheFactoryInterface) db).execute("Pkg_Sub.Item.Find(\r\nname)", new String[] {"b"}, 1);
		assertEquals(1, rs.next());
		assertEquals("n2", rs.columnValue("3"));
		assertEquals(0, rs.next());

		// A class method run as an update returns 0 on success.
		assertEquals(0, db.executeUpdate("Pkg.Sub.Item.Add(name)", new String[] {"c"}));
		rs = db.execute("Pkg.Sub.Item.Find(name)", new String[] {"c"});
		assertEquals(1, rs.next());
		assertEquals("10", rs.columnValue("id"));
		db.close();
	}

	@Test
	void sqlUpdates() throws Exception
	{
		ConnectionCacheFactory db = open();
		assertEquals(2, db.executeUpdate("&sql update Pkg_Sub.Item set note = note where name = 'b'", null));
		byte[] bytes = {1, 2, 3};
		// The bytes come in two pieces, so a single read would get only the first byte; the stored
		// blob must still equal all three.
		InputStream in = new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 1), new ByteArrayInputStream(bytes, 1, 2));
		assertEquals(1, db.executeUpdate(in, "&sql update Pkg_Sub.Item set img = ? where id = 1"));
		ResultSetSql rs = (ResultSetSql) db.execute("&sql select img from Pkg_Sub.Item where id = 1", null);
		assertEquals(1, rs.next());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rs.columnBin(out, 1);
		assertArrayEquals(bytes, out.toByteArray());
		db.close();
	}

	@Test
	void metadataCloneAndClose()
	{
		ConnectionCacheFactory db = open();
		assertArrayEquals(new String[] {"TABLE"}, db.listMetas());
		br.com.prisara.database.ResultSet rs = db.listMeta("TABLE");
		assertEquals(1, rs.next());
		assertEquals("PKG_SUB.ITEM", rs.columnValue("TABLE"));
		assertEquals(0, db.listMeta("VIEW").next());
		rs = db.listMetaStruct("PKG_SUB.ITEM");
		assertEquals(1, rs.next());
		assertEquals("ID", rs.columnValue("NAME"));
		assertEquals("INTEGER", rs.columnValue("TYPE"));
		// 12 is the JDBC type code for VARCHAR, given as text.
		assertEquals(Map.of("VARCHAR", "12"), db.getDataTypes());

		ConnectionCacheFactory clone = (ConnectionCacheFactory) db.cloneMe();
		assertEquals(ALIAS + "?x", clone.getAlias());
		assertFalse(clone.isConnected());
		assertEquals(1, clone.connect());
		// With a parent set, closing the clone closes the parent and leaves the clone connected;
		// after that every call on the parent returns null or -1.
		clone.setParent(db);
		clone.close();
		assertTrue(clone.isConnected());
		assertFalse(db.isConnected());
		assertNull(db.execute("&sql select 1", null));
		assertEquals("(-1)Null Connection", db.getErrorMessage());
		assertEquals(-1, db.executeUpdate("&sql update x set y = 1", null));
		assertNull(db.listMeta("TABLE"));
		clone.setParent(null);
		clone.close();
		assertFalse(clone.isConnected());
	}

	@Test
	void errorCodes()
	{
		ConnectionCacheFactory db = open();
		assertNull(db.execute("&sql select nope from Pkg_Sub.Item", null));
		assertTrue(db.getErrorMessage().startsWith("(-1)Column \"NOPE\" not found"), db.getErrorMessage());
		assertFalse(db.isValid());
		// SQLCODE and %msg are read from a server SQL error text
		assertNull(db.execute("&sql query Pkg.Sub.Item.Fail()", null));
		assertEquals("(-400)disk full", db.getErrorMessage());
		// A failing SQL update returns the same negative code that prefixes the error message.
		assertEquals(-42102, db.executeUpdate("&sql update Nope set a = 1", null));
		assertTrue(db.getErrorMessage().startsWith("(-42102)Table \"NOPE\" not found"), db.getErrorMessage());
		assertEquals(-5001, db.executeUpdate("Pkg.Sub.Item.Add(name)", new String[] {""}));
		assertEquals("(-5001)Name missing", db.getErrorMessage());
		byte[] bytes = {1};
		// Stream updates need the &sql prefix, or they give -3, and need a ? with no quote
		// characters; the second failure returns -1 while the message carries -12.
		assertEquals(-3, db.executeUpdate(new ByteArrayInputStream(bytes), "update Pkg_Sub.Item set img = ?"));
		assertEquals("(-3)Missing &sql. Not relational statement", db.getErrorMessage());
		assertEquals(-1, db.executeUpdate(new ByteArrayInputStream(bytes), "&sql update Pkg_Sub.Item set img = null"));
		assertEquals("(-12)SQL must have ? and not have ' or \"", db.getErrorMessage());
		assertNull(db.execute("Pkg.Sub.Item.Nope()", null));
		assertTrue(db.getErrorMessage().startsWith("(-90022)Function \"ITEM_NOPE\" not found"), db.getErrorMessage());
		db.close();
	}

	@Test
	void connectTriesFiveTimesAndLogsOnce()
	{
		// With no namespace in the alias, connect gives 0 and the error log gets exactly one line.
		ConnectionCacheFactory db = new ConnectionCacheFactory("CACHEFACTORY", "//127.0.0.1:1972", "", "");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		db.setErrorLog(new ErrorLog(new PrintStream(log, true)));
		assertEquals(0, db.connect());
		assertFalse(db.isConnected());
		assertEquals(1, log.toString().lines().count(), log.toString());
		assertTrue(log.toString().contains("ConnectionCacheFactory.Connect: "));
	}
}
