/*
 * Generates the event class for test.esa.AstroElementary and writes three records through an
 * EventReader. It then reads them back with a long-form SQL Query and a shorthand Query, printing
 * each result portion until an empty one.
 */
package examples;

import java.sql.DriverManager;
import java.sql.ResultSet;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.metadata.Generator;
import com.selberix.xep.query.Query;
import com.selberix.xep.sink.EventReader;

/**
 * Stores a few ESA events through the sink, then runs a long-form and a shorthand event query and
 * prints the portions getMoreData returns.
 */
public class EventQuery
{
	public static void main(String[] args) throws Exception
	{
		String url = "jdbc:Cache://localhost:1972/USER";
		Generator.generate(new String[] {"test.esa.AstroElementary"}, url, "_SYSTEM", "SYS");
		EventReader reader = new EventReader("USER", "_SYSTEM", "SYS");
		// Records are split at newlines and fields at "|", so the string below is three events of
		// six fields each.
		reader.setDelimiters("\n", "|", ",");
		reader.setEvent("test.esa.AstroElementary", "ESA.AstroElementary");
		reader.processEvent("1001|Ceres|2.77|0.08|10.6|80.3\n2002|Pallas|2.77|0.23|34.8|173.0\n3003|Vesta|2.36|0.09|7.1|103.8");
		reader.close();
		CacheConnection c = (CacheConnection) DriverManager.getConnection(url, "_SYSTEM", "SYS");
		Query query = new Query(c, "select CODE, A, B from Event_ESA.AstroElementary where CODE > 2000", ";");
		query.execute();
		print("long form", query);
		// Shorthand form: the event name, a condition and the columns to return, here A alone.
		query = new Query(c, "ESA.AstroElementary", "code < 3000 and (a = 'Ceres' or d > 20)", new String[] {"A"});
		query.executeShorthand();
		print("shorthand", query);
		c.close();
	}

	static void print(String title, Query query) throws Exception
	{
		// Portions are numbered from 1, and the loop stops at the first portion with no rows.
		for (int portion = 1; ; portion++)
		{
			ResultSet r = query.getMoreData();
			System.out.print(title + ", portion " + portion + ":");
			boolean any = false;
			while (r.next())
			{
				System.out.print(" [" + r.getString(1) + "]");
				any = true;
			}
			System.out.println(any ? "" : " (empty)");
			if (!any)
				return;
		}
	}
}
