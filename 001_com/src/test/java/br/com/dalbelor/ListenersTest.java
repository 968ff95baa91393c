/*
 * Runs the servlet context and session listeners against a namespace seeded with users, session
 * logs and locks, and captures their console output. Each test points the listener's caminho field
 * at the config file written in setUp. The servlet objects are dynamic proxies that only answer
 * getId. Startup must clear every lock, log row and session count. Ending a session must remove
 * only that session's rows and lower its user's count by one, and the count must not fall below
 * zero, even when many sessions end at once.
 */
package br.com.dalbelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListenersTest
{
	@TempDir
	Path home;
	Connection db;
	Statement st;

	@BeforeEach
	void setUp() throws Exception
	{
		Class.forName("com.selberix.jdbc.CacheDriver");
		db = DriverManager.getConnection("jdbc:Cache://localhost:1972/LISTENERS", "_SYSTEM", "SYS");
		st = db.createStatement();
		st.execute("RUNSCRIPT FROM '" + Path.of("001_com/schema.sql").toAbsolutePath() + "'");
		st.execute("delete from Utils.LockTable; delete from Menu.Usuario; delete from Menu.UsuarioLog");
		st.execute("insert into Menu.Usuario values ('u1', 2), ('u2', 0), ('u3', 1)");
		st.execute("insert into Menu.UsuarioLog values ('u1', 's1', null), ('u2', 's2', null), ('u3', 's3', null)");
		st.execute("insert into Utils.LockTable values ('s1'), ('s1'), ('s2'), ('s3')");
		// Only DBWINameSpace names the seeded namespace, while DBNameSpace names another, so the
		// cleared rows show which namespace the listeners use for these tables.
		Files.writeString(home.resolve("CSWDalbelor.conf"), "DBURL=jdbc:Cache://localhost\nDBPorta=1972\nDBNameSpace=OTHER\nDBWINameSpace=LISTENERS\n");
	}

	int count(String sql) throws Exception
	{
		ResultSet rs = st.executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	String run(Runnable job)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try
		{
			job.run();
		}
		finally
		{
			System.setOut(out);
		}
		return bytes.toString();
	}

	static <T> T proxy(Class<T> type, Object answer)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> m.getName().equals("getId") ? answer : null));
	}

	@Test
	void startClearsLocksSessionsAndLogs() throws Exception
	{
		CswContextListener listener = new CswContextListener();
		listener.caminho = home.resolve("CSWDalbelor.conf").toString();
		String out = run(() -> listener.contextInitialized(new ServletContextEvent(proxy(ServletContext.class, null))));
		assertTrue(out.contains("Eliminando os locks") && out.contains("Deslogando os usuários"), out);
		assertEquals(0, count("select count(*) from Utils.LockTable"));
		assertEquals(0, count("select count(*) from Menu.UsuarioLog"));
		assertEquals(0, count("select sum(numSecAtual) from Menu.Usuario"));

		// A missing config file is reported on standard output with its path, and
		// contextInitialized still returns normally.
		listener.caminho = home.resolve("missing.conf").toString();
		out = run(() -> listener.contextInitialized(new ServletContextEvent(proxy(ServletContext.class, null))));
		assertTrue(out.contains("Arquivo '" + listener.caminho + "' Não Encontrado!"), out);
	}

	@Test
	void sessionEndReleasesOnlyItsOwnRows() throws Exception
	{
		CswSessionListener listener = new CswSessionListener();
		listener.caminho = home.resolve("CSWDalbelor.conf").toString();
		run(() -> listener.sessionDestroyed(new HttpSessionEvent(proxy(HttpSession.class, "s1"))));
		assertEquals(0, count("select count(*) from Utils.LockTable where sessao='s1'"));
		assertEquals(0, count("select count(*) from Menu.UsuarioLog where sessao='s1'"));
		// u1 started at 2 and ends at 1, so the count drops by one per ended session even though
		// s1 held two lock rows.
		assertEquals(1, count("select numSecAtual from Menu.Usuario where id='u1'"));
		assertEquals(2, count("select count(*) from Utils.LockTable"));

		run(() -> listener.sessionDestroyed(new HttpSessionEvent(proxy(HttpSession.class, "s2"))));
		// u2 was already 0 and stays 0.
		assertEquals(0, count("select numSecAtual from Menu.Usuario where id='u2'"));

		String out = run(() -> listener.sessionDestroyed(new HttpSessionEvent(proxy(HttpSession.class, "nobody"))));
		assertTrue(out.contains("Sem dados para a sessao - nobody"), out);
		// The unknown session changes nothing: only s3's lock and u3's count of 1 remain.
		assertEquals(1, count("select count(*) from Utils.LockTable"));
		assertEquals(1, count("select numSecAtual from Menu.Usuario where id='u3'"));
	}

	@Test
	void sessionsEndingTogetherReleaseTheirOwnRows() throws Exception
	{
		st.execute("delete from Utils.LockTable; delete from Menu.Usuario; delete from Menu.UsuarioLog");
		for (int i = 0; i < 100; i++)
		{
			st.execute("insert into Menu.Usuario values ('u" + i + "', 1); insert into Menu.UsuarioLog values ('u" + i + "', 's" + i + "', null); insert into Utils.LockTable values ('s" + i + "')");
		}
		CswSessionListener listener = new CswSessionListener();
		listener.caminho = home.resolve("CSWDalbelor.conf").toString();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		// Destroys 100 sessions on 8 threads and waits for all of them; a lost or crossed update
		// would leave a lock, a log row or a nonzero count.
		run(() -> CompletableFuture.allOf(IntStream.range(0, 100).mapToObj(i -> CompletableFuture.runAsync(() -> listener.sessionDestroyed(new HttpSessionEvent(proxy(HttpSession.class, "s" + i))), pool)).toArray(CompletableFuture[]::new)).join());
		pool.shutdown();
		assertEquals(0, count("select count(*) from Utils.LockTable"));
		assertEquals(0, count("select count(*) from Menu.UsuarioLog"));
		assertEquals(0, count("select sum(numSecAtual) from Menu.Usuario"));
	}
}
