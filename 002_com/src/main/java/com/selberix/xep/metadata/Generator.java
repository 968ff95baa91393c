/*
 * Passes each class name to the internal metadata generator over one JDBC connection and one
 * database object. generateJar takes the names from an ImportClassLoader built on a path, and
 * generate registers the driver and opens both resources.
 */
package com.selberix.xep.metadata;

import com.selberix.gateway.ImportClassLoader;
import com.selberix.jdbc.CacheConnection;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;

import java.sql.DriverManager;

public class Generator {

	
    public static void generateJar(String pathname, String jdbc_url, String username, String password) throws Exception {
    
		ImportClassLoader icl = ImportClassLoader.newInstance(pathname);
		
		String[] classnames = icl.getAllClassNames();
   
		generate(classnames, jdbc_url, username, password);
   }

	public static void generate(String[] classnames, String jdbc_url, String username, String password) throws Exception {

		Class.forName("com.selberix.jdbc.CacheDriver");
		CacheConnection connection = (CacheConnection) DriverManager.getConnection(jdbc_url, username, password);
		Database database = CacheDatabase.getDatabase(connection);
		
		// The finally block closes the database, then the connection, even when one class throws,
		// and any remaining names are then skipped.
		try {
			for (int i = 0; i < classnames.length; i++)
				com.selberix.xep.internal.metadata.Generator.generate(classnames[i], database, connection);
		} finally {
			database.close();
			connection.close();
		}
	}

												 
}
