/*
 * Pairs a JSON object with at most one NotiInfo. Switching to a different NotiInfo, or to null,
 * calls setInvalid on the previous one. clear() empties the JSON but keeps the NotiInfo.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;

public class NotiInfoWrapper {
	private FastJSONObject mJson;
	
	private NotificationInfoManager.NotiInfo mNotiInfo;
	
	public NotiInfoWrapper() {
		mJson = new FastJSONObject();
	}
	
	protected FastJSONObject getJson() {
		return mJson;
	}
	
	protected void setNotiInfo(NotificationInfoManager.NotiInfo info) {
		if (info != mNotiInfo) {
			if (mNotiInfo != null) {
				reset();
			}
			mNotiInfo = info;
		}
	}
	
	protected NotificationInfoManager.NotiInfo getNotiInfo() {
		return mNotiInfo;
	}
	
	private void reset() {
		if (mNotiInfo != null) {
			mNotiInfo.setInvalid();
			mNotiInfo = null;
		}
	}
	
	public void clear() {		
		mJson.clear();
	}
}
