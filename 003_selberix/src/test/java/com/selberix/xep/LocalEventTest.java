/*
 * Runs the Event API of an EventPersister against the local namespace "XEPL". One persister is
 * connected before all tests and closed after them, and each test fetches Events from it by class
 * name. The tests store single objects and arrays with generated or composite keys, read them
 * back, and check index modes over an annotated class hierarchy by reading the storage globals
 * through a kernel session. They also check the exact messages of refused stores and lookups.
 */
package com.selberix.xep;

import static org.junit.jupiter.api.Assertions.*;

import com.selberix.kernel.Kernel;
import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;
import com.selberix.xep.annotations.PersistentEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalEventTest {

    /**
     * Has a generated long id, so storing fills in id; the string, boolean and char fields must
     * come back unchanged.
     */
    static class Item {
        @Id(generated = true) long id;
        String name;
        boolean ok;
        char c;
    }

    static class Keyed {
        @Id String a;
        @Id Integer b;
        byte[] data;
    }

    /**
     * Its int[] field makes getEvent fail, and the message names the array's runtime class, "[I".
     */
    static class Nested {
        int[] n;
    }

    /**
     * Stored under the server name T.Sale, so its data and index are checked in the globals
     * T.SaleD and T.SaleI; the ByItem index is subscripted by item, then n, then id.
     */
    @PersistentEvent(name = "T.Sale", index = @Index(name = "ByItem", fields = {"item", "n"}))
    static class Sale {
        @Id(generated = true) long id;
        String item;
        int n;
    }

    /**
     * Inherits the fields of Sale but has its own event name and an index over item alone, so a
     * Big gets ids and index entries of its own.
     */
    @PersistentEvent(name = "T.Big", index = @Index(name = "ByItem", fields = "item"))
    static class Big extends Sale {
    }

    /**
     * Shared by every test, so all tests see the same stored data in XEPL.
     */
    static EventPersister p;

    @BeforeAll
    static void connect() {
        p = new EventPersister();
        p.connect("XEPL", "u", "p");
    }

    @AfterAll
    static void close() {
        p.close();
    }

    /**
     * Generic so the same helper fills a Sale or a Big and returns it typed, which lets the tests
     * build arrays inline.
     */
    static <T extends Sale> T sale(T s, String item, int n) {
        s.item = item;
        s.n = n;
        return s;
    }

    @Test
    void storeAndFetchThroughEvent() {
        Event items = p.getEvent(Item.class.getName());
        Item one = new Item();
        one.name = "one";
        one.ok = true;
        one.c = 'x';
        items.store(one);
        Item two = new Item();
        items.store(new Object[] {two, new Item()});
        // Ids are handed out in sequence: one gets some id N, and two, stored next in the array,
        // gets N + 1.
        assertEquals(one.id + 1, two.id);
        Item back = (Item) items.getObject(one.id);
        assertEquals("one", back.name);
        assertTrue(back.ok);
        assertEquals('x', back.c);
        assertEquals(one.id, back.id);
        assertTrue(items.contains(two.id));
        // An id with no stored object gives null and does not throw.
        assertNull(items.getObject(99L));

        Event keyed = p.getEvent(Keyed.class.getName());
        Keyed k = new Keyed();
        k.a = "A";
        k.b = 2;
        k.data = new byte[] {1, -2};
        keyed.store(k);
        Keyed k2 = new Keyed();
        k2.a = "B";
        k2.b = 1;
        keyed.store(new Object[] {k2});
        assertArrayEquals(new byte[] {1, -2}, ((Keyed) keyed.getObject("A", 2)).data);
        assertTrue(keyed.contains("B", 1));
        assertFalse(keyed.contains("A", 1));
    }

    @Test
    void indexModeTwoInsertsOneByOneInEachObjectsClass() {
        // Mode 2 stores each object in its own class, so Sale ids run pen 1, pad 2 and cup 3,
        // while ink becomes id 1 of T.Big.
        p.getEvent(Sale.class.getName(), 2).store(new Sale[] {sale(new Sale(), "pen", 2), sale(new Big(), "ink", 5), sale(new Sale(), "pad", 1)});
        p.getEvent(Sale.class.getName(), 0).store(new Sale[] {sale(new Sale(), "cup", 3)});
        // The error factory turns any kernel error into a RuntimeException, so a failed global
        // read fails the test.
        Kernel.Session s = Kernel.start("XEPL", (kind, m) -> new RuntimeException(m));
        try {
            assertEquals(1, s.data("T.SaleI", "ByItem", "pen", 2, 1));
            assertEquals(1, s.data("T.SaleI", "ByItem", "pad", 1, 2));
            assertEquals(1, s.data("T.BigI", "ByItem", "ink", 1));
            // cup was stored with mode 0, which writes no index node.
            assertEquals(0, s.data("T.SaleI", "ByItem", "cup"));
            // The root of the data global holds the last Sale id, 3, read as a double.
            assertEquals(3.0, s.get("T.SaleD"));
        } finally {
            s.end();
        }
        assertEquals("ink", ((Sale) p.getEvent(Big.class.getName()).getObject(1L)).item);
    }

    @Test
    void refusals() {
        Event items = p.getEvent(Item.class.getName());
        // A null element is refused with its position in the array.
        assertEquals("Cannot store null object: object # 0 is null.", assertThrows(XEPException.class, () -> items.store(new Object[] {null})).getMessage());
        Keyed k = new Keyed();
        k.a = "A";
        // A composite key with one part left null is refused, and the message names that field.
        assertEquals("Id key b is null.", assertThrows(XEPException.class, () -> p.getEvent(Keyed.class.getName()).store(k)).getMessage());
        assertThrows(XEPException.class, () -> items.getObjects(2));
        assertThrows(XEPException.class, () -> p.getEvent("no.such.Class"));
        assertEquals("Field n of " + Nested.class.getName() + " can't be stored: [I", assertThrows(XEPException.class, () -> p.getEvent(Nested.class.getName())).getMessage());
    }
}
