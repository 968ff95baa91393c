package com.selberix.mds;

/**
 * One step of a traversal: the subscript found (null past the end) and its node's value (null
 * where the node has no value).
 */
public interface MDSSubscriptAndValue
{
	String getSubscript();

	MDSValue getValue();
}
