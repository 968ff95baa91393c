/*
 * Uses an MDS JNI session on USER to work with globals. It fills ^City, walks its subscripts
 * forward and backward, kills one node and iterates the rest. It also increments a counter, stores
 * and reads a list, takes and releases a lock, and nests transactions. Last, it runs a SQL query
 * through a node reference's query object and ends the session.
 */
package examples;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import com.selberix.mds.MDSIterator;
import com.selberix.mds.MDSNodeReference;
import com.selberix.mds.MDSSession;
import com.selberix.mds.MDSSessionFactory;
import com.selberix.mds.MDSSubscriptAndValue;
import com.selberix.mds.internal.MDSNodeReferenceInternal;
import com.selberix.mds.internal.MDSQuery;

/** Global storage through the mdsjni library. */
public class GlobalStorage
{
	public static void main(String[] args) throws Exception
	{
		MDSSession session = MDSSessionFactory.createJNISession();
		session.connect("USER", "_SYSTEM", "SYS");
		MDSNodeReference city = session.createNodeReference("City");
		// Killing first keeps the output the same on every run.
		city.kill();
		String[][] rows = {{"10", "Recife"}, {"2", "Natal"}, {"Z1", "Olinda"}, {"1.5", "Caruaru"}};
		for (String[] row : rows) {
			// Resetting the count to 0 makes each row write a one-level node ^City(key).
			city.setSubscriptCount(0);
			city.addSubscript(row[0]);
			city.set(row[1]);
		}
		// An empty last subscript makes nextSubscript start from the first key; after that loop,
		// previousSubscript walks back from the end.
		city.setSubscript(1, "");
		for (String s = city.nextSubscript(); s != null; s = city.nextSubscript())
			System.out.println("next ^City(" + s + ") = " + city.getString());
		for (String s = city.previousSubscript(); s != null; s = city.previousSubscript())
			System.out.println("previous ^City(" + s + ")");
		// Removes ^City(2); the count is then reset so the iterator walks the top level.
		city.setSubscript(1, 2);
		city.kill();
		city.setSubscriptCount(0);
		for (MDSIterator it = city.iterator(); it.hasNext(); ) {
			MDSSubscriptAndValue sv = it.next();
			System.out.println("iterator " + sv.getSubscript() + " = " + sv.getValue().getString());
		}
		MDSNodeReference counter = session.createNodeReference("Counter");
		counter.kill();
		// The counter was killed, so it goes to 1 and then increment(5) gives 6.
		counter.increment();
		System.out.println("counter " + counter.increment(5));
		city.setSubscript(1, "list");
		city.setAsList("a,b,c", ',');
		System.out.println("list " + Arrays.toString(city.getArrayFromList()) + " " + city.getDelimitedStringFromList('|'));
		city.acquireLock(false, false, 1);
		System.out.println("locked ^City(\"list\")");
		city.releaseLock(false, true);
		// Two nested levels: commit ends only the inner one, and rollback then ends the outer one,
		// which holds set(100).
		session.startTransaction();
		counter.set(100);
		session.startTransaction();
		System.out.println("transaction level " + session.transactionLevel());
		session.commit();
		session.rollback();
		System.out.println("after rollback: level " + session.transactionLevel() + ", counter " + counter.getInt());
		session.startTransaction();
		counter.set(7);
		session.commit();
		// The argument to getString is what comes back for a node that has no value.
		System.out.println("after commit: counter " + counter.getInt() + ", undefined default " + session.createNodeReference("None").getString("none"));
		Connection c = session.getJDBCConnection();
		c.createStatement().execute("create table if not exists Sample(id int, name varchar(20))");
		c.createStatement().execute("insert into Sample values (1, 'one'), (2, 'two')");
		// createQuery is only reachable through the internal node reference type.
		MDSQuery q = ((MDSNodeReferenceInternal) city).createQuery();
		q.prepare("select id, name from Sample where id >= ? order by id");
		// next(1) binds 1 to the parameter and returns the first row, next(null) goes on with the
		// same binding, and null means no rows are left.
		for (Object row = q.next(1); row != null; row = q.next(null))
			System.out.println("query row " + Arrays.toString((Object[]) row));
		q.cleanup();
		session.end();
	}
}
