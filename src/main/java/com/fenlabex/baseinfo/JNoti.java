/*
 * Parses one notification entry into strings plus a UserBean for the sender. The user object is
 * built only when a user key is present; otherwise user keeps its previous value. last_time_show
 * is not set here.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

public class JNoti {
	public String last_time;
	public String content;
	public String contact_image;
	public String contact_name;
	public String contact_type;
	public UserBean user;
	public String last_time_show;
	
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
			
			if (json.has("user")) {
				this.user = new UserBean();
				this.user.parseJson(json.getJSONObject("user"),false);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
