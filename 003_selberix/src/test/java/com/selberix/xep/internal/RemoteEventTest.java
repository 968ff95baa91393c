package com.selberix.xep.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.selberix.kernel.Kernel;
import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.XEPException;
import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.PersistentEvent;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RemoteEventTest {

    /**
     * Its generated id is filled in on store; name and n are what the fetches compare.
     */
    static class Item {
        @Id(generated = true) long id;
        String name;
        int n;
        Item() { }
        Item(String name, int n) { this.name = name; this.n = n; }
    }

    /**
     * The key is (a, b), so every lookup below passes a String and then an int.
     */
    static class Keyed {
        @Id String a;
        @Id int b;
        double v;
        Keyed() { }
        Keyed(String a, int b, double v) { this.a = a; this.b = b; this.v = v; }
    }

    /**
     * Shares the server name T.Num with Text, so objects of both classes land in the same storage.
     */
    @PersistentEvent(name = "T.Num")
    static class Num {
        @Id(generated = true) long id;
        int n;
    }

    // the same server class, an older field type
    @PersistentEvent(name = "T.Num")
    static class Text {
        /**
         * Text's n is a String, so a record written through Text can't be read as a Num.
         */
        @Id(generated = true) long id;
        String n = "x";
    }

    static EventPersister p;

    @BeforeAll
    static void connect() {
        p = new EventPersister();
        p.connect("127.0.0.1", 1972, "XEPR", "u", "p");
    }

    @AfterAll
    static void close() {
        p.close();
    }

    @Test
    void storeAndFetchThroughEvent() {
        Event items = p.getEvent(Item.class.getName());
        Item one = new Item("one", 1);
        items.store(one);
        Item[] bulk = {new Item("a", 2), new Item("b", 3), new Item("c", 4)};
        items.store(bulk);
        // The ids continue across calls: the first element of bulk gets one.id + 1.
        assertEquals(one.id + 1, bulk[0].id);
        for (Item i : bulk)
            assertEquals(i.name, ((Item) items.getObject(i.id)).name);
        assertEquals(bulk[2].id, ((Item) items.getObject(bulk[2].id)).id);
        assertTrue(items.contains(one.id));
        Item[] many = new Item[7];
        for (int i = 0; i < many.length; i++)
            many[i] = new Item("m", i);
        // Seven objects are split across three tasks; the next call stores one object with a
        // single task.
        items.store(many, 3);
        items.store(new Item[] {new Item("x", 9)}, 1);
        // getObjects(3) returns every stored Item, 1 + 3 + 7 + 1 = 12, as an Item[] in id order,
        // so the last element is the x with n 9.
        Object[] all = items.getObjects(3);
        assertEquals(12, all.length);
        assertEquals(Item[].class, all.getClass());
        assertEquals(9, ((Item) all[11]).n);
        // Fetches only the ids from bulk[1] to bulk[2], so the first one returned is "b".
        assertEquals("b", ((Item[]) items.getObjects(2, bulk[1].id, bulk[2].id))[0].name);

        Event keyed = p.getEvent(Keyed.class.getName());
        keyed.store(new Keyed("A", 1, 1.5));
        keyed.store(new Keyed[] {new Keyed("A", 2, 2.5), new Keyed("B", 1, 3.5)});
        // A keyed bulk store split over three tasks; each key is (C, 1..3).
        keyed.store(new Keyed[] {new Keyed("C", 1, 4.5), new Keyed("C", 2, 5.5), new Keyed("C", 3, 6.5)}, 3);
        assertEquals(2.5, ((Keyed) keyed.getObject("A", 2)).v);
        assertEquals(6.5, ((Keyed) keyed.getObject("C", 3)).v);
        assertTrue(keyed.contains("B", 1));
        assertFalse(keyed.contains("B", 2));
        assertNull(keyed.getObject("B", 2));
    }

    @Test
    void nullObjectsAndArgumentsAreRefused() {
        Event items = p.getEvent(Item.class.getName());
        // A null array is refused before any task runs.
        assertEquals("Cannot store null object array.", assertThrows(XEPException.class, () -> items.store(null, 3)).getMessage());
        // refused before the split tasks start: nothing of the array is stored
        int stored = items.getObjects(1).length;
        // The message gives the index of the null element, here 1.
        assertEquals("Cannot store null object: object # 1 is null.",
            assertThrows(XEPException.class, () -> items.store(new Object[] {new Item("a", 1), null, new Item("b", 2)}, 3)).getMessage());
        assertEquals(stored, items.getObjects(1).length);
        assertEquals("Cannot store null object.", assertThrows(XEPException.class, () -> items.store((Object) null)).getMessage());
        // "" goes as null, trailing nulls are dropped, a non-null argument after a null one is refused
        assertEquals("a,,b", Util.remoteFunction(p.jdbcConnection, p, "Join", "XEPTEST", new Object[] {"a", "", "b", null}));
        // When every argument is null, all of them are dropped and the call returns null.
        assertNull(Util.remoteFunction(p.jdbcConnection, p, "Join", "XEPTEST", new Object[] {null, null}));
        assertEquals("Cannot pass a non-null argument to the right of a null argument.", assertThrows(XEPException.class,
            () -> Util.remoteFunction(p.jdbcConnection, p, "Join", "XEPTEST", new Object[] {null, "b"})).getMessage());
    }

    @Test
    void serverCallsStreamsAndClassLoading() throws Exception {
        // LoadClass takes the class text; GetGlobalName then reports that class T.P keeps its data
        // in T.PD.
        Util.remoteProcedure(p.jdbcConnection, p, "LoadClass", "%apiXEP", new Object[] {"Class T.P\n"});
        assertEquals("T.PD", p.callFunction("GetGlobalName", "%apiXEP", "T.P"));
        // Defines the SQL alias T_Len, which remoteClassMethod reaches as class "T", method "Len";
        // the int it returns comes back as the Long 3.
        p.jdbcConnection.createStatement().execute("create alias if not exists T_Len as $$ int len(String a) { return a.length(); } $$");
        assertEquals(3L, Util.remoteClassMethod(p.jdbcConnection, p, "T", "Len", new Object[] {"abc"}));
        // Calling a method with no alias behind it is reported as an XEPException.
        assertThrows(XEPException.class, () -> Util.remoteClassMethod(p.jdbcConnection, p, "T", "None", null));

        // 70000 bytes, with the last one negative, check that the whole stream comes back with its
        // sign intact.
        byte[] big = new byte[70000];
        Arrays.fill(big, (byte) 7);
        big[69999] = -1;
        // The returned oid is the only handle for reading the stream back.
        long oid = Util.remoteSetBinaryStream(p.jdbcConnection, p, "TBin", big);
        assertArrayEquals(big, Util.remoteGetBinaryStream(p.jdbcConnection, p, "TBin", oid));
        oid = Util.remoteSetCharacterStream(p.jdbcConnection, p, "TChar", "text");
        assertEquals("text", Util.remoteGetCharacterStream(p.jdbcConnection, p, "TChar", oid));
        // An oid that was never written is refused.
        assertThrows(XEPException.class, () -> Util.remoteGetCharacterStream(p.jdbcConnection, p, "TChar", 99));

        // The text is 13 + 89990 = 90003 characters; it is accepted and stored whole under
        // %XEP.Class("T.Long"), while 150000 characters are refused.
        String text = "Class T.Long\n" + "x".repeat(89990);
        Util.loadClass(p, text);
        Kernel.Session s = Kernel.start("XEPR", (k, m) -> new RuntimeException(m));
        assertEquals(text, s.get("%XEP.Class", "T.Long"));
        s.end();
        assertEquals("Class text too long.", assertThrows(XEPException.class, () -> Util.loadClass(p, "x".repeat(150000))).getMessage());
    }

    @Test
    void bulkStoreGivesEachObjectItsId() {
        // Each bulk store continues the sequence, so with a at N, b gets N + 1 and c gets N + 2.
        Event nums = p.getEvent(Num.class.getName());
        Num a = new Num(), b = new Num(), c = new Num();
        c.n = 3;
        nums.store(new Num[] {a});
        nums.store(new Num[] {b, c});
        assertEquals(a.id + 1, b.id);
        assertEquals(b.id + 1, c.id);
        assertEquals(3, ((Num) nums.getObject(c.id)).n);
    }

    @Test
    void failedParallelTasksAreReported() {
        // Writes a T.Num record whose n is the string "x", so the later parallel read as Num fails
        // inside a task.
        p.getEvent(Text.class.getName()).store(new Text());
        assertThrows(XEPException.class, () -> p.getEvent(Num.class.getName()).getObjects(2));
        Event keyed = p.getEvent(Keyed.class.getName());
        // The second object has a null key part, so one task fails, and the failure surfaces as an
        // XEPException from store.
        assertThrows(XEPException.class, () -> keyed.store(new Keyed[] {new Keyed("E", 1, 1), new Keyed(null, 2, 2)}, 3));
    }

    @Test
    void emptyArrayIsStoredInParallel() {
        // An empty array with three tasks must finish without throwing.
        p.getEvent(Num.class.getName()).store(new Num[0], 3);
    }

    @Test
    void updateStoresTheObject() {
        // remoteUpdate returns null; the bytes it sent are then read back from T.UpD("5").
        assertNull(Util.remoteUpdate(p.jdbcConnection, p, "T.Up", "5", 2, new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2}, Util.remoteGetObject(p.jdbcConnection, "T.UpD", "5"));
    }
}
