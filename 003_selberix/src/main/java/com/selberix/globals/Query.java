package com.selberix.globals;

/** A query made by a node reference (see NodeReferenceJNIInternal.createQuery). */
public interface Query {
}
