/*
 * Copies one group's fields from a JSON object into public strings and keeps the object itself in
 * json. A key missing from the object leaves its field untouched. Any exception is printed and
 * swallowed, so fields read before the failure keep their new values.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

public class JGroup {
	public String group_name;
	public String group_id;
	public String permission;
	public String add_time;
	public String group_picture;
	public String group_privacy;
	public FastJSONObject json;

	public void setJson(FastJSONObject json) {
		try {
			this.json = json;
			if (json.has("group_name"))
				group_name = json.getString("group_name");
			if (json.has("group_id"))
				group_id = json.getString("group_id");
			if (json.has("permission"))
				permission = json.getString("permission");
			if (json.has("group_picture"))
				group_picture = json.getString("group_picture");
			if (json.has("add_time"))
				add_time = json.getString("add_time");
			if (json.has("group_privacy"))
				group_privacy = json.getString("group_privacy");

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
