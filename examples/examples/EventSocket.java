/*
 * Opens a server socket on a free port, and a thread writes three pipe-separated lines to it and
 * then closes. The SocketReader subclass connects to that port and run passes each line it reads
 * to processEvent until the stream ends. The stored rows are then queried through JDBC.
 */
package examples;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import com.selberix.xep.metadata.Generator;
import com.selberix.xep.sink.SocketReader;

/**
 * A SocketReader subclass storing the ESA events it reads from a local socket (a thread here
 * sends a few), then the rows of their table.
 */
public class EventSocket extends SocketReader
{
	EventSocket(int port) throws Exception
	{
		super("localhost", port, "USER", "_SYSTEM", "SYS");
	}

	long run() throws Exception
	{
		long count = 0;
		// readLine returns null once the sending thread closes its socket; count goes up after
		// each line processed.
		for (String line; (line = reader.readLine()) != null; count++)
			processEvent(line);
		return count;
	}

	public static void main(String[] args) throws Exception
	{
		String url = "jdbc:Cache://localhost:1972/USER";
		Generator.generate(new String[] {"test.esa.AstroElementary"}, url, "_SYSTEM", "SYS");
		// Port 0 lets the system pick a free port, and getLocalPort hands that port to the reader.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = server.accept(); PrintWriter out = new PrintWriter(s.getOutputStream(), true))
			{
				// Sends 1000|A|B|C|D|E1, 2000|...|E2 and 3000|...|E3.
				for (int i = 1; i <= 3; i++)
					out.println(1000 * i + "|A|B|C|D|E" + i);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}).start();
		EventSocket reader = new EventSocket(server.getLocalPort());
		reader.setDelimiters("\n", "|", ",");
		reader.setEvent("test.esa.AstroElementary", "ESA.AstroElementary");
		System.out.println("Messages read: " + reader.run());
		reader.close();
		try (Connection c = DriverManager.getConnection(url);
			ResultSet r = c.createStatement().executeQuery("select ID, CODE, E from Event_ESA.AstroElementary order by ID"))
		{
			while (r.next())
				System.out.println(r.getLong(1) + " " + r.getInt(2) + " " + r.getString(3));
		}
	}
}
