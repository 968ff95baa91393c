/*
 * Describes how one event field is typed: a base Types constant, plus either a cardinality offset
 * or the TypeInfo list of an embedded object's fields. An offset of -1 with a null embedded array
 * marks a plain value, and isPrimitive and isCardinality test exactly these two fields.
 */
package com.selberix.xep.internal.metadata;

public class TypeInfo {
	private int type;
	private int offset = -1;
	private TypeInfo embedded[] = null;
	
	public TypeInfo(int type) {
		this.type = type;
	}
	
	public TypeInfo(int type, int offset) {
		this.type = type;
		this.offset = offset;
	}
	
	public TypeInfo(int type, TypeInfo ti[]) {
		this.type = type;
		this.embedded = ti;
	}
	
	public boolean isPrimitive() {
		return ((offset == -1) && (embedded == null)) ? true : false;
	}

	public boolean isCardinality() {
		return ((offset != -1) && (embedded == null)) ? true : false;
	}

	/*
	 * One of the Types constants
	 */
	public int getBaseType() {
		return type;
	}
	
	/**
	 *  Meaningful only if isCardinality() returns true
	 */
	public int getOffset() {
		return offset;
	}
	
	/**
	 *  Returns the base types of the embedded
	 *  element fields
	 */
	public int[] getEmbeddedType() throws Exception {
		// Only one level of nesting is allowed, so any embedded entry that is not plain makes this
		// throw.
		if (embedded == null)
			throw new Exception("Invalid type");
		int embeddedtype[] = new int[embedded.length];
		for (int i = 0; i < embedded.length; i++) {
			if (!embedded[i].isPrimitive()) {
				throw new Exception("Only one level of object nesting supported");
			}
			embeddedtype[i] = embedded[i].getBaseType();
		}
		return embeddedtype;
 	}
}
