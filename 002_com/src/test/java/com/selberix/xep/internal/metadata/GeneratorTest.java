/*
 * Tests the metadata Generator on annotated nested classes. It checks projection positions,
 * property names, filters, index flags, type info and generated table columns. It also checks the
 * skip for an unchanged serial class, exact messages for annotation errors, and the filter
 * parser's trees and encoded lists. Results are read back over Cache JDBC through
 * information_schema and the class dictionary.
 */
package com.selberix.xep.internal.metadata;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.SysList;
import com.selberix.xep.annotations.Cardinality;
import com.selberix.xep.annotations.Embedded;
import com.selberix.xep.annotations.Field;
import com.selberix.xep.annotations.Index;
import com.selberix.xep.annotations.PersistentEvent;
import com.selberix.xep.internal.filter.Filter;

class GeneratorTest
{
	static final String URL = "jdbc:Cache://h:1/GEN";

	/**
	 * G.All projects six fields by input position, with position 3 unused and b unmapped; s is
	 * indexed alone and within byS. G.Empty maps the same class with no fields and no filter.
	 */
	@PersistentEvent(name = "G.All", filter = "n > 1", index = @Index(name = "byS", fields = {"s", "x"}), fields = {@Field(name = "n", position = 1),
			@Field(name = "d", position = 2), @Field(name = "s", position = 4, index = true), @Field(name = "ns", position = 5),
			@Field(name = "parts", position = 6), @Field(name = "c", position = 7)})
	@PersistentEvent(name = "G.Empty")
	static class All
	{
		long n;
		Double d;
		java.sql.Date s;
		int[] ns;
		Part[] parts;
		@Cardinality(3)
		String[] c;
		boolean b;
	}

	/**
	 * Part's G.All mapping supplies the element types for All.parts, and Part can also be
	 * generated on its own.
	 */
	@Embedded
	@PersistentEvent(name = "G.All", fields = {@Field(name = "q", position = 1), @Field(name = "t", position = 2)})
	static class Part
	{
		int q;
		String t;
	}

	/**
	 * Missing, Duplicate, OutOfRange and NoEvent each carry one annotation error, checked in
	 * rejectsBadAnnotations.
	 */
	@PersistentEvent(name = "G.Bad", fields = @Field(name = "nope", position = 1))
	static class Missing
	{
		int a;
	}

	@PersistentEvent(name = "G.Bad", fields = {@Field(name = "a", position = 1), @Field(name = "b", position = 1)})
	static class Duplicate
	{
		int a, b;
	}

	@PersistentEvent(name = "G.Bad", fields = @Field(name = "a", position = 3))
	static class OutOfRange
	{
		int a, b;
	}

	@PersistentEvent(name = "G.Bad", fields = @Field(name = "p", position = 1))
	static class NoEvent
	{
		Part[] p;
	}

	/**
	 * Runs e, requires that it throws, and returns the message for exact comparison.
	 */
	static String fails(Executable e)
	{
		return assertThrows(Exception.class, e::run).getMessage();
	}

	interface Executable
	{
		void run() throws Exception;
	}

