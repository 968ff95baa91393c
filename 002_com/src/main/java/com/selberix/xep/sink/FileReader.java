package com.selberix.xep.sink;

import com.selberix.xep.internal.sink.PersistentEvent;

import java.io.BufferedReader;

/**
 * This class is used to read messages from a file and import
 * them into the database.
 */
public class FileReader extends EventReader {

	
	/**
	 * Reads messages line by line from fileName. The file is opened in the constructor, after the
	 * session has started.
	 */
	protected BufferedReader fileReader;
	protected String fileName;


	/**
	 * Constructor.
	 * 
	 * @param filename	    name of file to be read
	 * @param namespace		name of Cache namespace to connect to (current)
	 * @param username		name of user 
	 * @param password		password
	 * @throws Exception	global.Exception
	 */
	public FileReader(String filename, String namespace, String username,
			String password) throws Exception {
		super(namespace, username, password);
		
        this.fileName = filename;
        this.fileReader = new BufferedReader(new java.io.FileReader(this.fileName));
	}
	
	/**
	 * Get next input message
	 * @return one line of input text 
	 * @throws Exception
	 */
	
	public String getMessage() throws Exception{
		// Returns null at end of file.
		return this.fileReader.readLine();
	}
	
	public void reopen() throws Exception
	{
        // Starts reading again from the first line by closing and replacing fileReader.
        this.fileReader.close();
        this.fileReader = new BufferedReader(new java.io.FileReader(this.fileName));
	}

	/**
	 * Import the whole file via the current event
	 * @return number of messages processed
	 * @throws Exception
	 */
	public long importFile() throws Exception{
		// The current event must be a PersistentEvent set by setEvent. The file is read through
		// the node, not through fileReader.
		return ((PersistentEvent) event).processFile(this.fileName);
	}

}
