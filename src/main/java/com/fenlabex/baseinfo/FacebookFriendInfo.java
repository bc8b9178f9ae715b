/*
 * Plain holder for one contact entry; FacebookFriendInfoManager fills it from JSON, and the id,
 * icon and friend flag stay 0, null and false when the entry has no user object.
 */
package com.fenlabex.baseinfo;

public class FacebookFriendInfo {
	
	private int mId;
	private String mName;
	private String mFacebook;
	private String mIcon;
	private String mContact_src_icon;
	private boolean mIsFriend;

	public void setId(int id) {
		this.mId = id;
	}
	public int getId() {
		return mId;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getName() {
		return mName;
	}
	public void setFacebook(String facebook) {
		this.mFacebook = facebook;
	}
	public String getFacebook() {
		return mFacebook;
	}
	public void setContactIcon(String icon) {
		this.mContact_src_icon = icon;
	}
	public String getContactIcon() {
		return mContact_src_icon;
	}
	public void setIcon(String icon) {
		this.mIcon = icon;
	}
	public String getIcon() {
		return mIcon;
	}
	public void setIsFriend(boolean isFriend) {
		this.mIsFriend = isFriend;
	}
	public boolean isFriend() {
		return mIsFriend;
	}
}