	@Test
	void answersAndMapsTypes() throws Exception
	{
		String all = All.class.getName();
		// The projection holds zero-based positions, so 1,2,4,5,6,7 become 0,1,3,4,5,6. An unknown
		// event name gives null rather than an error.
		assertArrayEquals(new int[] {0, 1, 3, 4, 5, 6}, Generator.getProjection(all, "G.All"));
		assertNull(Generator.getProjection(all, "G.None"));
		assertArrayEquals(new String[] {"n", "d", "s", "ns", "parts", "c"}, Generator.getPropertyNames(all, "G.All"));
		assertEquals("n > 1", Generator.getFilter(all, "G.All"));
		assertNull(Generator.getFilter(all, "G.Empty"));
		assertTrue(Generator.hasIndices(all, "G.All"));
		assertFalse(Generator.hasIndices(Missing.class.getName(), "G.Bad"));
		// canonize resolves a field name to its @Field, here s at position 4.
		assertEquals(4, Generator.canonize(all, "G.All", "s").getPosition());
		assertEquals("Field: b not found", fails(() -> Generator.canonize(all, "G.All", "b")));

		// There are seven entries for six fields. The object-array entry carries Part's field
		// types (int, then String), and the last entry is a cardinality entry with offset 3,
		// matching c's @Cardinality(3).
		TypeInfo[] t = Generator.getTypeInfo(all, "G.All");
		int[] base = new int[t.length];
		for (int i = 0; i < t.length; i++)
			base[i] = t[i].getBaseType();
		assertArrayEquals(new int[] {Types.TYPE_INTEGER, Types.TYPE_DECIMAL, Types.TYPE_STRING, Types.TYPE_STRING, Types.TYPE_INTEGER_ARRAY,
				Types.TYPE_OBJECT_ARRAY, Types.ARRAY_CARDINALITY}, base);
		assertArrayEquals(new int[] {Types.TYPE_INTEGER, Types.TYPE_STRING}, t[5].getEmbeddedType());
		assertTrue(t[6].isCardinality());
		assertEquals(3, t[6].getOffset());

		Generator.generate(all, URL, "u", "p");
		List<String> columns = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(URL); ResultSet r = c.createStatement().executeQuery(
				"select column_name, data_type from information_schema.columns where table_schema = 'EVENT_G' and table_name = 'ALL' order by ordinal_position"))
		{
			while (r.next())
				columns.add(r.getString(1) + " " + r.getString(2));
		}
		// The table gets an ID column first and each scalar field as an SQL type. ns, parts and c
		// are stored as BINARY VARYING, and b, without a @Field, gets no column.
		assertEquals(List.of("ID BIGINT", "N BIGINT", "D DOUBLE PRECISION", "S CHARACTER VARYING", "NS BINARY VARYING", "PARTS BINARY VARYING",
				"C BINARY VARYING"), columns);
	}

	@Test
	void serialClassGoesByItsOwnNameAndClassFileTime() throws Exception
	{
		String url = "jdbc:Cache://h:1/GENSERIAL";
		Generator.generate(Part.class.getName(), url, "u", "p");
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement())
		{
			// The expected value is the Part class file's modification time, which generate
			// recorded for Event.G.Part.
			String time = new Timestamp(new File(Part.class.getResource("GeneratorTest$Part.class").toURI()).lastModified()).toString();
			assertTrue(((CacheConnection) c).compareTimestamp("Event.G.Part", time));
			// Edits the stored definition directly. Had the second generate rewritten the class,
			// the edit would be lost, so finding <Final>0 afterwards shows it was skipped.
			s.executeUpdate("update \"%Dictionary\".CLASSDEFINITION set DEFINITION = replace(DEFINITION, '<Final>1', '<Final>0')");
			Generator.generate(Part.class.getName(), url, "u", "p"); // unchanged, so skipped
			ResultSet r = s.executeQuery("select DEFINITION from \"%Dictionary\".CLASSDEFINITION");
			assertTrue(r.next() && r.getString(1).contains("<Final>0"));
		}
	}

	@Test
	void rejectsBadAnnotations()
	{
		// generate and getProjection report the same missing field with different messages, so
		// both are checked.
		assertEquals("Field not found: nope", fails(() -> Generator.generate(Missing.class.getName(), URL, "u", "p")));
		assertEquals("Field not found", fails(() -> Generator.getProjection(Missing.class.getName(), "G.Bad")));
		assertEquals("Duplicate position for: b(Position = 1)", fails(() -> Generator.generate(Duplicate.class.getName(), URL, "u", "p")));
		assertEquals("Position for field: a(Position = 3) is out of bounds", fails(() -> Generator.generate(OutOfRange.class.getName(), URL, "u", "p")));
		// Part has no G.Bad annotation, so projecting a Part array under G.Bad fails.
		assertTrue(fails(() -> Generator.getTypeInfo(NoEvent.class.getName(), "G.Bad")).startsWith("Field p is projected, but the related class"));
	}

	static String tree(String filter) throws Exception
	{
		// Parses one filter line into nested [operator, left, right] arrays and prints them;
		// quoted literals lose their quotes.
		return Arrays.deepToString((Object[]) new Filter(new StringReader(filter)).parseLine(null, null));
	}

	@Test
	void parsesFilters() throws Exception
	{
		// and binds tighter than or, and parentheses around one comparison leave it a plain leaf.
		assertEquals("[or, [=, a, 1], [and, [<, b, x], [>=, c, 2.5]]]", tree("a = 1 or b < 'x' and (c >= 2.5)"));
		assertEquals("[and, [or, [>, p, 5], [<>, q, y z]], [<=, r, -1]]", tree("(p > 5 OR q <> \"y z\") and r <= -1"));
		// Each input breaks one rule: two names compared, two literals, an unclosed parenthesis, a
		// missing operand, a trailing token, an unknown operator, or a keyword as operand.
		for (String bad : new String[] {"a = b", "1 = 2", "(a = 1", "a >", "a = 1 b", "a ~ 1", "and = 1"})
			assertTrue(fails(() -> tree(bad)).startsWith("Invalid filter"), bad);
		// An empty filter gives null.
		assertNull(Filter.processFilter("", All.class.getName(), "G.All"));
		// The tree is encoded as a SysList with the operator first, each side as a nested list,
		// and field names replaced by positions, so s becomes 4.
		SysList l = new SysList(Filter.processFilter("s = 'x' or d > 2", All.class.getName(), "G.All"));
		assertEquals("or", l.getString());
		SysList left = new SysList((byte[]) l.getObject());
		assertEquals(List.of("=", 4L, "x"), List.of(left.getObject(), left.getObject(), left.getObject()));
		assertEquals("Field: zz not found", fails(() -> Filter.processFilter("zz = 1", All.class.getName(), "G.All")));
	}
}
