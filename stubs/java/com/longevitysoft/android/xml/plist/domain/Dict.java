/*
 * Replacement for the Dict of the android-plist-parser library: a plist <dict>, its keys in
 * document order.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dict extends PListObject {
	private static final long serialVersionUID = 1L;

	private final Map<String, PListObject> configMap = new LinkedHashMap<String, PListObject>();

	public Dict() {
		setType(PListObjectType.DICT);
	}

	public Map<String, PListObject> getConfigMap() {
		return configMap;
	}
}
