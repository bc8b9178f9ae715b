package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.utils.Utils;

import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Notification feed entry filled from JSON. It keeps the raw object and its string form alongside
 * the parsed fields.
 */
public class NotiFeedBean implements Serializable, Comparable<NotiFeedBean> {
	private static final long serialVersionUID = 1L;
	
	private long id;
	private String type;
	private int num;
	private String notiAbstract;
	private int target_id;
	private int lasttime;
	private String name;
	private String icon2;
	private String msg_text_type;
	private int userCount;
	private String last_word;
	private String profile_image_url;
	private String screen_name;
	/**
	 * Not read from JSON; it changes only through setNew.
	 */
	private boolean isNew = false;
	
	public FastJSONObject postJso;
	public String postJsoStr;

	private int notify_type, notify_uid, feed_uid, feed_type, action_time;
	private long comment_id, feed_id;
	private String comment_text, feed_text;
	public UserBean userBean;
	private ArrayList<VideoAlbumUploadInfo> source_info = new ArrayList<VideoAlbumUploadInfo>();

	public NotiFeedBean() {
	}

	public NotiFeedBean(long notifyId, int notifyType, int notifyUid, long commentId, String commentText,
			long feedId, int feedUid, String feedText, int feedType, int actionTime) {
		id = notifyId;
		notify_type = notifyType;
		notify_uid = notifyUid;
		comment_id = commentId;
		comment_text = commentText;
		feed_id = feedId;
		feed_uid = feedUid;
		feed_text = feedText;
		feed_type = feedType;
		action_time = actionTime;
		// The list screen reads the list's form (types in the server's numbering): a notification
		// restored from the cache has only the feed's form.
		type = new String[] {"", "noti_feed_like", "noti_feed_comment", "noti_follow", "noti_friend"}[notifyType < 0 || notifyType > 4 ? 0 : notifyType];
		target_id = (int) (feedId != 0 ? feedId : notifyUid);
		lasttime = actionTime;
	}

	/** Newest (highest id) first. */
	public int compareTo(NotiFeedBean other) {
		return Long.compare(other.id, id);
	}

	/** The pictures and videos of the post the notification is about. */
	public ArrayList<VideoAlbumUploadInfo> getSource_info() {
		return source_info;
	}

	public int getNotify_type() {
		return notify_type;
	}

	public int getNotify_uid() {
		return notify_uid;
	}

	public long getComment_id() {
		return comment_id;
	}

	public String getComment_text() {
		return comment_text;
	}

	public long getFeed_id() {
		return feed_id;
	}

	public int getFeed_uid() {
		return feed_uid;
	}

	public String getFeed_text() {
		return feed_text;
	}

	public int getFeed_type() {
		return feed_type;
	}

	public int getAction_time() {
		return action_time;
	}
	
	/**
	 * @return the isNew
	 */
	public boolean isNew() {
		return isNew;
	}

	/**
	 * @param isNew
	 *            the isNew to set
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the num
	 */
	public int getNum() {
		return num;
	}

	/**
	 * @param num
	 *            the num to set
	 */
	public void setNum(int num) {
		this.num = num;
	}

	/**
	 * @return the notiAbstract
	 */
	public String getNotiAbstract() {
		return notiAbstract;
	}

	/**
	 * @param notiAbstract
	 *            the notiAbstract to set
	 */
	public void setNotiAbstract(String notiAbstract) {
		this.notiAbstract = notiAbstract;
	}

	/**
	 * @return the target_id
	 */
	public int getTarget_id() {
		return target_id;
	}

	/**
	 * @param target_id
	 *            the target_id to set
	 */
	public void setTarget_id(int target_id) {
		this.target_id = target_id;
	}

	/**
	 * @return the lasttime
	 */
	public int getLasttime() {
		return lasttime;
	}

	/**
	 * @param lasttime
	 *            the lasttime to set
	 */
	public void setLasttime(int lasttime) {
		this.lasttime = lasttime;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the msg_text_type
	 */
	public String getMsg_text_type() {
		return msg_text_type;
	}

	/**
	 * @param msg_text_type
	 *            the msg_text_type to set
	 */
	public void setMsg_text_type(String msg_text_type) {
		this.msg_text_type = msg_text_type;
	}

	/**
	 * @return the icon2
	 */
	public String getIcon2() {
		return icon2;
	}

	/**
	 * @param icon2
	 *            the icon2 to set
	 */
	public void setIcon2(String icon2) {
		this.icon2 = icon2;
	}

	/**
	 * @return the userCount
	 */
	public int getUserCount() {
		return userCount;
	}

	/**
	 * @param userCount
	 *            the userCount to set
	 */
	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	/**
	 * @return the last_word
	 */
	public String getLast_word() {
		return last_word;
	}

	/**
	 * @param last_word
	 *            the last_word to set
	 */
	public void setLast_word(String last_word) {
		this.last_word = last_word;
	}

	/**
	 * @return the profile_image_url
	 */
	public String getProfile_image_url() {
		return profile_image_url;
	}

	/**
	 * @param profile_image_url
	 *            the profile_image_url to set
	 */
	public void setProfile_image_url(String profile_image_url) {
		this.profile_image_url = profile_image_url;
	}

	/**
	 * @return the screen_name
	 */
	public String getScreen_name() {
		return screen_name;
	}

	/**
	 * @param screen_name
	 *            the screen_name to set
	 */
	public void setScreen_name(String screen_name) {
		this.screen_name = screen_name;
	}

	/**
	 * A parse failure is printed and swallowed. The bean is returned unchanged for chaining.
	 */
	public NotiFeedBean setJsonStr(String jsoStr) {
		try {
			setJson(JSON.parseObject(jsoStr));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Only keys present in the JSON overwrite fields; absent keys keep their earlier values. An
	 * exception stops parsing midway, leaving the fields set before it in place.
	 */
	public NotiFeedBean setJson(FastJSONObject jso) {
		try {
			// The raw object is stored before any field is read. A null argument sets postJso to
			// null, and the exception from toString is then caught.
			this.postJso = jso;
			this.postJsoStr = jso.toString();
			if (jso.has("id")) {
				id = jso.getIntValue("id");
			}
			if (jso.has("type")) {
				type = jso.getString("type");
			}
			if (jso.has("num")) {
				num = jso.getIntValue("num");
			}
			if (jso.has("target_id")) {
				target_id = jso.getIntValue("target_id");
			}
			if (jso.has("abstract")) {
				notiAbstract = jso.getString("abstract");
			}
			if (jso.has("lasttime")) {
				// When Utils.isEmpty reports the value, lasttime is set to 0 without parsing it as
				// a number.
				if (Utils.isEmpty(jso.getString("lasttime")))
					lasttime = 0;
				else
					lasttime = jso.getIntValue("lasttime");
			}
			if (jso.has("icon2")) {
				icon2 = jso.getString("icon2");
			}
			if (jso.has("msg_text_type")) {
				msg_text_type = jso.getString("msg_text_type");
			}
			if (jso.has("userCount")) {
				userCount = jso.getIntValue("userCount");
			}
			if (jso.has("last_word")) {
				last_word = jso.getString("last_word");
			}
			if (jso.has("type")) {
				type = jso.getString("type");
			}
			if (jso.has("user")) {
				// The nested user object supplies the profile image URL and screen name.
				FastJSONObject userjso = jso.getJSONObject("user");
				if (userjso.has("profile_image_url")) {
					profile_image_url = userjso.getString("profile_image_url");
				}
				if (userjso.has("screen_name")) {
					screen_name = userjso.getString("screen_name");
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return this;
	}
}
