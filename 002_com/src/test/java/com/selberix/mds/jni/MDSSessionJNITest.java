/*
 * Checks the JNI MDS session against MDSTEST: subscript ordering and walking, typed values and
 * defaults, list values, locks held across two sessions, nested transactions, JDBC access and
 * prepared queries. Each test gets a freshly connected session from start and ends it in end. The
 * node helper hands back a cleared reference, so tests do not see each other's data.
 */
package com.selberix.mds.jni;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selberix.mds.MDSException;
import com.selberix.mds.MDSIterator;
import com.selberix.mds.MDSLockException;
import com.selberix.mds.MDSNodeReference;
import com.selberix.mds.MDSSession;
import com.selberix.mds.MDSSessionException;
import com.selberix.mds.MDSSessionFactory;
import com.selberix.mds.MDSUndefinedException;
import com.selberix.mds.internal.MDSNodeReferenceInternal;
import com.selberix.mds.internal.MDSQuery;

class MDSSessionJNITest
{
	MDSSession session;

	@BeforeEach
	void start() throws Exception
	{
		session = MDSSessionFactory.createJNISession();
		session.connect("MDSTEST", "u", "p");
	}

	@AfterEach
	void end() throws Exception
	{
		session.end();
	}

	/**
	 * Kills the global while the reference has no subscripts, then appends each argument as the
	 * next subscript by its string form.
	 */
	MDSNodeReference node(String name, Object... subs) throws Exception
	{
		MDSNodeReference n = session.createNodeReference(name);
		n.kill();
		for (Object s : subs)
			n.setSubscript(n.subscriptCount() + 1, s.toString());
		return n;
	}

	@Test
	void storesWalksListsLocksAndQueries() throws Exception
	{
		MDSNodeReference n = node("Job");
		// Stores Job(s,1)="v"_s for four keys, resetting the count each time so every key starts
		// again at level one.
		for (String s : new String[] {"b", "10", "9", "a"}) {
			n.setSubscriptCount(0);
			n.addSubscript(s);
			n.addSubscript(1);
			n.set("v" + s);
		}
		n.setSubscriptCount(1);
		n.setSubscript(1, "");
		List<String> order = new ArrayList<>();
		for (String s = n.nextSubscript(); s != null; s = n.nextSubscript())
			order.add(s);
		// Numeric subscripts come first in numeric order (9 before 10), then strings.
		assertEquals(List.of("9", "10", "a", "b"), order);
		// After the walk returns null, previousSubscript yields the last key "b"; data() of 10
		// means Job("b") has a sub node but no value.
		assertEquals("b", n.previousSubscript());
		assertEquals(10, n.data());
		n.setSubscriptCount(0);
		MDSIterator it = n.iterator();
		assertEquals("9", it.next().getSubscript());
		// Iterating does not change the reference's own subscript count.
		assertEquals(0, n.subscriptCount());
		n.setSubscript(1, "10");
		// Kills only Job(10), leaving Job(9,1) for the reads below.
		n.kill();
		n.setSubscript(1, "9");
		n.addSubscript(1);
		assertEquals("v9", n.get().getString());
		// The node held "v9", yet increment(3) returns 3, so that string counts as 0 here.
		assertEquals(3, n.increment(3));
		assertEquals(4, n.increment());
		n.setAsList(new String[] {"x", "", "z"});
		assertEquals("x;;z", n.getDelimitedStringFromList(';'));
		MDSNodeReferenceInternal e = (MDSNodeReferenceInternal) node("Ev", "t");
		// The second list lands in sub node 2, as the read after addSubscript(2) shows.
		assertEquals(2, e.setNextSubNodeAsList("1,2", ',') + e.setNextSubNodeAsList(new String[] {"3"}));
		e.addSubscript(2);
		assertArrayEquals(new String[] {"3"}, e.getArrayFromList());
		n.acquireLock(false, false);
		n.releaseLock(false, false);
		ResultSet rs = session.getJDBCConnection().createStatement().executeQuery("select 6*7");
		assertTrue(rs.next());
		assertEquals(42, rs.getInt(1));
		MDSQuery q = e.createQuery();
		// next(1) binds the parameter, giving the rows with x > 1: first 2, then 3 through
		// next(null), then null.
		q.prepare("select x from system_range(1, 3) where x > ?");
		assertArrayEquals(new Object[] {2L}, (Object[]) q.next(1));
		assertArrayEquals(new Object[] {3L}, (Object[]) q.next(null));
		assertNull(q.next(null));
		q.cleanup();
	}

