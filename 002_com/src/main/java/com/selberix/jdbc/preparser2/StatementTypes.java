package com.selberix.jdbc.preparser2;

/**
 * The parameters PreparserA records.
 */
public interface StatementTypes {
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
