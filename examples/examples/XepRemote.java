/*
 * Runs the local example's Person and Account stores over a host and port connection, adding
 * stores and reads split over threads. It then calls a server function and loads a class
 * definition through a remote procedure. It creates an alias Demo.Calc_Twice before calling class
 * method Twice of Demo.Calc, and round-trips binary and character streams. All steps share one
 * EventPersister and its jdbcConnection, closed at the end.
 */
package examples;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.internal.Util;
import examples.XepLocal.Account;
import examples.XepLocal.Person;

import java.sql.Statement;
import java.util.Arrays;

/**
 * XEP object persistence, remote: objects with a generated key and with id keys stored
 * one, in bulk and split across threads, fetched by id, by keys and in parallel; a server
 * function, procedure and class method, and stream round trips through Util.
 */
public class XepRemote
{
	// Person and Account are the classes of XepLocal.

	public static void main(String[] args) throws Exception
	{
		EventPersister p = new EventPersister();
		p.connect("127.0.0.1", 1972, "USER", "_SYSTEM", "SYS");
		Event people = p.getEvent(Person.class.getName());
		Person ann = new Person("Ann", 31);
		people.store(ann);
		Person[] bulk = {new Person("Bob", 40), new Person("Cid", 22), new Person("Dee", 57)};
		people.store(bulk);
		System.out.println("stored " + ann + " " + Arrays.toString(bulk));
		System.out.println("by id " + bulk[1].id + ": " + people.getObject(bulk[1].id));
		Person[] many = new Person[10];
		for (int i = 0; i < many.length; i++)
			many[i] = new Person("P" + i, i);
		// The count 3 splits these ten objects across threads; getObjects(3) reads all people back
		// in parallel, and the last element is cast to Person for its name.
		people.store(many, 3);
		Object[] all = people.getObjects(3);
		System.out.println("parallel fetch: " + all.length + " people, last " + ((Person) all[all.length - 1]).name);

		Event accounts = p.getEvent(Account.class.getName());
		accounts.store(new Account("BB", 7, 10.5));
		// Stores two accounts in bulk with a count of 2; CC,9 is never stored, so the contains
		// check below tests a missing key.
		accounts.store(new Account[] {new Account("BB", 8, 1), new Account("CC", 7, 2)}, 2);
		System.out.println("by keys BB,7: " + accounts.getObject("BB", 7) + "; contains CC,7: "
			+ accounts.contains("CC", 7) + "; contains CC,9: " + accounts.contains("CC", 9));

		System.out.println("function GetGlobalName^%apiXEP: " + p.callFunction("GetGlobalName", "%apiXEP", p.getClassInfo(Person.class).cosClassName));
		Util.remoteProcedure(p.jdbcConnection, p, "LoadClass", "%apiXEP", new Object[] {"Class Demo.Note\nProperty text\n"});
		try (Statement s = p.jdbcConnection.createStatement())
		{
			s.execute("create schema if not exists Demo");
			// The $$ body is a Java method that joins its argument with itself, so ab gives abab;
			// the alias name matches the class and method passed to remoteClassMethod.
			s.execute("create alias if not exists Demo.Calc_Twice as $$ String twice(String a) { return a + a; } $$");
		}
		System.out.println("class method Demo.Calc.Twice(ab): " + Util.remoteClassMethod(p.jdbcConnection, p, "Demo.Calc", "Twice", new Object[] {"ab"}));
		// The returned oid is the key for reading the stream back from DemoBin on the next line,
		// where the bytes print beside the 1, 2, 3 stored.
		long oid = Util.remoteSetBinaryStream(p.jdbcConnection, p, "DemoBin", new byte[] {1, 2, 3});
		System.out.println("binary stream " + oid + ": " + Arrays.toString(Util.remoteGetBinaryStream(p.jdbcConnection, p, "DemoBin", oid)));
		oid = Util.remoteSetCharacterStream(p.jdbcConnection, p, "DemoChar", "some text");
		System.out.println("character stream " + oid + ": " + Util.remoteGetCharacterStream(p.jdbcConnection, p, "DemoChar", oid));
		p.close();
	}
}
