/*
 * Stores and fetches plain Java objects through an EventPersister on a local connection, opened
 * first and closed last. Person has a generated long id, which the code reads back after store to
 * fetch and test objects. Account is keyed by bank and number together. Sale and its subclass
 * BigSale go through an Event opened with index mode 2 and are then read back per class by id.
 */
package examples;

import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;
import com.selberix.xep.annotations.PersistentEvent;

import java.util.Arrays;

/**
 * XEP object persistence, local, through a globals connection: objects with a generated key
 * and with id keys stored one and in bulk, fetched by id and by keys; index mode 2 stores a class
 * with an index one by one, each object in its own class.
 */
public class XepLocal
{
	public static class Person
	{
		/**
		 * The code reads this id after store, so getObject and contains can use it.
		 */
		@Id(generated = true)
		long id;
		String name;
		int age;

		Person()
		{
		}

		Person(String name, int age)
		{
			this.name = name;
			this.age = age;
		}

		public String toString()
		{
			return id + ":" + name + "/" + age;
		}
	}

	public static class Account
	{
		@Id
		String bank;
		@Id
		int number;
		double balance;

		Account()
		{
		}

		Account(String bank, int number, double balance)
		{
			this.bank = bank;
			this.number = number;
			this.balance = balance;
		}

		public String toString()
		{
			return bank + "-" + number + ":" + balance;
		}
	}

	/**
	 * The class is stored under the name Demo.Sale with index ByItem on item; BigSale declares the
	 * same index under its own name.
	 */
	@PersistentEvent(name = "Demo.Sale", index = @Index(name = "ByItem", fields = "item"))
	public static class Sale
	{
		@Id(generated = true)
		long id;
		String item;
		int quantity;

		public String toString()
		{
			return getClass().getSimpleName() + " " + id + ":" + item + "x" + quantity;
		}
	}

	@PersistentEvent(name = "Demo.BigSale", index = @Index(name = "ByItem", fields = "item"))
	public static class BigSale extends Sale
	{
		String approvedBy;
	}

	/**
	 * Fills the shared fields of a Sale or any subclass and returns that same object, so one array
	 * literal can hold mixed types.
	 */
	static <T extends Sale> T sale(T s, String item, int quantity)
	{
		s.item = item;
		s.quantity = quantity;
		return s;
	}

	public static void main(String[] args) throws Exception
	{
		EventPersister p = new EventPersister();
		p.connect("USER", "_SYSTEM", "SYS");
		Event people = p.getEvent(Person.class.getName());
		Person ann = new Person("Ann", 31);
		people.store(ann);
		Person[] bulk = {new Person("Bob", 40), new Person("Cid", 22)};
		people.store(bulk);
		System.out.println("stored " + ann + " " + Arrays.toString(bulk));
		System.out.println("by id " + bulk[1].id + ": " + people.getObject(bulk[1].id) + "; contains "
			+ ann.id + ": " + people.contains(ann.id));

		Event accounts = p.getEvent(Account.class.getName());
		accounts.store(new Account("BB", 7, 10.5));
		accounts.store(new Account[] {new Account("BB", 8, 1), new Account("CC", 7, 2)});
		System.out.println("by keys BB,7: " + accounts.getObject("BB", 7) + "; contains CC,7: "
			+ accounts.contains("CC", 7) + "; contains CC,9: " + accounts.contains("CC", 9));

		// Index mode 2 is given only here. The reads below fetch Sale id 2 from this Event and
		// BigSale id 1 from a separate BigSale Event, so each class is numbered on its own.
		Event sales = p.getEvent(Sale.class.getName(), 2);
		Sale[] mixed = {sale(new Sale(), "pen", 2), sale(new BigSale(), "ink", 500), sale(new Sale(), "pad", 1)};
		sales.store(mixed);
		System.out.println("index mode 2: " + Arrays.toString(mixed) + "; Sale 2: " + sales.getObject(2L)
			+ "; BigSale 1: " + p.getEvent(BigSale.class.getName()).getObject(1L));
		p.close();
	}
}
