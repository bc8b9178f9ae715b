/*
 * Parses a push message envelope into flat fields: type, chat_data and unread come from the top
 * level, then sender, text, icon, counts and flags come from the optional notification_data
 * object. The numeric strings unread, unreadCnt and userCount are also converted into int fields.
 * All reading happens in one try, so an exception stops at that step and later fields keep their
 * initial values.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

public class JReceiveMessage {
	public String type = "";
	public FastJSONObject notification_data;
	public String from_type = "";
	public String chat_data = "";
	public String unread = "";
	public String sayhi_content = "";
	public String id = "";
	public String text = "";
	public int notiSubType = -1;
	public String profile_image_url = "";
	public String screen_name = "";
	public String unreadCnt = "";
	public int unreadCntInt;
	public String userCount = "";
	public String groupName;
	public String icon;
	public FastJSONObject user;
	public boolean isFromFriend = false;
	public int userCountInt;
	public int triggeruid;
	public int unreadInt;
	public String last_word;
	public String groupInviteUserName = "";
	public int notiType;

	public void setJsonObject(FastJSONObject json) {
		try {

			if (json.has("type"))
				type = json.getString("type");

			if (json.has("chat_data"))
				chat_data = json.getString("chat_data");

			if (json.has("unread"))
				unread = json.getString("unread");
			// When unread is absent, its empty-string default skips the conversion. "3" gives
			// unreadInt 3, while a non-numeric value such as "3a" throws NumberFormatException,
			// which the catch absorbs, ending the parse there.
			if (unread != null && !unread.equals(""))
				unreadInt = Integer.valueOf(unread);

			if (json.has("notification_data")) {
				notification_data = json.getJSONObject("notification_data");
				if (notification_data.has("from_type"))
					from_type = notification_data.getString("from_type");
				if (notification_data.has("sayhi_content"))
					sayhi_content = notification_data.getString("sayhi_content");
				if (notification_data.has("last_word"))
					last_word = notification_data.getString("last_word");
				// When both keys exist, triggeruid overwrites id because it is read second; the
				// same ordering lets icon2 replace icon below.
				if (notification_data.has("id"))
					id = notification_data.getString("id");
				if (notification_data.has("triggeruid"))
					id = notification_data.getString("triggeruid");
				if (notification_data.has("text"))
					text = notification_data.getString("text");
				if (notification_data.has("icon"))
					icon = notification_data.getString("icon");
				if (notification_data.has("icon2"))
					icon = notification_data.getString("icon2");
				if (notification_data.has("type")) {
					notiType = notification_data.getIntValue("type");
				}
				if (notification_data.has("user")) {
					user = notification_data.getJSONObject("user");
					if (user.has("profile_image_url2"))
						profile_image_url = user.getString("profile_image_url2");
					if (user.has("screen_name"))
						screen_name = user.getString("screen_name");
				}
				if (notification_data.has("unreadCnt"))
					unreadCnt = notification_data.getString("unreadCnt");
				if (unreadCnt != null && !unreadCnt.equals(""))
					unreadCntInt = Integer.valueOf(unreadCnt);
				if (notification_data.has("groupName"))
					groupName = notification_data.getString("groupName");
				if (notification_data.has("userCount"))
					userCount = notification_data.getString("userCount");
				if (userCount != null && !userCount.equals(""))
					userCountInt = Integer.valueOf(userCount);
				// Any nonzero isFriend sets isFromFriend; zero or an absent key leaves it false.
				if (notification_data.has("isFriend")) {
					int isfriend = notification_data.getIntValue("isFriend");
					if (isfriend != 0)
						isFromFriend = true;
				}
				// notiSubType stays -1 when subtype is absent, which keeps that case apart from a
				// sent value of 0.
				if (notification_data.has("subtype"))
					notiSubType = notification_data.getIntValue("subtype");

				if (notification_data.has("invited_user"))
					groupInviteUserName = notification_data.getString("invited_user");
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
