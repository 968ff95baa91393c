package com.selberix.jdbc.preparser2;

/**
 * Token kinds of the SQL preparser. The kind of a token is its index in tokenImage, and
 * PreparserA names most kinds by number, so the order is fixed. Quoted entries are keywords
 * (matched without regard to case) and symbols; the others are classes of tokens. The tokenizer produces
 * no token of the reserved constant kinds 98, 101, 102, 103, 105 and 109, nor of 110 to 112.
 */
public interface CacheSqlPreParserConstants {
    int EOF = 0;
    int STRING_LITERAL = 95;
    int STRING_LITERAL_WITH_QUOTES = 96;
    int INTEGER_LITERAL = 97;
    int DECIMAL_LITERAL = 99;
    int FLOAT_LITERAL = 100;
    int UNMATCHED_SINGLE_QUOTE = 104;
    int DATE_ESCAPE = 106;
    int OTHER = 113;
    int QUOTED_IDENTIFIER = 114;
    int UNMATCHED_DOUBLE_QUOTE = 115;
    int IDENTIFIER = 116;

    String[] tokenImage = {
        "<EOF>", "<WHITESPACE>", "<SINGLE_LINE_COMMENT>", "<MULTI_LINE_COMMENT>", "\"ANY\"",
        "\"SOME\"", "\"ALL\"", "\"AS\"", "\"ASC\"", "\"DESC\"",
        "\"BY\"", "\"DISTINCT\"", "\"FOR\"", "\"IN\"", "\"INTO\"",
        "\"IS\"", "\"FROM\"", "\"SET\"", "\"CALL\"", "\"ALTER\"",
        "\"NULL\"", "\"DROP\"", "\"CREATE\"", "\"SELECT\"", "\"INSERT\"",
        "\"UPDATE\"", "\"DELETE\"", "\"WHERE\"", "\"TOP\"", "\"EXISTS\"",
        "\"OPTION\"", "\"GRANT\"", "\"REVOKE\"", "\"JOIN\"", "\"LEFT\"",
        "\"CAST\"", "\"VALUES\"", "\"THEN\"", "\"CASE\"", "\"AUTOCOMMIT\"",
        "\"TO\"", "\"ON\"", "\"OFF\"", "\"CONVERT\"", "\"COUNT\"",
        "\"SUM\"", "\"MIN\"", "\"MAX\"", "\"HAVING\"", "\"AVG\"",
        "\"SUBSTRING\"", "\"READONLY\"", "\"TRUNCATE\"", "\"LOCK\"", "\"UNLOCK\"",
        "\"GROUP\"", "\"ORDER\"", "\"<\"", "\">\"", "\"UNION\"",
        "\"?\"", "\"+\"", "\"-\"", "\"*\"", "\"/\"",
        "\"||\"", "\";\"", "\".\"", "\":\"", "\"WITH\"",
        "\"END\"", "\",\"", "\"ELSE\"", "\"=\"", "\"OUTER\"",
        "\"INNER\"", "\"<=\"", "\"#\"", "\">=\"", "\"\\\"",
        "\"AND\"", "\"OR\"", "\"NOT\"", "\"LIKE\"", "\"BETWEEN\"",
        "\"%STARTSWITH\"", "\"&\"", "\"!\"", "\"!=\"", "\"(\"",
        "\")\"", "\"{\"", "\"}\"", "\"<>\"", "\"RIGHT\"",
        "<STRING_LITERAL>", "<STRING_LITERAL_WITH_QUOTES>", "<INTEGER_LITERAL>", "<HEX_LITERAL>", "<DECIMAL_LITERAL>",
        "<FLOAT_LITERAL>", "<BIT_LITERAL>", "<NATIONAL_STRING_LITERAL>", "<BINARY_STRING_LITERAL>", "<UNMATCHED_SINGLE_QUOTE>",
        "<TIME_LITERAL>", "<DATE_ESCAPE>", "<TIME_ESCAPE>", "<TIMESTAMP_ESCAPE>", "<FUNCTION_ESCAPE>",
        "<DIGIT>", "<LETTER>", "<EXPONENT>", "<OTHER>", "<QUOTED_IDENTIFIER>",
        "<UNMATCHED_DOUBLE_QUOTE>", "<IDENTIFIER>",
    };
}
