/*
 * Runs GlobalsConnectionJNIInternal and its node references end to end, each test connecting to
 * its own namespace and closing at the end. The tests cover row, region and object storage under
 * ids handed out from 1, the threading model and ECP mode rules, edge cases of node references,
 * and file import into typed, filtered rows. Stored values are checked through list, which renders
 * a SysList-encoded record as comma text.
 */
package com.selberix.globals.internal.isc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.TypeInfo;
import com.selberix.globals.impl.ValueListImpl;
import com.selberix.jdbc.SysList;
import com.selberix.xep.internal.filter.Filter;
import com.selberix.xep.internal.filter.OrdinalPosition;
import com.selberix.xep.internal.metadata.Types;

class GlobalsConnectionJNIInternalTest
{
	static class Person
	{
		String name;
		int age;
		/**
		 * Transient, so storage skips it; an object read into a new Pupil keeps "kept" from its
		 * initializer.
		 */
		transient String note = "kept";
	}

	/**
	 * Superclass fields come first in the record, so a Pupil stores as name, age, grade.
	 */
	static class Pupil extends Person
	{
		double grade;
	}

	/**
	 * Nested byte[] elements are decoded in turn and shown in brackets, so a list within a list
	 * reads as "x,[y,z]".
	 */
	static String list(byte[] bytes)
	{
		StringBuilder b = new StringBuilder();
		for (SysList l = new SysList(bytes); l.hasMore(); )
		{
			Object o = l.getObject();
			b.append(b.length() == 0 ? "" : ",").append(o instanceof byte[] ? "[" + list((byte[]) o) + "]" : o);
		}
		return b.toString();
	}

	@Test
	void connectsStoresRowsRegionsAndObjectsCallsAndCloses() throws Exception
	{
		GlobalsConnectionJNIInternal c = new GlobalsConnectionJNIInternal(2);
		c.connect("GJOB", "u", "p");
		NodeReferenceJNIInternal n = c.createClassNodeReference("Person");
		// Each store takes the next id; the ';' delimiter splits like the default comma, so row 2
		// reads "Bia,41".
		assertEquals(1, n.setNextSubNodeAsList("Ana,30"));
		assertEquals(2, n.setNextSubNodeAsList("Bia;41", ';'));
		assertEquals(3, n.setNextSubNodeAsList(new String[] {"Caio", "25"}));
		byte[] raw = "xxrawxx".getBytes(StandardCharsets.UTF_8);
		// Offset 2 and length 3 of "xxrawxx" store the bytes "raw" as they are, not as a list, so
		// they are read back with new String.
		assertEquals(4, n.setNextSubNode(raw, 2, 3));
		ValueListImpl v = new ValueListImpl();
		v.append("Eva");
		v.append(33);
		assertEquals(5, n.setNextSubNode(v));
		assertEquals("Ana,30|Bia,41|Caio,25|raw|Eva,33", list(n.getBytes(1)) + "|" + list(n.getBytes(2)) + "|"
			+ list(n.getBytes(3)) + "|" + new String(n.getBytes(4), StandardCharsets.UTF_8) + "|" + list(n.getBytes(5L)));
		// the class global is User.PersonD, its node value the last id
		NodeReferenceJNIInternal g = c.createNodeReferenceInternal("User.PersonD");
		assertEquals("5", new String(g.getBytes(), StandardCharsets.UTF_8));
		// Stores the same region under subscripts ("k", 2); exists is then true for ("k") as well,
		// as a node with a subnode.
		n.setFromRegion(raw, 2, 3, "k", 2);
		assertEquals("raw", new String(n.getBytes("k", 2), StandardCharsets.UTF_8));
		assertTrue(n.exists(new Object[] {"k", 2}) && n.exists(new Object[] {"k"}));
		assertFalse(n.exists(new Object[] {"k", 3}));
		assertNull(n.getBytes(9));

		Pupil p = new Pupil();
		p.name = "Davi";
		p.age = 12;
		p.grade = 9.5;
		// The cast picks the single-object overload, which stores the fields by reflection and
		// returns the new id.
		long id = n.setNextSubNodeAsList((Object) p);
		assertEquals("Davi,12,9.5", list(n.getBytes(id)));
		Pupil q = (Pupil) n.getObjectById(id, new Pupil());
		assertEquals("Davi", q.name);
		assertEquals(12, q.age);
		assertEquals(9.5, q.grade);
		assertEquals("kept", q.note);
		q.age = 13;
		// Update rewrites the node last read, here id, so getCurrentObject sees age 13.
		n.update(q);
		assertEquals(13, ((Pupil) n.getCurrentObject(new Pupil())).age);
		q.name = "Dan";
		n.updateObject(1, q);
		assertEquals("Dan,13,9.5", list(n.getBytes(1)));
		// After node 1 is deleted, getCurrentObject returns null, while the object at id stays.
		n.deleteObject(1);
		assertNull(n.getCurrentObject(new Pupil()));
		assertNull(n.getObjectById(1, new Pupil()));
		assertEquals("Davi", ((Pupil) n.getObjectById(id, new Pupil())).name);
		// A fresh reference has read no node, so update has nothing to rewrite and throws.
		assertThrows(GlobalsException.class, () -> c.createClassNodeReference("Person").update(p));

		// With null arguments the call returns "" and leaves "1" at the state subscript of
		// %XTGlobals.
		assertEquals("", c.callCOSFunction("upgradeXTGState", "%apiXTGlobals", null));
		assertEquals("1", new String(c.createNodeReferenceInternal("%XTGlobals").getBytes("state"), StandardCharsets.UTF_8));
		// The JDBC connection is made once and reused; closing the globals connection closes it
		// too and makes node references fail.
		Connection j = c.getJDBCConnection();
		assertSame(j, c.getJDBCConnection());
		ResultSet rs = j.createStatement().executeQuery("select 6 * 7");
		assertTrue(rs.next());
		assertEquals(42, rs.getInt(1));
		c.close();
		assertTrue(j.isClosed());
		assertThrows(GlobalsException.class, () -> n.getBytes(1));
	}

