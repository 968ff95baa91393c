package com.selberix.xep.query;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.SysListProxy;
import com.selberix.xep.internal.ESPException;
import com.selberix.xep.internal.filter.Filter;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Query interface
 */
public class Query {
	/**
	 * Holds either the long form (sqlText, delimiter) or the shorthand form (eventClass, filter,
	 * columns). Each constructor fills only its own fields and leaves the others null.
	 */
	private CacheConnection connection;
	private String eventClass;
	private String[] columns;
	private String filter;
	/**
	 * The long form's call; the shorthand calls EP.ExecuteEQ with three parameters.
	 */
	private String queryText = "{call EP.ExecuteEQ(?,?)}";
	
	private String delimiter;
	private String sqlText;
	
	
	
	/**
	 * Create a query in the long form.
	 * 
	 * @param conn			connection to use 
	 * @param sqlText		sql text
	 * @param delimiter		delimiter
	 */
	public Query(CacheConnection conn, String sqlText, String delimiter) {
		this.connection = conn;
		this.sqlText = sqlText;
		this.delimiter = delimiter;

	}
	
	/**
	 * Create query in the shorthand form.
	 * 
	 * @param conn          connection to use
	 * @param eventClass	Name of the event class to use for the query
	 * @param filter		filter expression text
	 * @param columns		Names of columns to include in the result set
	 */
	public Query(CacheConnection conn, String eventClass, String filter, String[] columns) {
		this.connection = conn;
		this.eventClass = eventClass;
		this.columns = columns;
		this.filter = filter;
	}
	
	/**
	 * Closes query, releases resources
	 */
	public void close() {
		
	}
	
	
	/**
	 * Execute query in shorthand form.
	 * 
	 * @return always null
	 * @throws ESPException
	 */
	public ResultSet executeShorthand() throws ESPException {
        // Shorthand form only. A null filter makes StringReader throw NullPointerException here,
        // outside the try, so it is not wrapped as ESPException.
        BufferedReader reader = new BufferedReader(new StringReader(this.filter));
        Filter f = new Filter(reader);
        
        try {
            // The filter text is parsed into a tree and sent as binary list data in parameter 1.
            Object filterTree = f.parseLine(null, null);
            
            try (CallableStatement stmt = connection.prepareCall("{call EP.ExecuteEQ(?,?,?)}")) {
                stmt.setBytes(1, SysListProxy.getBinaryData(filterTree));
                stmt.setString(2, this.eventClass);
                // Only the first entry of columns is passed. An empty array throws, and the
                // exception is wrapped below.
                stmt.setString(3, this.columns[0]);

                stmt.executeUpdate();
            }
            
            return null;
        } catch (Exception e) {
            // Any failure, including a parse error, is rethrown as ESPException carrying only the
            // message. The original cause is not attached.
            throw new ESPException(e.getMessage());
        } 


	}

	/**
	 * Execute query in long form.
	 * 
	 * @return always null
	 * @throws ESPException
	 */
	public ResultSet execute() throws ESPException {

        try (CallableStatement stmt = connection.prepareCall(this.queryText)) {
        	// The long form binds the SQL text and the delimiter as the two parameters.
        	stmt.setString(1, this.sqlText);
        	stmt.setString(2, this.delimiter);

        	stmt.executeUpdate();
        	
            return null;
        } catch (Exception e) {
            throw new ESPException(e.getMessage());
        } 

	}

	/**
	 * Get next portion of query results. 
	 * 
	 * @return result set of the procedure call
	 * @throws ESPException
	 */
	public ResultSet getMoreData() throws ESPException {
        String procedure = "{call EP.MoreData(?,?,?)}";
        try {
            CallableStatement pstmt = connection.prepareCall(procedure);
            // A new statement is prepared on every call. SQLException is rethrown with its message
            // only.
            return pstmt.executeQuery();

        } catch(SQLException e) {
            throw new ESPException(e.getMessage());
        }

	}
}
