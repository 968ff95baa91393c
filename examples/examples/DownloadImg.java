package examples;

import br.com.dalbelor.CswDownloadImg;
import br.com.prisara.database.ConnectionCacheFactory;
import br.com.prisara.integration.DatabaseAliases;
import br.com.prisara.integration.DatabaseHandler;
import br.com.prisara.integration.InterfaceHeaders;
import br.com.prisara.util.WIMap;

/**
 * The page framework's part of the image download: alias "principal" over a
 * ConnectionCacheFactory, the page's variables, then the connector.
 * Arguments: alias (//host:port/NAMESPACE), query, file, folder.
 */
public class DownloadImg
{
	public static void main(String[] args) throws Exception
	{
		ConnectionCacheFactory db = new ConnectionCacheFactory("CACHEFACTORY", args[0], "_SYSTEM", "SYS");
		if (db.connect() != 1)
		{
			System.out.println("No connection to " + args[0]);
			return;
		}
		DatabaseAliases aliases = new DatabaseAliases();
		aliases.put("principal", new DatabaseHandler(db));
		WIMap wiMap = new WIMap();
		wiMap.put("tmp.select", args[1]);
		wiMap.put("tmp.caminhoarq", args[2]);
		wiMap.put("tmp.diretorioIMG", args[3]);
		new CswDownloadImg().execute(wiMap, aliases, new InterfaceHeaders());
		db.close();
	}
}
