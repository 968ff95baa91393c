/*
 * Turns statement text into tokens one call at a time, reading and advancing the position held in
 * the SimpleCharStream. Each call skips blanks and comments, then picks a branch by the first
 * character: quote, number, name, date or time escape, or symbol. Keywords and symbols are looked
 * up in a table built from tokenImage. Once the text is used up, every call returns EOF with an
 * empty image.
 */
package com.selberix.jdbc.preparser2;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a statement into tokens. White space and comments are skipped. An unterminated quoted
 * string becomes one token of kind 104 or 115 running to the end of the statement.
 */
public class CacheSqlPreParserTokenManager implements CacheSqlPreParserConstants {
    private static final Map<String, Integer> images = new HashMap<>();
    private static final Pattern escape = Pattern.compile("\\{\\s*(d|t|ts)\\s*'[^']*'\\s*}", Pattern.CASE_INSENSITIVE);

    static {
        for (int kind = 0; kind < tokenImage.length; kind++) {
            String image = tokenImage[kind];
            if (image.startsWith("\"")) {
                // With its quotes stripped, the entry "SELECT" maps SELECT to kind 23; class
                // entries in angle brackets are left out.
                images.put(image.substring(1, image.length() - 1), kind);
            }
        }
    }

    private SimpleCharStream input;

    public CacheSqlPreParserTokenManager(SimpleCharStream stream) {
        ReInit(stream);
    }

    public void ReInit(SimpleCharStream stream) {
        input = stream;
    }

    public Token getNextToken() {
        String s = input.text;
        int n = s.length();
        int p = input.pos;
        while (p < n) {
            if (Character.isWhitespace(s.charAt(p))) {
                p++;
            } else if (s.startsWith("--", p)) {
                int end = s.indexOf('\n', p);
                // The newline is left for the whitespace test, and a comment with no newline runs
                // to the end.
                p = end < 0 ? n : end;
            } else if (s.startsWith("/*", p)) {
                int end = s.indexOf("*/", p + 2);
                p = end < 0 ? n : end + 2;
            } else {
                break;
            }
        }
        int begin = p;
        int kind;
        char c = p < n ? s.charAt(p) : 0;
        // Using region with lookingAt anchors the match at p, so an escape later in the text is
        // not taken.
        Matcher m = c == '{' ? escape.matcher(s).region(p, n) : null;
        if (p >= n) {
            kind = EOF;
        } else if (c == '\'' || c == '"') {
            kind = c == '\'' ? STRING_LITERAL : QUOTED_IDENTIFIER;
            while (true) {
                int close = s.indexOf(c, p + 1);
                if (close < 0) {
                    kind = c == '\'' ? UNMATCHED_SINGLE_QUOTE : UNMATCHED_DOUBLE_QUOTE;
                    p = n;
                    break;
                }
                p = close + 1;
                // A doubled quote, as in 'it''s', belongs to the string and the scan goes on; for
                // single quotes it also changes the kind.
                if (p == n || s.charAt(p) != c) {
                    break;
                }
                if (c == '\'') {
                    kind = STRING_LITERAL_WITH_QUOTES;
                }
            }
        } else if (isDigit(s, p) || c == '.' && isDigit(s, p + 1)) {
            kind = INTEGER_LITERAL;
            // For ".5" this leaves p on the point, since no digits come before it, so the token
            // still becomes DECIMAL_LITERAL.
            p = digits(s, p);
            if (p < n && s.charAt(p) == '.') {
                kind = DECIMAL_LITERAL;
                p = digits(s, p + 1);
            }
            // In 1.5E-3 the sign after E is stepped over, so the exponent digits start at 3; "1e"
            // with no digits stays INTEGER_LITERAL 1.
            int sign = p + 1 < n && (s.charAt(p + 1) == '+' || s.charAt(p + 1) == '-') ? 1 : 0;
            if (p < n && Character.toUpperCase(s.charAt(p)) == 'E' && isDigit(s, p + 1 + sign)) {
                kind = FLOAT_LITERAL;
                p = digits(s, p + 1 + sign);
            }
        } else if (isNameStart(s, p)) {
            do {
                p++;
                while (p < n && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_' || s.charAt(p) == '$')) {
                    p++;
                }
            } while (p + 1 < n && s.charAt(p) == '.' && isNameStart(s, p + 1));
            Integer keyword = images.get(s.substring(begin, p).toUpperCase());
            kind = keyword == null ? IDENTIFIER : keyword;
        } else if (m != null && m.lookingAt()) {
            String letters = m.group(1).toLowerCase();
            // DATE_ESCAPE + 1 and + 2 are TIME_ESCAPE and TIMESTAMP_ESCAPE in tokenImage order.
            kind = letters.equals("d") ? DATE_ESCAPE : letters.equals("t") ? DATE_ESCAPE + 1 : DATE_ESCAPE + 2;
            p = m.end();
        } else {
            // Two-character symbols such as "<=" or "<>" are tried first so they are not split in
            // two.
            Integer symbol = p + 1 < n ? images.get(s.substring(p, p + 2)) : null;
            if (symbol != null) {
                p += 2;
            } else {
                symbol = images.get(s.substring(p, p + 1));
                p++;
            }
            kind = symbol == null ? OTHER : symbol;
        }
        input.pos = p;
        // beginColumn is 1-based, so a token at offset 0 reports 1.
        return new Token(kind, s.substring(begin, p), begin + 1);
    }

    private static boolean isDigit(String s, int p) {
        return p < s.length() && s.charAt(p) >= '0' && s.charAt(p) <= '9';
    }

    private static int digits(String s, int p) {
        while (isDigit(s, p)) {
            p++;
        }
        return p;
    }

    private static boolean isNameStart(String s, int p) {
        char c = s.charAt(p);
        return Character.isLetter(c) || c == '_' || c == '%';
    }
}
