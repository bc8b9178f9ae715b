package com.fenlabex.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.feed.FriendSpaceFragment;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.DigiStringHttpResponseHandler;
import com.fenlabex.ui.DigiTab;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.FileManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;
import com.zalvano.spycamera.SpyCamActivity;

import java.io.ByteArrayOutputStream;

/**
 * The main frame: a tab bar over a pager of the tab fragments. A click on the current tab sends
 * OnTabButtonClick and a change of tab sends ChangeTabInMainFrame, both with the tab name. It also
 * takes the pictures its tabs pick for the user's avatar (isUploadAvatar) or cover and uploads
 * them.
 */
public class MainFrameFragment extends DigiViewPagerTabFragment {

	public static enum UpdateUI_Param {
		TabName
	}

	private static MainFrameFragment sInstance;
	/**
	 * A tab asked for by setTab, shown at the next resume.
	 */
	private static String sTabName;

	public boolean isUploadAvatar;

	public static MainFrameFragment getInstance() {
		return sInstance;
	}

	public static void setTab(String tabName) {
		sTabName = tabName;
		if (sInstance != null && sInstance.isResumed()) {
			sInstance.showRequestedTab();
		}
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.main_frame;
	}

	@Override
	public int getContentViewId() {
		return R.id.main_frame_pager;
	}

	@Override
	public int getTabViewId() {
		return R.id.main_frame_tabs;
	}

	/**
	 * One tab a fragment: the chat list ("CHAT_MESSAGES"), the friend space ("SOCIAL_FRAME").
	 */
	@Override
	protected void initFragments() {
		simpleAddTab(R.id.tab_chat_messages, "CHAT_MESSAGES", ChatMessagesFragment.class);
		simpleAddTab(R.id.tab_friends, "FRIENDS", FriendsFragment.class);
		simpleAddTab(R.id.tab_social_frame, "SOCIAL_FRAME", FriendSpaceFragment.class);
		simpleAddTab(R.id.tab_call_log, "CALL_LOG", CallLogFragment.class);
		simpleAddTab(R.id.tab_settings, "SETTINGS", DigiSettingsFragment.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		showRequestedTab();
	}

	@Override
	public void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}

	private void showRequestedTab() {
		if (sTabName != null && getTabView() != null) {
			activeTab(sTabName);
			sTabName = null;
		}
	}

	@Override
	public void applySelfActionBar() {
		if (parentActivity == null) {
			return;
		}
		ActionBar actionBar = parentActivity.getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setSubtitle(null);
		actionBar.setTitle(R.string.app_name);
	}

	@Override
	public void onTabChanged(String tabName, DigiTab tab) {
		super.onTabChanged(tabName, tab);
		BroadcastCenter.getInstance().send(BroadcastId.ChangeTabInMainFrame, tabBundle(tabName));
	}

	@Override
	public void onTabNotChanged(String tabName, DigiTab tab) {
		super.onTabNotChanged(tabName, tab);
		BroadcastCenter.getInstance().send(BroadcastId.OnTabButtonClick, tabBundle(tabName));
	}

	private static Bundle tabBundle(String tabName) {
		Bundle bundle = new Bundle();
		bundle.putString(UpdateUI_Param.TabName.name(), tabName);
		return bundle;
	}

	/**
	 * A picked picture goes to the crop screen; a taken or cropped one, left as temp.jpg in the
	 * image cache, is uploaded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		if (requestCode == SpyCamActivity.REQUEST_PHOTOZOOM) {
			if (data != null && data.getData() != null) {
				SpyCamActivity.startPhotoZoom(this, data.getData());
			}
		} else if (requestCode == SpyCamActivity.REQUEST_TAKEPHOTO
				|| requestCode == SpyCamActivity.REQUEST_PHOTORESULT) {
			uploadPhoto(FileManager.getImageCachePath(GlobalContextHelper.getContext())
					+ SpyCamActivity.PhotoTempSaveName);
		}
	}

	private void uploadPhoto(final String path) {
		Bitmap bitmap = Utils.readFileAndResize(path, 640);
		if (bitmap == null) {
			Toast.makeText(GlobalContextHelper.getContext(), R.string.app_out_of_memory, Toast.LENGTH_LONG).show();
			return;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		byte[] data = os.toByteArray();

		if (isUploadAvatar) {
			NetworkEngine.getSingleton().updateMyIcon("jpg", data, new DigiJsonHttpResponseHandler() {
				@Override
				public void onFinish(FastJSONObject result) {
					if (uploaded(result)) {
						MyUserInfo.getSingleton().setAvatarByJson(result);
						sendPhotoChanged(BroadcastId.NotificationAvatarChanged, path);
					}
				}
			});
		} else {
			NetworkEngine.getSingleton().updateUserBg("jpg", data, new DigiStringHttpResponseHandler() {
				@Override
				public void onFinish(String content) {
					FastJSONObject result = null;
					if (content != null) {
						if (content.startsWith("for (;;);")) {
							content = content.substring("for (;;);".length()).trim();
						}
						result = JSON.parseObject(content);
					}
					if (uploaded(result)) {
						if (result.has("bgurl")) {
							MyUserInfo.getSingleton().getUserBean().setBackgroud(result.getString("bgurl"));
						}
						sendPhotoChanged(BroadcastId.NotificationUserBgChanged, path);
					}
				}
			});
		}
	}

	/**
	 * False, after telling the user why, when the upload failed.
	 */
	private boolean uploaded(FastJSONObject result) {
		if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
			return true;
		}
		if (getActivity() != null) {
			DialogBuilder.alert(getActivity(), ERROR_CODE.getSystemErrorMsg(GlobalContextHelper.getContext(), result),
					getString(R.string.app_tip));
		}
		return false;
	}

	/**
	 * The keys are the names of Notifications.NotiParam; group 0 is the image views' default cache
	 * group.
	 */
	private static void sendPhotoChanged(BroadcastId id, String path) {
		Bundle bundle = new Bundle();
		bundle.putString("LocalFilePath", path);
		bundle.putInt("LocalGroupId", 0);
		BroadcastCenter.getInstance().send(id, bundle);
	}
}
