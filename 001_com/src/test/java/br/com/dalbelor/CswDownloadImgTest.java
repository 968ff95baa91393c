/*
 * Checks that the image download step writes the first row of a blob query to the file named in
 * the request map, and writes no file when the query returns no row. The table is built through
 * plain JDBC and then read through a ConnectionCacheFactory registered under the alias principal.
 */
package br.com.dalbelor;

import static org.junit.jupiter.api.Assertions.*;

import br.com.prisara.database.ConnectionCacheFactory;
import br.com.prisara.integration.DatabaseAliases;
import br.com.prisara.integration.DatabaseHandler;
import br.com.prisara.integration.InterfaceHeaders;
import br.com.prisara.util.WIMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CswDownloadImgTest
{
	@Test
	void writesFirstRowsImage(@TempDir Path tmp) throws Exception
	{
		Class.forName("com.selberix.jdbc.CacheDriver");
		try (Connection c = DriverManager.getConnection("jdbc:Cache://127.0.0.1:1972/IMGTEST"); Statement s = c.createStatement())
		{
			s.execute("create table Foto(id int, img blob)");
			s.execute("insert into Foto values (1, X'89504E47'), (2, X'FF')");
		}
		ConnectionCacheFactory db = new ConnectionCacheFactory("CACHEFACTORY", "//127.0.0.1:1972/IMGTEST", "", "");
		assertEquals(1, db.connect());
		DatabaseAliases aliases = new DatabaseAliases();
		aliases.put("principal", new DatabaseHandler(db));
		// The img directory is never created here, so finding the file later shows that the step
		// creates it.
		File dir = tmp.resolve("img").toFile();
		WIMap wiMap = new WIMap();
		// The &sql prefix runs the text as relational SQL, and ordering by id makes id 1 the first
		// row.
		wiMap.put("tmp.select", "&sql select img from Foto order by id");
		wiMap.put("tmp.caminhoarq", new File(dir, "1.png").getPath());
		wiMap.put("tmp.diretorioIMG", dir.getPath());
		new CswDownloadImg().execute(wiMap, aliases, new InterfaceHeaders());
		// A second run over the same map and the existing file must leave the same four bytes.
		new CswDownloadImg().execute(wiMap, aliases, new InterfaceHeaders());
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Files.readAllBytes(dir.toPath().resolve("1.png")));

		// No row has id 3, so the query is empty and 3.png must not appear.
		wiMap.put("tmp.select", "&sql select img from Foto where id = 3");
		wiMap.put("tmp.caminhoarq", new File(dir, "3.png").getPath());
		new CswDownloadImg().execute(wiMap, aliases, new InterfaceHeaders());
		assertFalse(new File(dir, "3.png").exists());
		db.close();
	}
}
