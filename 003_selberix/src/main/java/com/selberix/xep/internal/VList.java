package com.selberix.xep.internal;

import com.selberix.jdbc.SysList;

/**
 * The list XEP records and requests are written in: the project's one list encoding (SysList)
 * with the reading and reuse calls XEP makes.
 */
public final class VList extends SysList {

	public VList() {
	}

	public VList(byte[] bytes) {
		super(bytes);
	}

	/** Empties the list for reuse. */
	public void clear() {
		clearList();
	}

	/** Reads the given list bytes from their start. */
	public void setAuxList(byte[] bytes) {
		setData(bytes);
	}

	public boolean atEnd() {
		return !hasMore();
	}

	public byte[] getBytes() {
		return (byte[]) getObject();
	}
}
