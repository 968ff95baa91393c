/*
 * When an HTTP session ends, removes that session's locks and login rows and decrements the owning
 * user's session counter. sessionDestroyed reads the properties file through getArquivo. It then
 * calls getStatement, which reads the file again and stores the connection in dbconnection. Next
 * it looks up the user with an open login for the session id, and only if one is found runs the
 * three cleanup statements. Because sessionDestroyed is synchronized, concurrent session ends on
 * this listener do not interleave their use of the shared fields sql, sessao, idUsuario and
 * dbconnection. sessionCreated does nothing.
 */
package br.com.dalbelor;

import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;

import java.io.FileInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class CswSessionListener implements HttpSessionListener
{
	Database dbconnection = null;
	String target;
	String username;
	String password;
	String sql;
	String dataBaseWi;
	ResultSet rs = null;

	FileInputStream fis;
	Properties mProperties;

	String caminho = System.getenv("DALBELOR_HOME") + System.getProperty("file.separator") + "CSWDalbelor.conf";

	String sessao;
	/**
	 * Defaults to "csw". Once ProjetoWI replaces it, the new value persists in this field for
	 * later sessions, and in the shown code it is only printed.
	 */
	String projeto = "csw";
	String idUsuario;

	public void sessionCreated(HttpSessionEvent event)
	{

	}

	public synchronized void sessionDestroyed(HttpSessionEvent event)
	{
		try
		{
			// If the file cannot be read, the method returns before any connection is opened, so
			// the finally block never runs.
			mProperties = getArquivo(caminho);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			return;
		}
		try
		{
			if (mProperties.containsKey("ProjetoWI"))
			{
				projeto = (String) mProperties.get("ProjetoWI");
			}
			sessao = event.getSession().getId();
			Statement s = getStatement();

			System.out.println("TARGET: " + target);
			System.out.println("USERNAME: " + username + "   PROJETO: " + projeto);

			System.out.println("SESSAO: " + sessao);

			System.out.println("Pegando o id do usuario para a sessao - " + sessao);
			// Only open logins count (dataHoraSaida null), and only the first matching row is
			// used.
			sql = "select idUsuario from Menu.UsuarioLog where sessao='" + sessao + "' and dataHoraSaida is null";
			ResultSet resultSet = s.executeQuery(sql);
			idUsuario = "";
			if (resultSet.next())
			{
				idUsuario = resultSet.getString("idUsuario");
			}
			// With no open login, the method closes and returns early, and the finally block then
			// closes the connection a second time.
			if (idUsuario.equals(""))
			{
				System.out.println("Sem dados para a sessao - " + sessao);
				s.close();
				dbconnection.close();
				return;
			}
			System.out.println("Eliminando os locks para esta sessao - " + sessao);
			sql = "Delete from Utils.LockTable where sessao='" + sessao + "'";
			s.executeUpdate(sql);

			System.out.println("Diminuindo a seção do usuário - " + idUsuario);
			// The numSecAtual>0 guard keeps the counter from going negative: 2 becomes 1, while 0
			// stays 0. This statement must run before the log delete, because its subquery needs
			// the open login row to still exist.
			sql = "Update Menu.Usuario set numSecAtual=(numSecAtual-1) where id='" + idUsuario + "' and numSecAtual>0" +
				  " and id in (select idUsuario from Menu.UsuarioLog where sessao ='" + sessao + "' and dataHoraSaida is null)";
			s.executeUpdate(sql);

			System.out.println("Eliminando o log do usuário - " + idUsuario + " - sessão - " + sessao);
			// Deletes every row for this session and user, closed logins included, since there is
			// no dataHoraSaida condition.
			sql = "Delete from Menu.UsuarioLog where sessao='" + sessao + "' and idUsuario='" + idUsuario + "'";
			s.executeUpdate(sql);

			s.close();

			dbconnection.close();
		}
		catch (SQLException ex)
		{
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
		// Reads the file again and replaces the mProperties that sessionDestroyed loaded.
		mProperties = getArquivo(caminho);
		if (!mProperties.containsKey("DBURL"))
		{
			throw new Exception("Arquivo de Propriedades Inválido! Falta a Chave 'DBURL'");
		}
		dataBaseWi = (String) mProperties.get("DBNameSpace");
		if (mProperties.get("DBWINameSpace") != null)
		{
			dataBaseWi = (String) mProperties.get("DBWINameSpace");
		}
		target = (String) mProperties.get("DBURL") + ":" + mProperties.get("DBPorta") + "/" + dataBaseWi;
		username = (String) mProperties.get("DBUsuario");
		password = (String) mProperties.get("DBSenha");
		dbconnection = CacheDatabase.getDatabase(target, username, password);
		return dbconnection.createStatement();
	}

	/**
	 * Any failure to open, read or parse the file is reported as "not found", and the original
	 * cause is dropped.
	 */
	public Properties getArquivo(String caminho) throws Exception
	{
		Properties ret = new Properties();
		try
		{
			fis = new FileInputStream(caminho);
			ret.load(fis);
			fis.close();
			return ret;
		}
		catch (Exception e)
		{
			throw new Exception("Arquivo '" + caminho + "' Não Encontrado!");
		}
	}
}
