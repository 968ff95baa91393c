package com.selberix.globals.internal;

/** A class of the connection's namespace (see GlobalsConnectionJNIInternal.createClassInternal). */
public interface ClassInternal {
}
