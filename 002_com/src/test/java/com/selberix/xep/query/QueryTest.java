/*
 * Tests Query against 150 AstroElementary events, stored once before all tests through
 * EventReader. It covers SQL and shorthand queries whose rows come back in portions, and errors
 * raised as ESPException. Each row's columns arrive joined by the query's delimiter in column 1.
 */
package com.selberix.xep.query;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.internal.ESPException;
import com.selberix.xep.metadata.Generator;
import com.selberix.xep.sink.EventReader;

class QueryTest
{
	static CacheConnection c;

	@BeforeAll
	static void storeEvents() throws Exception
	{
		Generator.generate(new String[] {"test.esa.AstroElementary"}, "jdbc:Cache://h:1/QUERY", "u", "p");
		EventReader reader = new EventReader("QUERY", "u", "p");
		reader.setDelimiters("\n", "|", ",");
		reader.setEvent("test.esa.AstroElementary", "ESA.AstroElementary");
		StringJoiner events = new StringJoiner("\n");
		// Event i has code i, a = n<i>, b = even or odd, and i/10 in the field the filters call d,
		// so d >= 14.5 holds from 145 on.
		for (int i = 1; i <= 150; i++)
			events.add(i + "|n" + i + "|" + (i % 2 == 0 ? "even" : "odd") + "|c|" + i / 10.0 + "|e");
		reader.processEvent(events.toString());
		reader.close();
		c = (CacheConnection) DriverManager.getConnection("jdbc:Cache://h:1/QUERY");
	}

	/** The rows of each portion getMoreData returns, up to the first empty one. */
	static List<List<String>> portions(Query query) throws Exception
	{
		List<List<String>> out = new ArrayList<>();
		List<String> rows;
		do
		{
			rows = new ArrayList<>();
			for (ResultSet r = query.getMoreData(); r.next(); )
				rows.add(r.getString(1));
			out.add(rows);
		}
		while (!rows.isEmpty());
		return out;
	}

	@Test
	void longAndShorthandQueriesHandBackTheirRowsInPortions() throws Exception
	{
		Query query = new Query(c, "select CODE, A from Event_ESA.AstroElementary where CODE > 25 order by CODE", "^");
		assertNull(query.execute());
		List<List<String>> p = portions(query);
		// Codes 26 to 150 make 125 rows, handed back as 100, then 25, then an empty portion;
		// execute itself returns null.
		assertEquals(List.of(100, 25, 0), p.stream().map(List::size).toList());
		assertEquals("26^n26", p.get(0).get(0));
		assertEquals("150^n150", p.get(1).get(24));

		// The shorthand form takes the event name, a filter in the generator's filter language,
		// and the fields to return.
		query = new Query(c, "ESA.AstroElementary", "b = 'even' and (code <= 10 or d >= 14.5)", new String[] {"a", "b"});
		assertNull(query.executeShorthand());
		// Even codes up to 10, plus even codes with d >= 14.5 (146 to 150), fit in one portion.
		assertEquals(List.of(List.of("n2", "n4", "n6", "n8", "n10", "n146", "n148", "n150"), List.of()), portions(query));

		// A name with the Event. prefix and an empty filter are accepted, returning all 150 rows
		// as 100 and 50.
		query = new Query(c, "Event.ESA.AstroElementary", "", new String[] {"code"});
		query.executeShorthand();
		assertEquals(List.of(100, 50, 0), portions(query).stream().map(List::size).toList());
	}

	@Test
	void badSqlAndBadFiltersComeBackAsESPException()
	{
		String[] a = {"a"};
		// SQL errors, filter parse errors, unknown fields or classes, and an empty field list all
		// reach the caller as ESPException, keeping the underlying message.
		ESPException e = assertThrows(ESPException.class, () -> new Query(c, "select NOPE from Event_ESA.AstroElementary", ",").execute());
		assertTrue(e.getMessage().contains("NOPE"), e.getMessage());
		e = assertThrows(ESPException.class, () -> new Query(c, "ESA.AstroElementary", "code >", a).executeShorthand());
		assertEquals("Invalid filter: unexpected end", e.getMessage());
		e = assertThrows(ESPException.class, () -> new Query(c, "ESA.AstroElementary", "weight > 1", a).executeShorthand());
		assertTrue(e.getMessage().contains("WEIGHT"), e.getMessage());
		e = assertThrows(ESPException.class, () -> new Query(c, "ESA.Nothing", "code > 1", a).executeShorthand());
		assertTrue(e.getMessage().contains("Event class 'ESA.Nothing' does not exist"), e.getMessage());
		assertThrows(ESPException.class, () -> new Query(c, "ESA.AstroElementary", "code > 1", new String[0]).executeShorthand());
		// A null filter is not read as empty; it throws NullPointerException instead of
		// ESPException.
		assertThrows(NullPointerException.class, () -> new Query(c, "ESA.AstroElementary", null, a).executeShorthand());
	}
}
