/*
 * Replacement for the IPListSimpleObject of the android-plist-parser library: a plist value that
 * is set from its XML text.
 */
package com.longevitysoft.android.xml.plist.domain;

public interface IPListSimpleObject<E> {

	E getValue();

	void setValue(E val);

	void setValue(String val);
}
