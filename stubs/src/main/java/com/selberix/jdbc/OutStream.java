/*
 * Stand-in for the server JDBC driver's outgoing message stream, as XEP's bulk store uses it: the
 * header and buffer go to the connection's XEP request handler (com.selberix.kernel.XepServer).
 */
package com.selberix.jdbc;

import com.selberix.kernel.XepServer;

public class OutStream
{
	private final XepServer server;

	OutStream(XepServer server)
	{
		this.server = server;
	}

	public void writeHeaderAndSend(byte[] header, byte[] buffer, int length)
	{
		server.send(header, buffer, length);
	}
}
