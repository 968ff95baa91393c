package com.selberix.xep.internal.filter;

/**
 * A field of a filter given by its position (from 1) in the message.
 */
public class OrdinalPosition {
	private final int position;

	public OrdinalPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public String toString() {
		return "#" + position;
	}
}
