/*
 * Holds a user as embedded in a notification, copied key by key from a JSON object whose reference
 * is kept in json. Counts arrive in mixed forms: statuses_count, followers_count and fans_count
 * are kept as strings, while friends_count and favourites_count are ints. setJson reads inside one
 * try, so an exception at any key leaves that key and every later one unread.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

public class JNotiUser {
	/**
	 * Every string field except profile_image_url and mobile starts as the empty string, so an
	 * absent key yields "" rather than null; those two stay null when absent.
	 */
	public String location = "";
	public String statuses_count = "";
	public String id = "";
	public String description = "";
	public String name = "";
	public String domain = "";
	public String gender = "";
	public String screenName = "";
	public String followers_count = "";

	public String profile_image_url;
	public String mobile; // phone
	public String isReceivePush = "";
	public String fans_count = "";
	public String original_name = "";
	/**
	 * On a new instance, numeric and boolean fields stay 0 and false when their keys are absent.
	 */
	public int friends_count;
	public int favourites_count;
	public boolean verified;
	public int from_type;
	public int isFollow;
	public int isFriend;
	public long last_time;
	public boolean geo_enabled;

	public FastJSONObject json; 

	public void setJson(FastJSONObject tmp) {
		try {
			this.json = tmp;
			if (tmp.has("isFollow"))
				isFollow = tmp.getIntValue("isFollow");

			if (tmp.has("geo_enabled"))
				geo_enabled = tmp.getBoolean("geo_enabled");

			if (tmp.has("location"))
				location = tmp.getString("location");

			if (tmp.has("statuses_count"))
				statuses_count = tmp.getString("statuses_count");
			
			if (tmp.has("id"))
				id = tmp.getString("id");
			if (tmp.has("isFriend"))
				isFriend = tmp.getIntValue("isFriend");
			
			if (tmp.has("favourites_count"))
				favourites_count = tmp.getIntValue("favourites_count");
			if (tmp.has("verified"))
				verified = tmp.getBoolean("verified");

			if (tmp.has("description"))
				description = tmp.getString("description");

			if (tmp.has("friends_count"))
				friends_count = tmp.getIntValue("friends_count");
			
			if (tmp.has("name"))
				name = tmp.getString("name");

			if (tmp.has("domain"))
				domain = tmp.getString("domain");			
			
			if (tmp.has("from_type"))
				from_type = tmp.getIntValue("from_type");

			if (tmp.has("gender"))
				gender = tmp.getString("gender");
			
			if (tmp.has("screenName"))
				screenName = tmp.getString("screenName");

			if (tmp.has("followers_count"))
				followers_count = tmp.getString("followers_count");
			
			if (tmp.has("profile_image_url"))
				profile_image_url = tmp.getString("profile_image_url");

			if (tmp.has("mobile"))
				mobile = tmp.getString("mobile");
			
			if (tmp.has("isReceivePush"))
				isReceivePush = tmp.getString("isReceivePush");

			if (tmp.has("fans_count"))
				fans_count = tmp.getString("fans_count");
			
			if (tmp.has("original_name"))
				original_name = tmp.getString("original_name");

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
