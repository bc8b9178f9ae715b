/*
 * Parses a group join notification: header strings come from the top-level object, then the
 * entries of a nested body array become JGroupJoin items. Only the first element of list is used;
 * its body array supplies the items and its title supplies the title field. Repeated calls append
 * to list rather than replacing it.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;

import java.util.ArrayList;

public class JGroupJoinList {
	public String uid;
	public String id;
	public String is_read;
	public String last_user;
	public String publish_type;
	public String triggertime;
	public String last_time;
	public String type;
	public String objectid;
	public String title = "";
	public ArrayList<JGroupJoin> list = new ArrayList<JGroupJoin>();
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

			if (result.has("list")) {
				if (result.getJSONArray("list") != null && result.getJSONArray("list").length() > 0) {
					// Entries come from list[0].body, not from list itself; any further elements
					// of list are ignored.
					jsonList = result.getJSONArray("list").getJSONObject(0).getJSONArray("body");
					for (int i = 0; i < jsonList.length(); i++) {
						JGroupJoin jnoti = new JGroupJoin();
						jnoti.setJson(jsonList.getJSONObject(i));
						list.add(jnoti);
					}
					// title is read after the body loop, so if parsing body throws, title keeps
					// its previous value, which starts as the empty string.
					if (result.getJSONArray("list").getJSONObject(0) != null) {
						title = result.getJSONArray("list").getJSONObject(0).getString("title");
					}

				}

			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
