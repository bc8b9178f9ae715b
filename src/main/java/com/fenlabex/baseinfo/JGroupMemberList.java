/*
 * Replaces its list of JGroupMember items with those parsed from the list array of a JSON page,
 * and records prev_cursor when that key is present.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;

import java.util.ArrayList;

public class JGroupMemberList {

	public ArrayList<JGroupMember> list = new ArrayList<JGroupMember>();
	public int prev_cursor;

	public void setJson(FastJSONObject json) {
		// Clearing happens before the try, so a failed parse leaves only the members read before
		// the exception.
		list.clear();
		FastJSONArray jsonArray;
		try {
			if (json.has("prev_cursor"))
				prev_cursor = json.getIntValue("prev_cursor");
			if (json.has("list")) {
				jsonArray = json.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					JGroupMember sb = new JGroupMember();
					sb.setJson(jsonArray.getJSONObject(i));
					list.add(sb);
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