	@Test
	void threadingModelsAndEcpMode()
	{
		// Threading models 0, 1 and 4 throw, while 2 and 3 build a connection.
		for (int model : new int[] {0, 1, 4})
			assertThrows(GlobalsException.class, () -> new GlobalsConnectionJNIInternal(model));
		GlobalsConnectionJNIInternal t = new GlobalsConnectionJNIInternal(3);
		t.connect("GTHREE", "u", "p");
		NodeReferenceJNIInternal n = t.createClassNodeReference("Sample.Thing");
		assertEquals(1, n.setNextSubNodeAsList(new String[] {"a"}));
		assertEquals("a", list(t.createNodeReferenceInternal("Sample.ThingD").getBytes(1)));
		t.close();

		// a mode set before connect is sent at connect; the server's answer decides if it holds
		GlobalsConnectionJNIInternal c = new GlobalsConnectionJNIInternal(2);
		// Returns true when the mode is taken; once one is pending, a second call returns false,
		// both before and after connect.
		assertTrue(c.setECPMode(1, 50));
		assertFalse(c.setECPMode(2, 50));
		c.connect("GECP", "u", "p");
		assertFalse(c.setECPMode(2, 50));
		c.close();
		c = new GlobalsConnectionJNIInternal(2);
		assertTrue(c.setECPMode(-1, 50));
		c.connect("GECP", "u", "p");
		assertTrue(c.setECPMode(1, 0), "refused at connect, so not in force");
		assertFalse(c.setECPMode(1, 0));
		c.close();
		c = new GlobalsConnectionJNIInternal(2);
		c.connect("GECP", "u", "p");
		assertFalse(c.setECPMode(-1, 0), "refused by the server");
		assertTrue(c.setECPMode(0, 0));
		c.createClassNodeReference("Ecp").setNextSubNodeAsList("x");
		c.close();
	}

	@Test
	void nodeReferenceRules()
	{
		GlobalsConnectionJNIInternal c = new GlobalsConnectionJNIInternal(2);
		c.connect("GRULES", "u", "p");
		NodeReferenceJNIInternal n = c.createClassNodeReference("Rule");
		GlobalsException e = assertThrows(GlobalsException.class, () -> n.setNameNoValidate(null));
		// A null name is refused with error code 403.
		assertEquals(403, e.getErrorCode());

		// a failing region store still drops its temporary subscripts
		byte[] b = {1, 2, 3};
		// Offset 2 with length 5 runs past the three bytes, and the next call has a null
		// subscript; both throw.
		assertThrows(GlobalsException.class, () -> n.setFromRegion(b, 2, 5, "k"));
		assertThrows(GlobalsException.class, () -> n.setFromRegion(b, 0, 1, "k", null));
		assertFalse(n.exists(new Object[] {"k"}));
		// The failed stores used up no id, so this store gets id 1.
		assertEquals(1, n.setNextSubNode(b, 0, 3));
		assertArrayEquals(b, n.getBytes(1));

		// null or empty input stores nothing
		assertEquals(0, n.setNextSubNode(null));
		assertEquals(0, n.setNextSubNode(null, 0, 3));
		assertEquals(0, n.setNextSubNode(b, 0, 0));
		// An array with nothing to store returns null rather than an empty id array and takes no
		// id, as the exists check at 2 shows.
		assertNull(n.setNextSubNodeAsList((Object[]) null));
		assertNull(n.setNextSubNodeAsList(new Object[0]));
		assertFalse(n.exists(new Object[] {2}));
		// A nested String[] is stored as its own list node, so two ids come back: "x" at 2 and y,z
		// at 3.
		assertArrayEquals(new long[] {2, 3}, n.setNextSubNodeAsList(new Object[] {"x", new String[] {"y", "z"}}));
		assertEquals("x|y,z", list(n.getBytes(2)) + "|" + list(n.getBytes(3)));
		c.close();
	}

	@Test
	void importsFilesAsProjectedTypedFilteredRows() throws Exception
	{
		GlobalsConnectionJNIInternal c = new GlobalsConnectionJNIInternal(2);
		c.connect("GIMPORT", "u", "p");
		NodeReferenceJNIInternal n = c.createNodeReferenceInternal("Rows");
		n.setProjection(new int[] {3, 0, 2});
		n.setTypeInfo(new TypeInfo(Types.TYPE_OBJECT, new TypeInfo[] {new TypeInfo(Types.TYPE_STRING), new TypeInfo(Types.TYPE_INTEGER),
			new TypeInfo(Types.TYPE_DECIMAL_ARRAY)}));
		n.setArrayCardinality(3, 2);
		// Records split at "#", fields at ';' and collections at '/'. The filter drops row b, so
		// two of three rows are stored, and "1.50/2" reads back as [1.5,2.0].
		n.setFilter(Filter.encode(new Object[] {">", new OrdinalPosition(2), 10L}));
		n.setFieldDelimiter(';');
		n.setCollectionDelimiter('/');
		Path file = Files.createTempFile("rows", ".txt");
		Files.writeString(file, "a;12;1.50/2;x;y#b;5;3;x;y#c;20;4;z;w");
		assertEquals(2, n.importFile(file.toString(), "#"));
		assertEquals("a,[1.5,2.0],[x,y]|c,[4.0],[z,w]", list(n.getBytes(1)) + "|" + list(n.getBytes(2)));
		c.close();
	}
}
