package com.selberix.extreme;

/**
 * An object opened or created through an XTDatabaseConnection. Only what a caller needs to see
 * which stored object it holds.
 */
public interface XTDynamicObject
{
	String getClassName();

	String getId();
}
