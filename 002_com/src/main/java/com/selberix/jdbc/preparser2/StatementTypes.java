package com.selberix.jdbc.preparser2;

/**
 * The statement types PreparserA gives (0 when none fits), and the parameters it records.
 * The SET forms are SET OPTION AUTOCOMMIT|READONLY TO ON|OFF.
 */
public interface StatementTypes {
    int SELECT = 1;
    int UPDATE = 2;
    int DELETE = 4;
    int CALL = 5;
    int CALL_WITH_RETURN = 6;
    int DDL_ALTER_DROP = 9;
    int DDL_OTHER = 10;
    int SET_READONLY_OFF = 11;
    int SET_READONLY_ON = 12;
    int SET_AUTOCOMMIT_ON = 13;
    int SET_AUTOCOMMIT_OFF = 14;

    /** A parameter: its type ('c' a constant taken from the text, '?' a placeholder, 'd' an empty call argument) and value. */
    class Parameter {
        public final char type;
        public final Object value;

        public Parameter(char type, Object value) {
            this.type = type;
            this.value = value;
        }

        public String toString() {
            return type + ":" + value;
        }
    }
}
