package com.selberix.jdbc.preparser2;

/**
 * One token of a statement: its kind (see CacheSqlPreParserConstants), its text as written and its
 * 1-based position. PreparserA marks the tokens that become parameters.
 */
public class Token {
    public int kind;
    public String image;
    public int beginColumn;
    public boolean isParam;
    public char paramType;
    public int format;

    public Token(int kind, String image, int beginColumn) {
        this.kind = kind;
        this.image = image;
        this.beginColumn = beginColumn;
    }

    public int getLength() {
        return image.length();
    }

    public String toString() {
        return image;
    }

    /** The text without its first and last character, the quotes. */
    public String toStringUnQuoted() {
        return image.substring(1, image.length() - 1);
    }

    /** A decimal in the server's canonical form: no leading zeros, no trailing fraction zeros ("007.50" is "7.5", "0.5" is ".5"). */
    public String toCanonizedFloatingPointString() {
        int point = image.indexOf('.');
        String whole = (point < 0 ? image : image.substring(0, point)).replaceFirst("^0+", "");
        String fraction = point < 0 ? "" : image.substring(point + 1).replaceFirst("0+$", "");
        String result = fraction.isEmpty() ? whole : whole + "." + fraction;
        return result.isEmpty() ? "0" : result;
    }

    /** The value of a date, time or timestamp escape: the text between its quotes. */
    public Object getTDSValue() {
        return image.substring(image.indexOf('\'') + 1, image.lastIndexOf('\''));
    }
}
