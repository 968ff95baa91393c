/*
 * Drives a native-backed database connection through LCBTEST. It covers sequential ids, opening by
 * id, index building read back through an MDS session, nested transactions, and two connections
 * opening one object. Each step depends on state left by earlier ones, so the order of calls
 * matters.
 */
package com.selberix.lcbjni;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.selberix.extreme.XTException;
import com.selberix.mds.MDSNodeReference;
import com.selberix.mds.MDSSession;
import com.selberix.mds.MDSSessionFactory;

class LCBJNIDatabaseConnectionTest
{
	@Test
	void createsOpensIndexesAndRollsBack() throws Exception
	{
		LCBJNIDatabaseConnection db = new LCBJNIDatabaseConnection();
		db.connect("LCBTEST", "u", "p");
		String id = db.createNew("T.Item").getId();
		// Expects id "2", so T.Item must start empty and ids must count up from 1.
		assertEquals("2", db.createNew("T.Item").getId());
		assertEquals(id, db.openId("T.Item", id).getId());
		assertEquals("T.Item", db.openId("T.Item", "2", 0, 1).getClassName());
		assertThrows(XTException.class, () -> db.openId("T.Item", "3"));
		db.buildIndices("T.Item");
		MDSSession s = MDSSessionFactory.createJNISession();
		s.connect("LCBTEST", "u", "p");
		MDSNodeReference index = s.createNodeReference("T.ItemI");
		index.addSubscript("$Item");
		assertEquals(10, index.data());
		index.addSubscript("");
		assertEquals("1", index.nextSubscript());
		assertEquals("2", index.nextSubscript());
		assertNull(index.nextSubscript());
		s.end();

		db.startTransaction();
		db.startTransaction();
		assertEquals(2, db.transactionLevel());
		db.commit();
		String gone = db.createNew("T.Item").getId();
		// Commit left level 1, so this rollback ends the outer transaction and drops the object
		// created after the commit.
		db.rollback();
		assertEquals(0, db.transactionLevel());
		assertThrows(XTException.class, () -> db.openId("T.Item", gone));
		assertThrows(XTException.class, db::commit);
		db.openId("T.Item", id, 4, 0);
		LCBJNIDatabaseConnection other = new LCBJNIDatabaseConnection();
		other.connect("LCBTEST", "u", "p");
		assertThrows(XTException.class, () -> other.openId("T.Item", id, 3, 0));
		db.disconnect();
		assertEquals(id, other.openId("T.Item", id, 3, 0).getId());
		other.disconnect();
		// Once disconnected, any call throws, even transactionLevel.
		assertThrows(XTException.class, db::transactionLevel);
	}
}
