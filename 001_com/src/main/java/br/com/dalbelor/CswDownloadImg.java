/*
 * Runs a query taken from wiMap on the "principal" database alias and writes the first column of
 * the first result row, as binary data, to a file. The query, the target file and its directory
 * come from wiMap keys under "tmp.". Any failure is printed and rethrown as a UserException.
 */
package br.com.dalbelor;

import br.com.prisara.database.impl.ResultSetSql;
import br.com.prisara.exception.UserException;
import br.com.prisara.integration.AbstractConnector;
import br.com.prisara.integration.DatabaseAliases;
import br.com.prisara.integration.DatabaseHandler;
import br.com.prisara.integration.InterfaceHeaders;
import br.com.prisara.util.WIMap;

import java.io.File;
import java.io.FileOutputStream;

public class CswDownloadImg extends AbstractConnector
{
	public void execute(WIMap wiMap, DatabaseAliases databases, InterfaceHeaders headers) throws UserException
	{
		DatabaseHandler dbgen = databases.get("principal");
		String query = wiMap.get("tmp.select");
		String camarq = wiMap.get("tmp.caminhoarq");
		String diretorio = wiMap.get("tmp.diretorioIMG");

		try
		{
			ResultSetSql rs = (ResultSetSql) dbgen.execute(query, wiMap);
			File dir = new File(diretorio);
			// mkdir creates only the last directory level. A failure is only printed, and opening
			// the file then fails if its parent is still missing.
			if (!dir.exists())
			{
				if (dir.mkdir())
					System.out.println("Diretorio criado com sucesso! " + diretorio);
				else
					System.out.println("Erro ao criar diretorio! " + diretorio);
			}
			// next() returns an int, where a positive value means a row. With no row, nothing is
			// written and any existing file is left untouched.
			if (rs.next() > 0)
			{
				FileOutputStream fout = new FileOutputStream(camarq);
				rs.columnBin(fout, 1);
				fout.close();
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
			throw new UserException(err.toString());
		}
	}
}
