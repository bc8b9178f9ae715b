/*
 * Parses one chat message from server JSON into public fields. setJSONObject reads the top-level
 * sender, receiver, server time and msgId first. It then reads the nested "msg" object for text,
 * deleted state, bubble, images with their sizes and voice data, and finally "sender_user" for the
 * display name and avatar. Keys checked with has leave their fields at earlier values when absent.
 * An exception is printed and stops parsing, leaving the fields set so far.
 */
package com.fenlabex.baseinfo;

import android.graphics.Point;

import com.alibaba.fastjson.FastJSONObject;

public class JChatMsg {
	public int from;
	public int to;
	public long timeSvr;
	public String text;
	public String messageId;
	public int fileSize;
	public String firstImageUrl;
	public String avatarForGroup;
	public String nameForGroup;
	public int resource_type;
	public boolean isDel;
	public String original;
	public Point original_size;
	public String photo2;
	public Point photo2_size;
	public String photo1;
	public Point photo1_size;
	public String sticker;
	public int psticker;
	public String original_v;
	public FastJSONObject voice;
	public String voice_time;
	public int is_voice_played;/* 0 未播放 1已播放 */
	public String bubbleName;
	public String msgId;
	/** The entry as the server sent it, for what a kind of message reads itself. */
	public FastJSONObject json;
	
	public void setJSONObject(FastJSONObject json){
		this.json = json;
		try{
			if(json.has("from")){
	    		this.from = json.getIntValue("from");
	    	}
			if(json.has("to")){
				this.to = json.getIntValue("to");
			}
			 
			if(json.has("s_tm")){
				this.timeSvr = json.getLong("s_tm");
			} 
			if(json.has("msgId")){
				this.msgId = json.getString("msgId");
			} 
			    	
	    	FastJSONObject msg = json.getJSONObject("msg");
	    	if(msg.has("text")){
	    		this.text = msg.getString("text");
	    	}
	    	
	    	// Any nonzero msg_status marks the message deleted.
	    	this.isDel = (msg.optInt("msg_status") != 0);
	    	
	    	if(msg.has("messageId")){
	    		this.messageId = msg.getString("messageId");
	    	}
	    	
	    	// Both a missing key and an empty string end up as "default".
	    	this.bubbleName = msg.optString("bubbleName", "default");
	    	if ("".equals(this.bubbleName)) {
	    		this.bubbleName = "default";
	    	}
	    	
	    	if(msg.has("images")){
	    		FastJSONObject images = msg.getJSONObject("images");
	    		if(images != null){
		    		if(images.has("original")){
			    		this.original = images.getString("original");
		    		}
		    		if(images.has("photo2")){
		    			this.photo2 = images.getString("photo2");
		    		}		    		
		    		if(images.has("photo1")){
		    			this.photo1 = images.getString("photo1");
		    		}
		    		
		    		this.sticker = images.optString("sticker", null);
					this.psticker = images.optInt("psticker");
		    		this.fileSize = images.optInt("fileSize");
		    		this.firstImageUrl = images.optString("firstImageUrl",null);
		    		
		    		// Each size object becomes a Point with x taken from width and y from height.
		    		if(images.has("original_size")){
		    			FastJSONObject sizeObj = images.getJSONObject("original_size");  		
		    			this.original_size = new Point(0, 0);
		    			this.original_size.x = sizeObj.getIntValue("width");
		    			this.original_size.y = sizeObj.getIntValue("height");
		    		}
		    		
		    		if(images.has("photo1_size")){
		    			FastJSONObject sizeObj = images.getJSONObject("photo1_size");  		
		    			this.photo1_size = new Point(0, 0);
		    			this.photo1_size.x = sizeObj.getIntValue("width");
		    			this.photo1_size.y = sizeObj.getIntValue("height");
		    		}
		    		
		    		if(images.has("photo2_size")){
		    			FastJSONObject sizeObj = images.getJSONObject("photo2_size");  		
		    			this.photo2_size = new Point(0, 0);
		    			this.photo2_size.x = sizeObj.getIntValue("width");
		    			this.photo2_size.y = sizeObj.getIntValue("height");
		    		}
		    		
	    		}
	    	}
	    	
	    	if(msg.has("voice")){
		    	this.voice = msg.getJSONObject("voice");
		    	if(this.voice!=null){
		    		if(this.voice.has("original")){
		    			this.original_v = this.voice.getString("original");
		    		}
		    		if(this.voice.has("voice_time")){
		    			this.voice_time  = this.voice.getString("voice_time");
		    		}
		    		if(this.voice.has("is_voice_played")){
		    			// The played flag may arrive as an integer or a boolean: true becomes 1
		    			// and false becomes 0, and other types are read as an int. A missing key
		    			// gives 0.
		    			Object isRead = this.voice.get("is_voice_played");
		    			if(isRead instanceof Integer){
		    				this.is_voice_played = this.voice.getIntValue("is_voice_played");
		    			}else if(isRead instanceof Boolean){
		    				boolean rd = this.voice.getBoolean("is_voice_played");
		    				is_voice_played = (rd == true) ? 1 : 0;
		    			}else{
		    				this.is_voice_played = this.voice.getIntValue("is_voice_played");
		    			}
		    			
		    		}else{
		    			this.is_voice_played = 0;
		    		}
		    	}
	    	}
	    	
	    	if(json.has("sender_user")){
	    		FastJSONObject sender_user = json.getJSONObject("sender_user");
	    		if(sender_user.has("profile_image_url")){
	    			this.avatarForGroup = sender_user.getString("profile_image_url");
	    		}
	    		String alias = sender_user.optString("alias",null);/* 备注名 */
	    		String name = sender_user.optString("name", null);/* 真实姓名 */
	    		// The alias wins unless it is null or empty; otherwise the name is used, and it
	    		// may itself be null.
	    		if(alias == null || alias.equals("")){
	    			this.nameForGroup = name;
	    		}else{
	    			this.nameForGroup = alias;
	    		}  
	    	}
	    	// Read last, so an exception earlier in parsing leaves resource_type unset.
	    	this.resource_type = msg.optInt("resource_type");
		}catch (Throwable e) {			
			e.printStackTrace();
		}
	}
}
