package com.selberix.jdbc.preparser2;

import java.util.ArrayList;

/**
 * Reads the tokens of a statement from its token manager. ReInit points it at another one.
 */
public class CacheSqlPreParser {
    private CacheSqlPreParserTokenManager tokenSource;

    public CacheSqlPreParser(CacheSqlPreParserTokenManager tokenManager) {
        ReInit(tokenManager);
    }

    public void ReInit(CacheSqlPreParserTokenManager tokenManager) {
        tokenSource = tokenManager;
    }

    /** All tokens up to the end of the statement, the end itself not included. */
    public ArrayList tokenList() {
        ArrayList tokens = new ArrayList();
        for (Token t = tokenSource.getNextToken(); t.kind != CacheSqlPreParserConstants.EOF; t = tokenSource.getNextToken()) {
            tokens.add(t);
        }
        return tokens;
    }
}
