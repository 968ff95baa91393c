package examples;

import br.com.prisara.database.ConnectionCacheFactory;
import br.com.prisara.database.ResultSet;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The page framework's part of its connection: a ConnectionCacheFactory for an alias,
 * connected, then the steps given, each printing what came back and the error message where there
 * is one. Arguments: alias (//host:port/NAMESPACE), then steps separated by "--":
 * - query CODE COLUMNS [PARAM...]: execute "&sql ...", "&sql query Pkg.Class.Query(...)" or
 *   "Pkg.Class.Method(...)"; prints the COLUMNS (headers or numbers, comma-separated, as a page
 *   names them) of each row;
 * - update CODE [PARAM...]: executeUpdate of "&sql ..." or of a class method;
 * - stream CODE FILE: executeUpdate of the file's bytes;
 * - meta TABLE: listMetas, listMeta of each, listMetaStruct(TABLE), getDataTypes, then a clone
 *   closed through its parent.
 */
public class ConnectionExample
{
	public static void main(String[] args) throws Exception
	{
		ConnectionCacheFactory db = new ConnectionCacheFactory("CACHEFACTORY", args[0], "_SYSTEM", "SYS");
		if (db.connect() != 1)
		{
			System.out.println("No connection to " + args[0]);
			return;
		}
		for (int from = 1, to = 1; from < args.length; from = ++to)
		{
			while (to < args.length && !args[to].equals("--"))
				to++;
			String[] a = Arrays.copyOfRange(args, from, to);
			System.out.println(String.join(" ", a));
			if (a[0].equals("query"))
			{
				ResultSet rs = db.execute(a[1], Arrays.copyOfRange(a, 3, a.length));
				if (rs == null)
					System.out.println("execute: null");
				else
					print(rs, a[2].split(","));
			}
			else if (a[0].equals("update"))
			{
				System.out.println("executeUpdate: " + db.executeUpdate(a[1], Arrays.copyOfRange(a, 2, a.length)));
			}
			else if (a[0].equals("stream"))
			{
				try (InputStream in = new FileInputStream(a[2]))
				{
					System.out.println("executeUpdate: " + db.executeUpdate(in, a[1]));
				}
			}
			else if (a[0].equals("meta"))
			{
				for (String meta : db.listMetas())
				{
					System.out.println("listMeta(" + meta + "):");
					print(db.listMeta(meta), new String[] {meta});
				}
				System.out.println("listMetaStruct(" + a[1] + "):");
				print(db.listMetaStruct(a[1]), new String[] {"NAME", "TYPE"});
				System.out.println("getDataTypes: " + db.getDataTypes());
				// the framework's copy of the alias's connection; closing it closes its parent
				ConnectionCacheFactory clone = (ConnectionCacheFactory) db.cloneMe();
				clone.setParent(db);
				System.out.println("cloneMe: " + clone.getAlias() + ", connect: " + clone.connect());
				clone.close();
				System.out.println("clone closed: parent connected " + db.isConnected() + ", clone connected " + clone.isConnected());
				// without a parent the clone releases its own database
				clone.setParent(null);
				clone.close();
			}
			if (!db.getErrorMessage().isEmpty())
				System.out.println("error: " + db.getErrorMessage());
		}
		db.close();
	}

	static void print(ResultSet rs, String[] columns)
	{
		System.out.println("   " + String.join(" | ", columns));
		for (int row = rs.next(); row > 0; row = rs.next())
		{
			String[] values = new String[columns.length];
			for (int i = 0; i < columns.length; i++)
				values[i] = rs.columnValue(columns[i]);
			System.out.println(row + ": " + String.join(" | ", values));
		}
	}
}
