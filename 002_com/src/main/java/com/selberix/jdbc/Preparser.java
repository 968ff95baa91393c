/*
 * Holds the results of preparsing one SQL string, which subclasses fill in and the getters read
 * back, while one CacheSqlPreParser and its token manager live in static fields shared by every
 * instance. The class-locked init claims that shared parser for a new statement. reInit later
 * points the already-built parser at another string, and both reuse the token manager once it
 * exists.
 */
package com.selberix.jdbc;

import com.selberix.jdbc.preparser2.CacheSqlPreParser;
import com.selberix.jdbc.preparser2.CacheSqlPreParserTokenManager;
import com.selberix.jdbc.preparser2.SimpleCharStream;
import com.selberix.jdbc.preparser2.StatementTypes;

import java.util.List;

abstract class Preparser extends PreparserInterface {
    protected boolean delimitedIds;
    protected int addRowID;

	protected String input;
    protected int statementType;
    protected String optionName;
    protected String optionValue;
    protected int paramCount;
    protected List parameters;
    protected String output;
    protected SysList paraminfo;
	/**
	 * Non-null once init has succeeded, and init treats a non-null parser as taken and returns
	 * false; nothing in this class sets it back to null.
	 */
	protected static CacheSqlPreParser parser = null;
	protected static boolean used;
	protected static CacheSqlPreParserTokenManager tokenManager = null;
	
    Preparser(String sql, boolean delimitedIds, int addRowID) {
        this.delimitedIds = delimitedIds;
        this.addRowID = addRowID;
        this.input = sql;
    }
    
    /**
     * Example: on thread main with message m while parsing select 1, this gives main: m. Parsing
     * statement: "select 1".
     */
    private String getExceptionMessage(Throwable e) {
    	return Thread.currentThread().getName() + ": " + e.getMessage() + ". Parsing statement: \"" + input + "\"";
    }
    
    public int getStatementType() {
        return statementType;
    }

    public String getOptionName() {
        return optionName;
    }
    
    public String getOptionValue() {
        return optionValue;
    }
    
    public int getParametersCount() {
        return paramCount;
    }

    public String getPreparsedSQL() {
        return output;
    }

    public List getParameters() {
        return parameters;
    }
    
    /**
     * Casts element i of parameters, so the list must already be set and i must be in range, or
     * the List call throws.
     */
    public StatementTypes.Parameter getParameter(int i) {
      return (StatementTypes.Parameter) parameters.get(i);
    }

    public SysList getParamInfo() {
        return paraminfo;
    }
    
    /**
     * Calls parser.ReInit with no null check, so init must have created the parser first; the
     * token manager is rebuilt only when it is still null.
     */
    private static void reInit(String sql) {
    	SimpleCharStream cs = new SimpleCharStream(sql);
        if (tokenManager == null) {
		    tokenManager = new CacheSqlPreParserTokenManager(cs);
	    } else {
	    	tokenManager.ReInit(cs);
	    }
		parser.ReInit(tokenManager);
    }
    
    /**
     * This method checks whether parser is free and initializes preparser for use. This part should be synchronized
     * @param sql String to parse
     * @return true if parser is available, false if the parser is locked
     */
    private synchronized static boolean init(String sql) {
    	if (parser != null) {
			return false;
		}
		SimpleCharStream cs = new SimpleCharStream(sql);
        if (tokenManager == null) {
		    tokenManager = new CacheSqlPreParserTokenManager(cs);
	    } else {
	    	tokenManager.ReInit(cs);
	    }
        parser = new CacheSqlPreParser(tokenManager);
        used = false;
        return true;
    }
  
}
