/*
 * Parses one entry of a group join notification into public string fields and a nested JNotiUser.
 * Each key is copied only when present, so an absent key leaves the earlier value, and a new user
 * object is created whenever a user key exists.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

public class JGroupJoin {
	public String content;
	public String contact_image;
	public String contact_type;
	public JNotiUser user;
	public String contact_name;
	public String last_time;
	public String triggertime;
	public String notification_id;

	public void setJson(FastJSONObject json) {
		try {
			if (json.has("last_time"))
				last_time = json.getString("last_time");
			if (json.has("content"))
				content = json.getString("content");

			if (json.has("contact_image"))
				contact_image = json.getString("contact_image");
			if (json.has("contact_name"))
				contact_name = json.getString("contact_name");
			if (json.has("contact_type"))
				contact_type = json.getString("contact_type");
			if (json.has("triggertime"))
				triggertime = json.getString("triggertime");

			if (json.has("notification_id"))
				notification_id = json.getString("notification_id");

			// The user is parsed last, so an exception while reading it does not undo the string
			// fields already set above.
			if (json.has("user")) {
				this.user = new JNotiUser();
				this.user.setJson(json.getJSONObject("user"));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
