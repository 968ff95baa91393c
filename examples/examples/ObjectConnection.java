/*
 * Walks one connection through the object database calls in order, then disconnects. It creates a
 * Sample.Person and reopens it by the id it got, opens an id with no object, and builds indices.
 * It nests two transactions, then rolls back a freshly created object and prints each step.
 */
package examples;

import com.selberix.extreme.XTDynamicObject;
import com.selberix.extreme.XTException;
import com.selberix.lcbjni.LCBJNIDatabaseConnection;

/** The object database connection through the lcbjni library. */
public class ObjectConnection
{
	public static void main(String[] args) throws Exception
	{
		LCBJNIDatabaseConnection db = new LCBJNIDatabaseConnection();
		db.connect("USER", "_SYSTEM", "SYS");
		XTDynamicObject created = db.createNew("Sample.Person");
		System.out.println("created " + created.getClassName() + " id " + created.getId());
		XTDynamicObject opened = db.openId("Sample.Person", created.getId());
		System.out.println("opened " + opened.getClassName() + " id " + opened.getId());
		try {
			// An id with no object is met with XTException, which is caught so the run goes on.
			db.openId("Sample.Person", "999");
		}
		catch (XTException ex) {
			System.out.println("unknown id: " + ex.getMessage());
		}
		db.buildIndices("Sample.Person");
		System.out.println("indices built");
		db.startTransaction();
		db.startTransaction();
		System.out.println("level after two starts " + db.transactionLevel());
		db.commit();
		System.out.println("level after commit " + db.transactionLevel());
		String id = db.createNew("Sample.Person").getId();
		// The object created just above belongs to the transaction still open after one commit, so
		// the open below it is guarded by a catch.
		db.rollback();
		System.out.println("level after rollback " + db.transactionLevel());
		try {
			db.openId("Sample.Person", id);
		}
		catch (XTException ex) {
			System.out.println("rolled back object " + id + ": " + ex.getMessage());
		}
		db.disconnect();
	}
}
