package com.selberix.jdbc.preparser2;

public class Util {
    /** The negated value: an Integer negated, a number in text with its leading '-' added or taken away. */
    public static Object negate(Object value) {
        if (value instanceof Integer) {
            return -(Integer) value;
        }
        if (value == null) {
            return null;
        }
        String s = value.toString();
        return s.startsWith("-") ? s.substring(1) : "-" + s;
    }
}
