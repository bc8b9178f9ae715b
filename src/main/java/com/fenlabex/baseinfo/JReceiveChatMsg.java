/*
 * Parses one chat message from the server. Sender and recipient come from the outer object;
 * message id, times, text and optional image and voice data come from its nested msg object. Image
 * sizes become android Point values, and the voice played flag is normalised to an int. Everything
 * is read inside one try, so an exception stops parsing at that step and leaves later fields at
 * their defaults or earlier values.
 */
package com.fenlabex.baseinfo;

import android.graphics.Point;

import com.alibaba.fastjson.FastJSONObject;

public class JReceiveChatMsg {
	public int to;
	public String to_name;
	public String to_photo;
	public String from_name;
	public String from_photo;
	public int from;
	public String type;
	public boolean isDel;
	public int prev_id;
	public int messageId;
	public long clientTime;
	public long serverTime;
	public String msgId;
	public long time;
	public String text;
	public String original;
	public Point original_size;
	public String photo1;
	public Point photo1_size;
	public String photo2;
	public Point photo2_size;
	public String sticker;
	public int psticker;
	public int fileSize;

	public int is_voice_played;
	public int resource_type;
	public String original_v;
	public String voice_time;
	public String bubbleName;

	public String to_displayName;
	
	public int app_source = 0;
	
	public FastJSONObject images;
	public FastJSONObject voice;
	public String firstImageUrl;
	/** The entry as the server sent it, for what a kind of message reads itself. */
	public FastJSONObject json;

	public void setJSONObject(FastJSONObject json) {
		this.json = json;
		try {
			// Only to and the to_ fields are guarded by has; from_name, from_photo, from, type and
			// the msg block are read unconditionally.
			if (json.has("to"))
				to = json.getIntValue("to");
			from_name = json.getString("from_name");
			from_photo = json.getString("from_photo");
			from = json.getIntValue("from");
			type = json.getString("type");

			// isDel is true only for a nonzero del_msg value.
			isDel = json.optInt("del_msg") != 0;
			FastJSONObject msg = json.getJSONObject("msg");
			prev_id = msg.optInt("prev_id");
			msgId = msg.getString("msgID");
			time = msg.getLong("time");
			text = msg.getString("text");
			messageId = msg.optInt("messageId");
			clientTime = msg.getLong("clientTime");
			serverTime = msg.getLong("serverTime");

			if (msg.has("app_source"))
				app_source = msg.getIntValue("app_source");
			
			if (json.has("to_name"))
				to_name = json.getString("to_name");
			if (json.has("to_photo"))
				to_photo = json.getString("to_photo");
			// bubbleName falls back to "default" both when the key is missing and when it holds an
			// empty string.
			bubbleName = msg.optString("bubbleName", "default");
			if ("".equals(bubbleName)) {
				bubbleName = "default";
			}

			if (json.has("to_displayName"))
				to_displayName = json.getString("to_displayName");

			if (msg.has("images")) {
				images = msg.getJSONObject("images");
				if (images != null) {
					if (images.has("original"))
						original = images.getString("original");
					if (images.has("photo2"))
						photo2 = images.getString("photo2");
					if (images.has("photo1"))
						photo1 = images.getString("photo1");
					sticker = images.optString("sticker", null);
					psticker = images.optInt("psticker");
					fileSize = images.optInt("fileSize");
					firstImageUrl = images.optString("firstImageUrl", null);

					// Each size object gives width and height, stored as the x and y of a new
					// Point; for example, width 640 and height 480 give Point(640, 480).
					if (images.has("original_size")) {
						FastJSONObject o = images.getJSONObject("original_size");
						original_size = new Point(0, 0);
						original_size.x = o.getIntValue("width");
						original_size.y = o.getIntValue("height");
					}

					if (images.has("photo1_size")) {
						FastJSONObject o = images.getJSONObject("photo1_size");
						photo1_size = new Point(0, 0);
						photo1_size.x = o.getIntValue("width");
						photo1_size.y = o.getIntValue("height");
					}

					if (images.has("photo2_size")) {
						FastJSONObject o = images.getJSONObject("photo2_size");
						photo2_size = new Point(0, 0);
						photo2_size.x = o.getIntValue("width");
						photo2_size.y = o.getIntValue("height");
					}
				}
			}
			if (msg.has("voice")) {
				voice = msg.getJSONObject("voice");
				if (voice != null) {
					if (voice.has("original"))
						original_v = voice.getString("original");
					if (voice.has("voice_time"))
						voice_time = voice.getString("voice_time");

					// is_voice_played may arrive as a number or a boolean. An Integer is kept as
					// is, true becomes 1, and false leaves the field unchanged. Any other type is
					// read through getIntValue, and a missing key sets 0.
					if (voice.has("is_voice_played")) {
						Object oJB = voice.get("is_voice_played");
						if (oJB instanceof Integer) {
							is_voice_played = voice.getIntValue("is_voice_played");
						} else if (oJB instanceof Boolean) {
							if (voice.getBoolean("is_voice_played")) {
								is_voice_played = 1;
							}
						} else {
							is_voice_played = voice.getIntValue("is_voice_played");
						}
					} else {
						is_voice_played = 0;
					}
				}
			}
			// resource_type is read last, so a failure in the image or voice blocks leaves it
			// unset.
			resource_type = msg.optInt("resource_type");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
