/*
 * Holds a page of users parsed from a JSON response in two parallel lists, list and backlist,
 * which setJson, addItem, delItem and clearList keep in step. setJson either replaces or appends
 * depending on from. addItem skips items already in backlist. delItem drops the first entry with a
 * matching id from each list.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class JFansList {
	public ArrayList<UserBean> list = new ArrayList<UserBean>();
	public ArrayList<UserBean> backlist = new ArrayList<UserBean>();
	public int prev_cursor;

	public void setJson(FastJSONObject json, String from) {
		// Only the value "1" resets both lists first; any other value appends the new page after
		// the existing entries.
		if (from.equals("1")) {
			clearList();
		}
		FastJSONArray jsonArray;
		try {
			if (json.has("prev_cursor"))
				prev_cursor = json.getIntValue("prev_cursor");
			if (json.has("list")) {
				jsonArray = json.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					UserBean sb = new UserBean();
					sb.parseJson(jsonArray.getJSONObject(i), false);
					list.add(sb);
					backlist.add(sb);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void addItem(UserBean item) {
		// The duplicate check uses backlist and UserBean equality, so an item equal to one already
		// held is added to neither list.
		if (backlist.contains(item)) {
			return;
		}

		list.add(item);
		backlist.add(item);
	}

	public void delItem(String fuid) {
		if (Utils.isEmpty(fuid)) {
			return;
		}
		Iterator<UserBean> it = list.iterator();
		UserBean bean;
		while (it.hasNext()) {
			bean = it.next();
			if (fuid.equals(bean.getId())) {
				it.remove();
				break;
			}
		}
		it = backlist.iterator();
		while (it.hasNext()) {
			bean = it.next();
			if (fuid.equals(bean.getId())) {
				it.remove();
				break;
			}
		}
	}

	public void clearList() {
		list.clear();
		backlist.clear();
	}

}
