/*
 * Replacement for the Stringer of the android-plist-parser library (served by no registry that
 * this build reaches): holds the text builder of a plist string.
 */
package com.longevitysoft.android.util;

public class Stringer {
	private StringBuilder builder = new StringBuilder();

	/** Starts the text over and hands out the new builder. */
	public StringBuilder newBuilder() {
		builder = new StringBuilder();
		return builder;
	}

	public StringBuilder getBuilder() {
		return builder;
	}
}
