/*
 * Replacement for the PListObjectType of the android-plist-parser library: the kinds of plist
 * values that the parser here builds.
 */
package com.longevitysoft.android.xml.plist.domain;

public enum PListObjectType {
	ARRAY, DICT, DATE, FALSE, INTEGER, REAL, STRING, TRUE
}
