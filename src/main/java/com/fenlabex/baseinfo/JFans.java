/*
 * Copies a follower record's fields from JSON and keeps the whole object in json. Each field is
 * set only when its key exists, so absent keys keep earlier values. An exception is printed and
 * stops copying at that point.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

public class JFans {
	public String uid;
	public String profile_image_url;
	public String vip;
	public String user_remark;
	public String sex;
	public String address;
	public String name;
	public String realname;
	public String follow_id;
	public String follow_uid;
	public boolean isFollow;
	public FastJSONObject json;
	
	public void setJson(FastJSONObject json){
		try {
			
			// Stored first, so the raw object is kept even if a later read throws.
			this.json = json;
			
			if(json.has("uid")){
				this.uid  = json.getString("uid");
			}
			if(json.has("profile_image_url")){
				this.profile_image_url  = json.getString("profile_image_url");
			}
			if(json.has("vip")){
				this.vip  = json.getString("vip");
			}
			if(json.has("user_remark")){
				this.user_remark  = json.getString("user_remark");
			}
			if(json.has("sex")){
				this.sex  = json.getString("sex");
			}
			if(json.has("address")){
				this.address  = json.getString("address");
			}
			if(json.has("name")){
				this.name  = json.getString("name");
			}
			if(json.has("realname")){
				this.realname  = json.getString("realname");
			}
			if(json.has("follow_id")){
				this.follow_id  = json.getString("follow_id");
			}
			if(json.has("follow_uid")){
				this.follow_uid  = json.getString("follow_uid");
			}
			if(json.has("isFollow")){
				this.isFollow  = json.getBoolean("isFollow");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
