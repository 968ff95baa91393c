/*
 * Stand-in for the server JDBC driver's incoming message stream, as XEP's bulk store uses it: the
 * answer header of the last message sent, its status (0 done).
 */
package com.selberix.jdbc;

import com.selberix.kernel.XepServer;

public class InStream
{
	private final XepServer server;

	InStream(XepServer server)
	{
		this.server = server;
	}

	public int readHeaderXEP(boolean wait)
	{
		return server.status();
	}
}
