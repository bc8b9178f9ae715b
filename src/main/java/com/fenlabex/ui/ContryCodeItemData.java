/*
 * An immutable holder for one country-code entry: its display name, dialing code, an int catalog
 * value used for ordering and section headers, and a search string that the list adapter matches
 * against.
 */
package com.fenlabex.ui;

final class ContryCodeItemData {
	// name
	private String name;

	// 电话国家代码id
	private String code;

	// 用于国家代码的排序
	private int catalog;

	// 用于查询的字母符号
	private String pinyin;

	public ContryCodeItemData(String itemName, String countryCodeId, int itemCatalog, String pinyin) {
		this.name = itemName;
		this.code = countryCodeId;
		this.catalog = itemCatalog;
		this.pinyin = pinyin;
	}

	public final String name() {
		return name;
	}

	public final String code() {
		return code;
	}

	public final int catalog() {
		return catalog;
	}

	public final String pinyin() {
		return pinyin;
	}
}
