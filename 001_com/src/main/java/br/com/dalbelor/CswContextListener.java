/*
 * Clears the database's lock, session-count and login tables when the web application context
 * starts and again when it stops. Both callbacks end in contextDestroyed. It opens a connection
 * through getStatement, runs three statements with no WHERE clause on one Statement, then closes
 * the connection. getStatement reads the connection settings from CSWDalbelor.conf in the
 * DALBELOR_HOME directory and stores the connection in the dbconnection field, which is how
 * contextDestroyed reaches it afterwards. SQL and other errors are printed, not rethrown.
 */
package br.com.dalbelor;

import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;

import java.io.FileInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class CswContextListener implements ServletContextListener
{
	Database dbconnection = null;
	String target;
	String username;
	String password;
	String sql;
	String dataBaseWi;
	ResultSet rs = null;

	FileInputStream fis;
	/**
	 * The path is fixed once, when the listener is constructed; if DALBELOR_HOME is unset, getenv
	 * returns null and the path begins with "null".
	 */
	String caminho = System.getenv("DALBELOR_HOME") + System.getProperty("file.separator") + "CSWDalbelor.conf";

	public void contextInitialized(ServletContextEvent event)
	{
		ServletContext sc = event.getServletContext();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		sc.setAttribute("classloader", cl);

		// Startup runs the same cleanup, so the application starts with empty lock and login
		// tables and every numSecAtual at zero.
		contextDestroyed(event);
	}

	public void contextDestroyed(ServletContextEvent event)		
	{
		try
		{
			Statement s = getStatement();

			System.out.println("Eliminando os locks");
			sql = "Delete from Utils.LockTable";
			s.executeUpdate(sql);

			System.out.println("Zerando as seções do usuários");
			sql = "Update Menu.Usuario set numSecAtual=0";
			s.executeUpdate(sql);

			System.out.println("Deslogando os usuários");
			sql = "Delete from Menu.UsuarioLog";
			s.executeUpdate(sql);

			s.close();

			dbconnection.close();
		}
		catch (SQLException ex)
		{
			// Walks the whole SQLException chain so that each chained driver error is printed, not
			// only the first.
			for (SQLException x = ex; x != null; x = x.getNextException())
			{
				System.out.println("Erro de SQL. [Mensagem: <" + x.getMessage() + "> Código errado: <" + x.getErrorCode() + "> Status SQL: <" + x.getSQLState() + ">]");
				x.printStackTrace();
			}
		}
		catch (Exception ex)
		{
			System.out.println("Erro: " + ex.getClass().getName() + ": " + ex.getMessage());
			ex.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The empty catch absorbs a failure of this second close, including the
			// NullPointerException raised when getStatement failed before any connection was
			// assigned.
			try
			{
				dbconnection.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public Statement getStatement() throws Throwable
	{
		System.out.println("Caminho do arquivo:" + caminho);
		Properties mProperties = new Properties();
		try
		{
			fis = new FileInputStream(caminho);
			mProperties.load(fis);
			fis.close();
		}
		catch (Exception e)
		{
			// A failure to open, read or parse the file gives the same "not found" message, and
			// the original cause is dropped.
			throw new Exception("Arquivo '" + caminho + "' Não Encontrado!");
		}

		if (!mProperties.containsKey("DBURL"))
		{
			throw new Exception("Arquivo de Propriedades Inválido! Falta a Chave 'DBURL'");
		}

		dataBaseWi = (String) mProperties.get("DBNameSpace");
		// DBWINameSpace, when present, overrides DBNameSpace.
		if (mProperties.get("DBWINameSpace") != null)
		{
			dataBaseWi = (String) mProperties.get("DBWINameSpace");
		}

		// For example, DBURL "u", DBPorta "p" and namespace "n" give "u:p/n". A missing DBPorta is
		// appended as the text "null".
		target = (String) mProperties.get("DBURL") + ":" + mProperties.get("DBPorta") + "/" + dataBaseWi;
		username = (String) mProperties.get("DBUsuario");
		password = (String) mProperties.get("DBSenha");
		dbconnection = CacheDatabase.getDatabase(target, username, password);
		return dbconnection.createStatement();
	}
}
