/*
 * Replacement for the PListObject of the android-plist-parser library (served by no registry that
 * this build reaches): the base of every plist value, which knows its type.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.io.Serializable;

public abstract class PListObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private PListObjectType type;

	public PListObjectType getType() {
		return type;
	}

	public void setType(PListObjectType type) {
		this.type = type;
	}
}
