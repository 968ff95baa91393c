package com.selberix.xep.sink;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Connects to host:port after the session has started. Subclasses read lines from reader.
 */
public abstract class SocketReader extends EventReader {
	
	protected BufferedReader reader;
	private Socket socket;

	/**
	 * Constructor
	 * @param host hostname
	 * @param port port number
	 * @param namespace name of Cache namespace to connect to (current)
	 * @param username	name of user 
	 * @param password	password
	 * @throws Exception global.Exception
	 */
	public SocketReader(String host, int port, String namespace, String username, String password) 
					throws Exception 
		{
		super(namespace, username, password);
		
        this.socket = new Socket(host, port);		
        // Decodes input with the platform default charset.
        this.reader = new BufferedReader(new InputStreamReader (socket.getInputStream()));
    }

}
