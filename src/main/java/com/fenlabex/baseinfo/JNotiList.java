/*
 * Parses a notification record: header strings come from the top-level object, then every element
 * of the list array becomes a JNoti appended to list. Unlike the group and member lists, list is
 * not cleared first. Calling setJSONObject twice on one instance therefore keeps the earlier
 * entries ahead of the new ones.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;

import java.util.ArrayList;

public class JNotiList {
	public String uid;
	public String id;
	public String is_read;
	public String last_user;
	public String publish_type;
	public String triggertime;
	public String last_time;
	public String type;
	public String objectid;

	public ArrayList<JNoti> list = new ArrayList<JNoti>();
	private FastJSONArray jsonList;

	public void setJSONObject(FastJSONObject result) {

		try {
			if (result.has("uid"))
				uid = result.getString("uid");
			if (result.has("id"))
				id = result.getString("id");

			if (result.has("last_user"))
				last_user = result.getString("last_user");
			if (result.has("publish_type"))
				publish_type = result.getString("publish_type");

			if (result.has("triggertime"))
				triggertime = result.getString("triggertime");
			if (result.has("last_time"))
				last_time = result.getString("last_time");

			if (result.has("is_read"))
				is_read = result.getString("is_read");

			if (result.has("objectid"))
				objectid = result.getString("objectid");
			if (result.has("type"))
				type = result.getString("type");

			// An exception inside the loop keeps the JNoti items already added and skips the rest.
			if (result.has("list")) {
				jsonList = result.getJSONArray("list");
				for (int i = 0; i < jsonList.length(); i++) {
					JNoti jnoti = new JNoti();
					jnoti.setJson(jsonList.getJSONObject(i));
					list.add(jnoti);
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
