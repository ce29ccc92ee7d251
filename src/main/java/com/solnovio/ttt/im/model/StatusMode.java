/*
 * Presence modes, each carrying a numeric value and a string resource id for its label. subscribe
 * has a textId of 0 and no label resource. toString returns the constant name, so String.valueOf
 * and fromString round-trip, for example "away" and back.
 */
package com.solnovio.ttt.im.model;

import com.solnovio.ttt.R;

/**
 * user status - presence mode
 * 
 */
public enum StatusMode {
	offline(0, R.string.status_offline), dnd(1, R.string.status_dnd), xa(2,
			R.string.status_xa), away(3, R.string.status_away), available(4,
			R.string.status_available), chat(5, R.string.status_chat), subscribe(
			6, 0);

	private final int value;
	private final int textId;

	public int getValue() {
		return value;
	}

	public int getTextId() {
		return textId;
	}

	StatusMode(int value, int textId) {
		this.textId = textId;
		this.value = value;
	}

	@Override
	public String toString() {
		return name();
	}

	/**
	 * Same as valueOf: matching is case-sensitive, and an unknown name throws
	 * IllegalArgumentException.
	 */
	public static StatusMode fromString(String status) {
		return StatusMode.valueOf(status);
	}
}
