package com.selberix.jdbc.preparser2;

import java.util.ArrayList;

public class CacheSqlPreparserTokenList {
    /** The tokens of a statement, in order, as a list of Token. */
    public static ArrayList createList(String sql) {
        return new CacheSqlPreParser(new CacheSqlPreParserTokenManager(new SimpleCharStream(sql))).tokenList();
    }
}
