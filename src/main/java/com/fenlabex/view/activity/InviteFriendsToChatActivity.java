/*
 * Lets the user add friends to an existing chat session, which is found from the server session id
 * and type in the launching intent. onCreate collects the session's current members, minus the
 * logged-in user, into mAllIdList and mAllUserJsonArray. initList then removes those members from
 * the selectable list. On confirm, a single chat becomes a new temporary chat through
 * CreateTempChatActivity, and its success result is passed back. A discuss session is extended on
 * the server and its stored member data updated at once. Both routes end with result code 10002,
 * carrying a session id and type.
 */
package com.fenlabex.view.activity;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.view.R;
import com.fenlabex.view.chat.Chat;

import java.util.HashSet;
import java.util.List;

/**
 * 邀请朋友加入会话
 */
public class InviteFriendsToChatActivity extends SelectFriendsActivity {
	
	/**
	 * Enum names serve as the extra keys read in onCreate.
	 */
	public enum IntentParam {
		ServerSessionId,
		Type;
	}
	
	/**
	 * Ordinals serve as request codes, so CreateTempChat is 1 and None keeps 0 unused.
	 */
	private enum RequestCode {
		None,
		CreateTempChat;
	}
	
	/**
	 * Stays null when the intent has no extras or the manager finds no matching session; onCreate
	 * then finishes.
	 */
	private ChatSessionInfo mSessionInfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getIntent().getExtras() != null) {
			int serverSessionId = getIntent().getExtras().getInt(IntentParam.ServerSessionId.name());
			ChatSessionInfo.Type type = (ChatSessionInfo.Type) getIntent().getExtras().getSerializable(IntentParam.Type.name());
			mSessionInfo = ChatSessionInfoManager.getSingleton().getSessionByServerId(serverSessionId, type);
		}
		
		if (mSessionInfo != null && mSessionInfo.getUserNameList() != null && mSessionInfo.getUserNameList().length() > 0) {
			try {
				FastJSONArray jsoArray = mSessionInfo.getUserNameList();
				if (jsoArray == null) {
					;
				} else {
					int len = jsoArray.length();
					if (len <= 0) {
						return;
					} else {
						for (int i = 0; i < len; i++) {
							FastJSONObject jso = jsoArray.getJSONObject(i);
							// An entry without a "uid" key gets id 0 and is kept, unless isMyId
							// accepts 0.
							int id = 0;
							if (jso.has("uid")) {
								id = jso.getIntValue("uid");
							}
							// The current user is left out of both collections; onClickOk adds him
							// back.
							if (LoginInfo.getSingleton().isMyId(id)) {
							} else {
								mAllIdList.add(id);
								mAllUserJsonArray.put(jso);
							}
						}
					}
				}
			} catch (Throwable e) {
				// A parse failure is only logged; members read so far are kept and the screen
				// still opens.
				e.printStackTrace();
			}
		}
		
		super.onCreate(savedInstanceState);

		// With no session there is nothing to invite into, so the activity closes right after the
		// parent setup.
		if (mSessionInfo == null) {
			finish();
		} else {
			setTitle(R.string.start_chat);
		}
	}
	
	@Override
	protected void initList() {
		super.initList();
		
		// Every current member is removed, so only friends outside the session can be picked; the
		// break leaves the inner loop right after a removal, before the loop advances on the
		// changed list.
		List<ItemType> mList = getDataList();
		for (Integer id: mAllIdList) {
			for (ItemType item: mList) {
				if (id == item.mUser.getId()) {
					mList.remove(item);
					break;
				}
			}
		}
	}

	@Override
	protected void onClickOk() {
		// Nothing happens when no friend is picked.
		if (!mSelectedUsers.isEmpty()) {
			if (mSessionInfo.getType() == ChatSessionInfo.Type.Single) {
				// The base collections are kept aside and copies are extended, so the restore
				// after createTempChat lets a later confirm start again from only the original
				// members.
				HashSet<Integer> baseIdList = mAllIdList;
				FastJSONArray baseUserJsonArray = mAllUserJsonArray;
				mAllIdList = new HashSet<Integer>(baseIdList);
				mAllUserJsonArray = new FastJSONArray();
				try {
					for (int i = 0; i < baseUserJsonArray.length(); i++) {
						mAllUserJsonArray.put(baseUserJsonArray.getJSONObject(i));
					}
					// The current user is added with id, name and avatar, since onCreate left him
					// out.
					FastJSONObject jso = new FastJSONObject();
					jso.put("uid", LoginInfo.getSingleton().getId());
					jso.put("name", MyUserInfo.getSingleton().getName());
					jso.put("profile_image_url", MyUserInfo.getSingleton().getProfile_image_url());
					mAllIdList.add(LoginInfo.getSingleton().getId());
					mAllUserJsonArray.put(jso);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				// Example: a chat with member 7, current user 1, picking 9 and 12 gives ids {7, 1,
				// 9, 12} for the new temporary chat.
				for (ItemType item: mSelectedUsers) {
					mAllIdList.add(item.mUser.getId());
				}
				createTempChat();
				// Restored after the launch; createTempChat has already written ids and users into
				// the intent as strings.
				mAllIdList = baseIdList;
				mAllUserJsonArray = baseUserJsonArray;
			} else if (mSessionInfo.getServerId() != 0 && mSessionInfo.getType() == ChatSessionInfo.Type.Discuss) {
				// Ids go as an array of quoted strings, e.g. ["9","12"].
				String userList = "[" + getUISelectedUserListStr() + "]";
				NetworkEngine.getSingleton().addFriendtoDiscuss(mSessionInfo.getServerId() + "", userList, "", null);
				
				try {
					FastJSONObject jso = new FastJSONObject();
					jso.put("uid", LoginInfo.getSingleton().getId());
					jso.put("name", MyUserInfo.getSingleton().getName());
					jso.put("profile_image_url", MyUserInfo.getSingleton().getProfile_image_url());
					mAllIdList.add(LoginInfo.getSingleton().getId());
					mAllUserJsonArray.put(jso);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				for (ItemType item: mSelectedUsers) {
					mAllIdList.add(item.mUser.getId());
				}
				backToTempChat(mAllIdList.toString());
			}
		}
	}
	
	/**
	 * Appends one entry per picked user to mAllUserJsonArray, with "mobile" only when known. It
	 * then starts CreateTempChatActivity with the id set, the users as JSON text and a title from
	 * getTitleByUserList; onActivityResult handles the outcome.
	 */
	private void createTempChat() {
		String chatTitle = "";
		try {
			for (ItemType map: mSelectedUsers) {
				FastJSONObject jo = new FastJSONObject();
				int userId = map.mUser.getId();
				String name = map.mUser.getShowName();
				String avatar = map.mUser.profile_image_url2;
				jo.put("uid", userId);
				jo.put("name", name);
				jo.put("profile_image_url", avatar);
				if (map.mUser.getMobileNumber() != null) {
					jo.put("mobile", map.mUser.getMobileNumber());
				}
				mAllUserJsonArray.put(jo);
				
				if (userId != LoginInfo.getSingleton().getId()) {
					chatTitle = chatTitle + name + ",";
				}
			}
			if (chatTitle != null &&chatTitle.endsWith(",")) {
				chatTitle.substring(0, chatTitle.length() - 1);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent(this, CreateTempChatActivity.class);
		// HashSet.toString gives text such as "[1, 7, 9]", with no fixed order.
		intent.putExtra(CreateTempChatActivity.IntentParam.Ids.name(), mAllIdList.toString());
		intent.putExtra(CreateTempChatActivity.IntentParam.UsersJson.name(), mAllUserJsonArray.toJSONString());
		String name = ChatSessionInfo.getTitleByUserList(mAllUserJsonArray);
		intent.putExtra(CreateTempChatActivity.IntentParam.Name.name(), name);
		startActivityForResult(intent, RequestCode.CreateTempChat.ordinal());
	}
	
	/**
	 * Builds the same per-user entries as createTempChat, then stores the new id list and member
	 * JSON on the session, saves it to the database and returns result 10002.
	 */
	private void backToTempChat(String strUserIDList) {
		String chatTitle = "";
		try {
			for (ItemType map: mSelectedUsers) {
				FastJSONObject jo = new FastJSONObject();
				int userId = map.mUser.getId();
				String name = map.mUser.getShowName();
				String avatar = map.mUser.profile_image_url2;
				jo.put("uid", userId);
				jo.put("name", name);
				jo.put("profile_image_url", avatar);
				if (map.mUser.getMobileNumber() != null) {
					jo.put("mobile", map.mUser.getMobileNumber());
				}
				mAllUserJsonArray.put(jo);
				
				if (userId != LoginInfo.getSingleton().getId()) {
					chatTitle = chatTitle + name + ",";
				}
			}
			if (chatTitle != null &&chatTitle.endsWith(",")) {
				chatTitle.substring(0, chatTitle.length() - 1);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// strUserIDList is the HashSet.toString text built in onClickOk.
		mSessionInfo.setUserIdListByString(strUserIDList);
		mSessionInfo.setUserNameList(mAllUserJsonArray);
		mSessionInfo.saveToDataBase();
		
		Intent intent = new Intent();
		intent.putExtra(Chat.IntentParam.ServerSessionId.name(), mSessionInfo.getServerId());
		intent.putExtra(Chat.IntentParam.Type.name(), mSessionInfo.getType());
		setResult(10002, intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful temporary-chat creation is forwarded, and the new session's id (0 if
		// absent) and type are returned; any other result leaves this screen open.
		if (requestCode == RequestCode.CreateTempChat.ordinal() &&
			resultCode == CreateTempChatActivity.ResultCode.Success.ordinal()) {
			Intent intent = new Intent();
			int serverSessionId = data.getIntExtra(CreateTempChatActivity.IntentParam.ServerSessionId.name(), 0);
			ChatSessionInfo.Type type = (ChatSessionInfo.Type) data.getSerializableExtra(CreateTempChatActivity.IntentParam.Type.name());
			intent.putExtra(Chat.IntentParam.ServerSessionId.name(), serverSessionId);
			intent.putExtra(Chat.IntentParam.Type.name(), type);
			setResult(10002, intent);
			finish();
		}
	}
	
	/**
	 * Session members other than the current user, filled in onCreate and extended on confirm.
	 */
	private HashSet<Integer> mAllIdList = new HashSet<Integer>();
	private FastJSONArray mAllUserJsonArray = new FastJSONArray();
	/**
	 * Joins the picked users' ids as quoted, comma-separated text, e.g. "9","12"; returns "" when
	 * none are picked.
	 */
	public String getUISelectedUserListStr() {
		String str = "";
		int i = 0;
		for (ItemType item: mSelectedUsers) {
			if (i > 0) {
				str += ",";
			}
			str += "\"" + item.mUser.getId() + "\"";
			i++;
		}
	    return str;
	}
}