	@Test
	void startedAgainGetsAnOpenJDBCConnection() throws Exception
	{
		// Opens the JDBC connection before end, so the check shows that reconnecting does not hand
		// back the connection that end closed.
		session.getJDBCConnection();
		session.end();
		session.connect("MDSTEST", "u", "p");
		assertFalse(session.getJDBCConnection().isClosed());
	}

	static class Item
	{
		String name = "pen";
		int qty = 3;
	}

	@Test
	void storesObjectsAsLists() throws Exception
	{
		MDSNodeReferenceInternal e = (MDSNodeReferenceInternal) node("Items");
		// The Item becomes one list of its fields (name, qty) in sub node 1, and "x" goes to sub
		// node 2.
		assertEquals(1, e.setNextSubNodeAsList(new Object[] {new Item(), "x"}));
		e.addSubscript(1);
		assertEquals("pen,3", e.getDelimitedStringFromList(','));
		e.setSubscript(1, 2);
		assertEquals("x", e.getDelimitedStringFromList(','));
	}

	@Test
	void rangeChecksUndefinedAndDefaults() throws Exception
	{
		MDSNodeReference n = node("Range", "a", 2);
		// With two subscripts set, position 3 appends one, but 4 would leave a gap and throws.
		assertThrows(MDSException.class, () -> n.setSubscript(4, 1));
		n.setSubscript(3, 1.5);
		assertEquals(3, n.subscriptCount());
		assertEquals(1.5, n.getDoubleSubscript(3));
		assertEquals(2, n.getIntSubscript(2));
		assertEquals(3, n.subscriptType(3));
		assertThrows(MDSException.class, () -> n.getStringSubscript(4));
		assertThrows(MDSException.class, () -> n.setSubscriptCount(4));
		// Position 0 is rejected because subscripts count from 1.
		assertThrows(MDSException.class, () -> n.setSubscript(0, "x"));
		n.setSubscriptCount(1);
		assertEquals(1, n.subscriptCount());
		assertEquals("a", n.getStringSubscript(1));
		// Range("a") has no value, so the plain getters throw, while the overloads that take a
		// default return it.
		assertThrows(MDSUndefinedException.class, n::getString);
		assertThrows(MDSUndefinedException.class, n::getArrayFromList);
		assertEquals(7, n.getInt(7));
		assertEquals("d", n.getString("d"));
		assertEquals(0.5, n.getDouble(0.5));
		// 0 means there is neither a value nor a sub node under Range("a") yet.
		assertEquals(0, n.data());
		n.addSubscript("b");
		n.set(1);
		n.setSubscriptCount(1);
		assertEquals(10, n.data());
		n.set("v");
		assertEquals(11, n.data());
		// killNode removes only Range("a")'s own value and keeps Range("a","b"), so data() falls
		// from 11 back to 10.
		n.killNode();
		assertEquals(10, n.data());
	}

	@Test
	void locksTimeOutAndRollbackUndoes() throws Exception
	{
		MDSNodeReference n = node("Locked", 1);
		// The main session locks Locked(1). A second session on another thread then asks for
		// Locked(1,"x") with a final argument of 0, and the assert requires an MDSLockException.
		n.acquireLock(false, true);
		Object other = CompletableFuture.supplyAsync(() -> {
			MDSSession s = MDSSessionFactory.createJNISession();
			try {
				s.connect("MDSTEST", "u", "p");
				MDSNodeReference sub = s.createNodeReference("Locked");
				sub.addSubscript(1);
				sub.addSubscript("x");
				try {
					sub.acquireLock(true, true, 0);
					return "locked";
				}
				catch (MDSLockException ex) {
					return ex;
				}
				finally {
					// The second session is ended whatever the attempt does. Any other failure
					// becomes the future's value, so assertInstanceOf reports it.
					s.end();
				}
			}
			catch (Exception ex) {
				return ex;
			}
		}).get();
		assertInstanceOf(MDSLockException.class, other);
		session.releaseAllLocks();

		MDSNodeReference t = node("Tx", 1);
		t.set("keep");
		session.startTransaction();
		t.set("first");
		session.startTransaction();
		t.kill();
		t.setSubscript(1, 2);
		t.set("new");
		assertEquals(2, session.transactionLevel());
		// rollback(1) undoes only the inner level, so Tx(2) vanishes and the kill of Tx(1) is
		// undone, leaving "first".
		session.rollback(1);
		assertEquals(1, session.transactionLevel());
		assertEquals(0, t.data());
		t.setSubscript(1, 1);
		assertEquals("first", t.getString());
		// Plain rollback undoes every remaining level, back to "keep"; commit at level 0 then
		// throws.
		session.rollback();
		assertEquals(0, session.transactionLevel());
		assertEquals("keep", t.getString());
		assertThrows(MDSSessionException.class, session::commit);
	}
}
