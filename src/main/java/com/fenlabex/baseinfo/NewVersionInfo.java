/*
 * Holds the newest version name and download URL reported by the server, whether from cache or
 * network, and answers two questions: whether the installed app is already at least that version,
 * and whether a given RedPointType was last acknowledged for it. Version strings are compared
 * numerically, segment by segment, in compare. setLocalNewest records the acknowledged version per
 * RedPointType, and isLocalNewest compares against that record, falling back to the installed
 * version. Changes are announced with a NewVersionInfo broadcast.
 */
package com.fenlabex.baseinfo;

import android.content.SharedPreferences;

import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.global.context.helper.GlobalContextHelper;

public class NewVersionInfo implements NetworkEngine.GetDataListener<String[]> {
	//// Single //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static NewVersionInfo sSingleton = new NewVersionInfo();
	
	public static NewVersionInfo getSingleton() {
		return sSingleton;
	}
	
	
	//// Data //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private String mVersionName;
	private String mDownloadUrl;
	
	/**
	 * Until both server values are known, the app counts as up to date.
	 */
	public boolean isNewestVersion() {
		if (mVersionName == null || mDownloadUrl == null) {
			return true;
		}
		
		String oldVersion = GlobalContextHelper.getSingleton().getVersionName();
		String newVersion = mVersionName;
		return compare(newVersion, oldVersion);
	}
	
	/**
	 * Records the current server version as seen for this red point. Before any server data has
	 * arrived, nothing is written.
	 */
	public void setLocalNewest(RedPointType redPointType) {
		if (mVersionName == null) {
			return;
		}
		SharedPreferences.Editor editor = ConfigManager.getSingleton().getEditorMySelf(NewVersionInfo.class.getName());
		editor.putString("red_point_new_version." + redPointType.name(), mVersionName);
		editor.commit();
	}
	
	/**
	 * A stored version counts only if it is newer than the installed one. For example, with stored
	 * "1.2", installed "1.5" and server "1.6", the installed "1.5" is used and the result is
	 * false. After setLocalNewest stores "1.6", the result is true.
	 */
	public boolean isLocalNewest(RedPointType redPointType) {
		if (mVersionName == null || mDownloadUrl == null) {
			return true;
		}
		SharedPreferences preferences = ConfigManager.getSingleton().getPreferencesMyself(NewVersionInfo.class.getName());
		String oldVersion = preferences.getString("red_point_new_version." + redPointType.name(), null);
		String newVersion = mVersionName;
		String localOldVersion = GlobalContextHelper.getSingleton().getVersionName();
		if (oldVersion == null || compare(oldVersion, localOldVersion)) {
			oldVersion = localOldVersion;
		}
		return compare(newVersion, oldVersion);
	}
	
	// Returns true if oldVersion is not older than newVersion, comparing dot-separated numbers.
	private boolean compare(String newVersion, String oldVersion) {
		if (oldVersion == null) {
			if (newVersion == null) {
				return true;
			}
			else {
				return false;
			}
		}
		
		String[] ovs = oldVersion.split("\\.");
		String[] nvs = newVersion.split("\\.");
		for (int i = 0; i < ovs.length; i++) {
			if (i < nvs.length) {
				int tempOld = Integer.parseInt(ovs[i]);
				int tempNew = Integer.parseInt(nvs[i]);
				if (tempOld < tempNew) {
					return false;
				}
				if (tempOld > tempNew) {
					return true;
				}
			}
		}
		for (int i = ovs.length; i < nvs.length; i++) {
			if (Integer.parseInt(nvs[i]) > 0) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onGetDataCache(String[] cache) {
		// Both fields are required; a partial payload leaves the previous values in place.
		if (cache[0] == null || cache[1] == null) {
			return;
		}
		
		mVersionName = cache[0];
		mDownloadUrl = cache[1];
		updateUI();
	}

	@Override
	public void onGetData(String[] data) {
		if (data[0] == null || data[1] == null) {
			return;
		}
		
		mVersionName = data[0];
		mDownloadUrl = data[1];
		updateUI();
	}

	/**
	 * Broadcasts even on failure, with whatever values are already held.
	 */
	@Override
	public void onGetDataError(ERROR_CODE.ErrorInfo errorInfo) {
		updateUI();
	}
	
	public void loadNewest() {
		// Alpha builds never query the server.
		if (AVC.compile_version == AVC.CompileVersion.alpha) {
			return;
		}
		NetworkEngine.getSingleton().getNewVersionInfo(this);
	}
	
	//// UI //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public String getName() {
		return mVersionName;
	}
	
	public String getDownloadUrl() {
		return mDownloadUrl;
	}
	
	private void updateUI() {
		BroadcastCenter.getInstance().send(BroadcastId.NewVersionInfo);
	}
}
