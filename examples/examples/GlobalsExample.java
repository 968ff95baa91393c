/*
 * Uses a JNI globals connection on USER. A class node reference appends Person records from
 * strings, arrays, objects, bytes and value lists, and reads them back as lists. It then loads,
 * updates and deletes objects by id, imports a file through a column projection, calls a server
 * function, and runs a JDBC query before closing.
 */
package examples;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;

import com.selberix.globals.impl.ValueListImpl;
import com.selberix.globals.internal.isc.GlobalsConnectionJNIInternal;
import com.selberix.globals.internal.isc.NodeReferenceJNIInternal;
import com.selberix.jdbc.SysList;

/** A globals connection and a class node reference through the globalsjni library. */
public class GlobalsExample
{
	/**
	 * The node reference reads and writes these fields when a Person is stored or loaded by id.
	 */
	public static class Person
	{
		String name;
		int age;
		double height;

		public String toString()
		{
			return name + "/" + age + "/" + height;
		}
	}

	public static void main(String[] args) throws Exception
	{
		GlobalsConnectionJNIInternal connection = new GlobalsConnectionJNIInternal(2);
		// ECP mode is set once before connect and once after, and each result is printed.
		System.out.println("ECP mode set before connect: " + connection.setECPMode(1, 500));
		connection.connect("USER", "_SYSTEM", "SYS");
		System.out.println("ECP mode set again: " + connection.setECPMode(2, 500));
		NodeReferenceJNIInternal people = connection.createClassNodeReference("Person");
		// Each append returns the new subscript, so the three calls here get 1, 2 and 3, which the
		// loop below reads back.
		System.out.println("string: " + people.setNextSubNodeAsList("Ana,30,1.6"));
		System.out.println("delimited: " + people.setNextSubNodeAsList("Bia|41|1.7", '|'));
		System.out.println("array: " + people.setNextSubNodeAsList(new String[] {"Caio", "25", "1.8"}));
		for (int i = 1; i <= 3; i++) {
			// SysList decodes the stored list bytes element by element.
			SysList row = new SysList(people.getBytes(i));
			System.out.print("^User.PersonD(" + i + "):");
			while (row.hasMore())
				System.out.print(" " + row.getString());
			System.out.println();
		}
		Person p = new Person();
		p.name = "Davi";
		p.age = 52;
		p.height = 1.75;
		long id = people.setNextSubNodeAsList((Object) p);
		System.out.println("object: " + id);
		byte[] raw = "raw record".getBytes(StandardCharsets.UTF_8);
		System.out.println("bytes: " + people.setNextSubNode(raw, 0, 3));
		ValueListImpl list = new ValueListImpl();
		list.append("Eva");
		list.append(33);
		list.append(1.65);
		System.out.println("value list: " + people.setNextSubNode(list));
		// Stores a region of raw under ("byKey", 7); that node is then printed back and checked
		// for existence beside ("byKey", 8).
		people.setFromRegion(raw, 4, 6, "byKey", 7);
		System.out.println("region ^User.PersonD(\"byKey\",7): " + new String(people.getBytes("byKey", 7), StandardCharsets.UTF_8));
		System.out.println("exists byKey,7: " + people.exists(new Object[] {"byKey", 7}) + ", byKey,8: " + people.exists(new Object[] {"byKey", 8}));
		System.out.println("getObjectById(1): " + people.getObjectById(1, new Person()));
		Person d = (Person) people.getObjectById(id, new Person());
		d.age++;
		// update writes back the object last loaded, and getCurrentObject then shows the change to
		// age.
		people.update(d);
		System.out.println("after update: " + people.getCurrentObject(new Person()));
		d.name = "Davi Souza";
		people.updateObject(id, d);
		System.out.println("after updateObject: " + people.getObjectById(id, new Person()));
		people.deleteObject(id);
		// Prints what getObjectById gives for the id just deleted.
		System.out.println("after deleteObject: " + people.getObjectById(id, new Person()));
		NodeReferenceJNIInternal imported = connection.createNodeReferenceInternal("Imported");
		// Projection {0, 1} keeps the first two fields of each imported line, so ^Imported(2)
		// holds Gil and 35.
		imported.setProjection(new int[] {0, 1});
		Path file = Files.writeString(Files.createTempFile("people", ".txt"), "Fay,28,1.62\nGil,35,1.80\n");
		file.toFile().deleteOnExit();
		System.out.println("file import (name and age of each line): " + imported.importFile(file.toString(), "\n"));
		SysList gil = new SysList(imported.getBytes(2));
		System.out.println("^Imported(2): " + gil.getString() + " " + gil.getString());
		// null passes no arguments.
		System.out.println("COS function upgradeXTGState: \"" + connection.callCOSFunction("upgradeXTGState", "%apiXTGlobals", null) + "\"");
		ResultSet rs = connection.getJDBCConnection().createStatement().executeQuery("select 1 + 1");
		rs.next();
		System.out.println("JDBC select 1 + 1: " + rs.getInt(1));
		connection.close();
		System.out.println("closed");
	}
}
