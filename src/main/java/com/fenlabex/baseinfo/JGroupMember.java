package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

/**
 * One member of a group (group/memberList); the keys are read by the field names.
 */
public class JGroupMember {
	public String uid = "";
	public String permission = "";
	public String alias = "";
	public String name = "";
	public String onlined = "";
	public String photo = "";
	public String description = "";
	public int is_online;

	public void setJson(FastJSONObject json) {
		uid = json.optString("uid", uid);
		permission = json.optString("permission", permission);
		alias = json.optString("alias", alias);
		name = json.optString("name", name);
		onlined = json.optString("onlined", onlined);
		photo = json.optString("photo", photo);
		description = json.optString("description", description);
		is_online = json.optInt("is_online");
	}
}
