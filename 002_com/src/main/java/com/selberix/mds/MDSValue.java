package com.selberix.mds;

/**
 * A node's value as read by MDSNodeReference.get().
 */
public interface MDSValue
{
	String getString();
}
