package com.selberix.mds;

/**
 * Walks the subscripts directly under a node, in order, through a copy of its reference.
 */
public class MDSIterator
{
	public MDSIterator(MDSNodeReference node)
	{
		try {
			__ref = (MDSNodeReference) node.clone();
		}
		catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
		__ref.addSubscript("");
	}

	public boolean hasNext()
	throws MDSException
	{
		if (__next == null)
			__next = __ref.nextSubscriptAndValue();
		return __next.getSubscript() != null;
	}

	public MDSSubscriptAndValue next()
	throws MDSException
	{
		if (!hasNext())
			throw new MDSException("No more subscripts");
		MDSSubscriptAndValue result = __next;
		__next = null;
		return result;
	}

	private final MDSNodeReference __ref;
	private MDSSubscriptAndValue __next;
}
