/*
 * Replacement for the Array of the android-plist-parser library: a plist <array>.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;

public class Array extends PListObject {
	private static final long serialVersionUID = 1L;

	private final ArrayList<PListObject> list = new ArrayList<PListObject>();

	public Array() {
		setType(PListObjectType.ARRAY);
	}

	public void add(PListObject obj) {
		list.add(obj);
	}

	public int size() {
		return list.size();
	}

	public PListObject get(int index) {
		return list.get(index);
	}
}
