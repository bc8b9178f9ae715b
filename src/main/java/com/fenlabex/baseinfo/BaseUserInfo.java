/*
 * Holds profile fields beyond those of UserBean: email, Facebook id, location, online status, and
 * privacy and sharing flags, all as strings. parseJson fills them from a server JSON object after
 * the base parse and copies only keys that are present, so absent keys keep earlier values.
 * copyData overwrites each of them from another instance, then marks the data as current and
 * refreshes the UI.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

public class BaseUserInfo extends UserBean {
	protected String email;
	protected String facebookId;
	protected String location;
	/**
	 * Keeps this default until set or copied; parseJson reads no online-status key.
	 */
	protected String onlineStatus = "online";
	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String PROFILE_IMAGE_URL = "profile_image_url";
	public static final String PROFILE_IMAGE_URL2 = "profile_image_url2";
	public static final String PROFILE_IMAGE_URL3 = "profile_image_url3";
	public static final String PROFILE_IMAGE_URL4 = "profile_image_url4";
	public static final String EMAIL_F = "email";
	public static final String FACEBOOK_F = "fbuid";
	public static final String LOCATION = "location";
	public static final String DESCRIPTION = "description";
	/**
	 * The "-1" defaults for the sharing flags survive any JSON that lacks share_fb or share_tw.
	 */
	public String share_fb = "-1";
	public String share_tw = "-1";
	public String allow_follow;
	public String allow_friend;
	public String family_safe;

	@Override
	public void copyData(UserBean info) {
		super.copyData(info);
		
		// info must be a BaseUserInfo; any other UserBean throws ClassCastException after
		// super.copyData has already applied the base fields.
		BaseUserInfo newInfo = (BaseUserInfo)info;
		this.email = newInfo.email;
		this.facebookId = newInfo.facebookId;
		this.location = newInfo.location;
		this.onlineStatus = newInfo.onlineStatus;
		this.family_safe = newInfo.family_safe;
		this.allow_follow = newInfo.allow_follow;
		this.allow_friend = newInfo.allow_friend;
		this.share_fb = newInfo.share_fb;
		this.share_tw = newInfo.share_tw;
		
		// The flags are set after every field is copied, so updateUI sees complete, current data
		// that is no longer loading.
		mIsNewest = true;
		mIsLoadingNew = false;
		updateUI();
	}
	
	@Override
	public void parseJson(FastJSONObject result, boolean ignoreSet) {
		
		super.parseJson(result, ignoreSet);
		// An exception on any key stops the remaining keys and is only printed: fields read before
		// it keep their new values and later ones keep their old values.
		try {
            if (result.has(EMAIL_F)) {
                setEmail(result.getString(EMAIL_F));
            }
            if (result.has(FACEBOOK_F)) {
                setFacebookId(result.getString(FACEBOOK_F));
            }
            if (result.has(LOCATION)) {
                setLocation(result.getString(LOCATION));
            }
            if(result.has("family_safe")){
            	family_safe = result.getString("family_safe");
            }
            if(result.has("allow_follow")){
            	allow_follow = result.getString("allow_follow");
            }
            if(result.has("allow_friend")){
            	allow_friend = result.getString("allow_friend");
            }
            if(result.has("share_fb")){
            	share_fb = result.getString("share_fb");
            }
            if(result.has("share_tw")){
            	share_tw = result.getString("share_tw");
            }
        }catch (Throwable t) {
            t.printStackTrace();
        }
	}
	
    public String getEmail() {
        return email;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public String getFacebookId() {
        return facebookId;
    }
    
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }
    
    public String getLocation() {
        return location;
    }
    
    public void setLocation(String location) {
        this.location = location;
    }
    
    public String getFamily_safe() {
		return family_safe;
	}

	public void setFamily_safe(String family_safe) {
		this.family_safe = family_safe;
	}

	public String getAllow_follow() {
		return allow_follow;
	}

	public void setAllow_follow(String allow_follow) {
		this.allow_follow = allow_follow;
	}

	public String getAllow_friend() {
		return allow_friend;
	}

	public void setAllow_friend(String allow_friend) {
		this.allow_friend = allow_friend;
	}

	public String getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(String online_status) {
		this.onlineStatus = online_status;
	}
}
