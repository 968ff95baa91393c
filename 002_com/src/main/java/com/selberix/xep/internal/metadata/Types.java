/*
 * Integer codes for event field types, as returned by getType and stored in TypeInfo. Each array
 * code is its element code plus one, and ARRAY_CARDINALITY marks a cardinality field.
 */
package com.selberix.xep.internal.metadata;

public final class Types {
	public final static int TYPE_STRING = 0;
	public final static int TYPE_STRING_ARRAY = 1;
	public final static int TYPE_INTEGER = 2;
	public final static int TYPE_INTEGER_ARRAY = 3;
	public final static int TYPE_DECIMAL = 4;
	public final static int TYPE_DECIMAL_ARRAY = 5;
	public final static int TYPE_OBJECT = 6;
	public final static int TYPE_OBJECT_ARRAY = 7;
	public final static int ARRAY_CARDINALITY = 8;
}
