/*
 * Replacement for the PListXMLHandler of the android-plist-parser library (served by no registry
 * that this build reaches): a SAX handler that builds the plist's values from its XML. <data> is
 * not read.
 */
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.IPListSimpleObject;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListDate;
import com.longevitysoft.android.xml.plist.domain.PListFalse;
import com.longevitysoft.android.xml.plist.domain.PListInteger;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListReal;
import com.longevitysoft.android.xml.plist.domain.PListString;
import com.longevitysoft.android.xml.plist.domain.PListTrue;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

public class PListXMLHandler extends DefaultHandler {
	private PList pList;
	private Deque<PListObject> containers = new ArrayDeque<PListObject>();
	/** The key of each open container in its parent dict. */
	private Deque<String> keys = new ArrayDeque<String>();
	private String key;
	private StringBuilder text = new StringBuilder();

	public PList getPlist() {
		return pList;
	}

	/** The plist DTD is not fetched. */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startDocument() {
		pList = new PList();
		containers.clear();
		keys.clear();
		key = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = localName.length() > 0 ? localName : qName;
		text.setLength(0);
		if (name.equals("dict") || name.equals("array")) {
			keys.push(key == null ? "" : key);
			key = null;
			containers.push(name.equals("dict") ? new Dict() : new Array());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		PListObject obj;
		if (name.equals("key")) {
			key = text.toString();
			return;
		} else if (name.equals("dict") || name.equals("array")) {
			obj = containers.pop();
			key = keys.pop();
		} else if (name.equals("string")) {
			obj = new PListString();
		} else if (name.equals("integer")) {
			obj = new PListInteger();
		} else if (name.equals("real")) {
			obj = new PListReal();
		} else if (name.equals("date")) {
			obj = new PListDate();
		} else if (name.equals("true")) {
			obj = new PListTrue();
		} else if (name.equals("false")) {
			obj = new PListFalse();
		} else {
			return;
		}
		if (obj instanceof IPListSimpleObject) {
			((IPListSimpleObject) obj).setValue(text.toString());
		}
		PListObject parent = containers.peek();
		if (parent == null) {
			pList.setRootElement(obj);
		} else if (parent instanceof Array) {
			((Array) parent).add(obj);
		} else {
			((Dict) parent).getConfigMap().put(key, obj);
			key = null;
		}
	}
}
