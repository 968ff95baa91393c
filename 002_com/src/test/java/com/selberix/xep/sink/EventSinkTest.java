/*
 * Tests the event sink. EventReader and FileReader split delimited text into events, project
 * fields by position onto annotated classes, type them, apply the class filter and store rows. The
 * rows helper reads tables back with nested lists decoded. A second test runs the LavaTest program
 * and checks its output and the stored Lava tables.
 */
package com.selberix.xep.sink;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.selberix.jdbc.SysList;
import com.selberix.xep.annotations.Cardinality;
import com.selberix.xep.annotations.Embedded;
import com.selberix.xep.annotations.Field;
import com.selberix.xep.annotations.PersistentEvent;
import com.selberix.xep.internal.metadata.Generator;
import com.selberix.xep.test.LavaTest;

class EventSinkTest
{
	/**
	 * Positions are 1-based fields of an input line, and id and spare are never projected. The
	 * filter keeps an event only when price > 10 and either side is B or size is at least 100.
	 */
	@PersistentEvent(name = "T.Trade", filter = "price > 10 and (side = 'B' or size >= 100)", fields = {@Field(name = "price", position = 3),
			@Field(name = "side", position = 2), @Field(name = "size", position = 4), @Field(name = "tags", position = 5),
			@Field(name = "legs", position = 6), @Field(name = "marks", position = 7)})
	static class Trade
	{
		String id, side, spare;
		double price;
		int size;
		String[] tags;
		Leg[] legs;
		@Cardinality(2)
		int[] marks;
	}

	@Embedded
	@PersistentEvent(name = "T.Trade", fields = {@Field(name = "name", position = 1), @Field(name = "qty", position = 2)})
	static class Leg
	{
		String name;
		int qty;
	}

	/**
	 * Keeps only fields 2 and 17 of a seventeen-field line.
	 */
	@PersistentEvent(name = "T.Wide", fields = {@Field(name = "late", position = 17), @Field(name = "code", position = 2)})
	static class Wide
	{
		String p1, code, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, p16;
		long late;
	}

	/**
	 * Decodes a SysList to text, recursing into elements that are themselves encoded lists.
	 */
	static String text(byte[] list)
	{
		List<Object> out = new ArrayList<>();
		for (SysList l = new SysList(list); l.hasMore(); )
		{
			Object o = l.getObject();
			out.add(o instanceof byte[] ? text((byte[]) o) : o);
		}
		return out.toString();
	}

	/**
	 * Returns each row of the query in namespace ns as a bracketed list, with binary columns
	 * decoded as SysLists.
	 */
	static List<String> rows(String ns, String sql) throws Exception
	{
		List<String> out = new ArrayList<>();
		try (Connection c = DriverManager.getConnection("jdbc:Cache://h:1/" + ns); ResultSet r = c.createStatement().executeQuery(sql))
		{
			while (r.next())
			{
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
					row.add(r.getObject(i) instanceof byte[] ? text(r.getBytes(i)) : r.getObject(i));
				out.add(row.toString());
			}
		}
		return out;
	}

	@Test
	void readersStoreProjectedTypedFilteredEvents() throws Exception
	{
		Generator.generate(Trade.class.getName(), "jdbc:Cache://h:1/SINK", "u", "p");
		Generator.generate(Wide.class.getName(), "jdbc:Cache://h:1/SINK", "u", "p");
		EventReader reader = new EventReader("SINK", "u", "p");
		reader.setDelimiters("\n", "|", ",");
		reader.setEvent(Trade.class.getName(), "T.Trade");
		// t1 passes on price 12.5 and side B; its legs become two Leg lists and its marks the list
		// [7, 8].
		reader.processEvent("t1|B|12.5|50|a,b|L1,1,L2,2|7|8");
		// One call may carry several events split by the record delimiter: t2 passes on size 150,
		// and t3 fails both alternatives.
		reader.processEvent("t2|S|20|150|c||1|2\nt3|S|20|50|d||1|2");
		// t4 is dropped because price 5 is not above 10.
		reader.processEvent("t4|B|5|500|e||1|2");
		reader.setEvent(Wide.class.getName(), "T.Wide");
		reader.processEvent("x1|K-12|x3|x4|x5|x6|x7|x8|x9|x10|x11|x12|x13|x14|x15|x16|99");
		reader.close();
		// IDs count up from 1 over stored rows; price 20 reads back as 20.0, and an empty legs
		// field as an empty list.
		assertEquals(List.of("[1, B, 12.5, 50, [a, b], [[L1, 1], [L2, 2]], [7, 8]]", "[2, S, 20.0, 150, [c], [], [1, 2]]"),
				rows("SINK", "select * from Event_T.Trade order by ID"));
		assertEquals(List.of("[1, K-12, 99]"), rows("SINK", "select ID, CODE, LATE from Event_T.Wide"));

		Path file = Files.createTempFile("events", ".txt");
		Files.writeString(file, "t5|B|11|1||||\nt6|S|11|1||||\n");
		// FileReader reads the same format from a file. importFile returns 1, matching t5, the
		// only event that passes; t6 has side S and size 1.
		FileReader fileReader = new FileReader(file.toString(), "SINK", "u", "p");
		fileReader.setDelimiters("\n", "|", ",");
		fileReader.setEvent(Trade.class.getName(), "T.Trade");
		assertEquals(1, fileReader.importFile());
		fileReader.close();
		// Empty tags and legs come back as empty lists, and empty marks as two empty elements, per
		// @Cardinality(2).
		assertEquals(List.of("[3, B, 11.0, 1, [], [], [, ]]"), rows("SINK", "select * from Event_T.Trade where ID > 2"));
	}

	@Test
	void lavaProgramGeneratesOnceAndSwitchesEventsByType() throws Exception
	{
		// LavaTest reads its data from the xep.data property, and System.out is captured so its
		// messages can be checked.
		System.setProperty("xep.data", "002_com/src/main/events/lava.txt");
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			LavaTest.main(new String[0]);
			String first = buffer.toString();
			buffer.reset();
			// Generating from the jar named by xep.jar into USER must print nothing, as the empty
			// buffer after reset shows.
			com.selberix.xep.metadata.Generator.generateJar(System.getProperty("xep.jar"), "jdbc:Cache://h:1/USER", "u", "p");
			assertTrue(first.contains("Event class Lava.TradeUpdate successfully imported"), first);
			// Expects 24 import messages and 25 tuples from the lava data.
			assertEquals(24, first.split("successfully imported").length - 1);
			assertTrue(first.contains("Total Tuples: 25"), first);
			assertEquals("", buffer.toString());
		}
		finally
		{
			// Restores System.out even when an assertion fails.
			System.setOut(out);
		}
		assertEquals(List.of("[1, 13, 0018, IBM, 100.5, 100]", "[2, 14, 0018, IBM, 100.55, 200]"), rows("USER", "select * from Event_Lava.TradeUpdate"));
		assertEquals(List.of("[1, 12, 0030, IBM, [100.25, 100.50, 100.75]]"), rows("USER", "select * from Event_Lava.PriceLevel"));
		assertEquals(List.of("[1, 25, 0011, EOD]"), rows("USER", "select * from Event_Lava.EndOfSession"));
	}
}
