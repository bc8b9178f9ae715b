/*
 * Lets the user pick friends and opens a chat with them, handing the chosen session to the
 * overridable processChatSessionInfo hook. A single pick goes straight to a one-to-one chat. Two
 * or more picks go through CreateTempChatActivity, which names and creates a group chat and
 * reports back through onActivityResult. In that group path the hook runs twice: first with null
 * from createChat, then with the real session once the result arrives. The selection list
 * mSelectedUsers comes from SelectFriendsActivity and is read by every path here.
 */
package com.fenlabex.view.activity;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.fenlabex.view.chat.Chat;
import com.fenlabex.view.profile.ProfileCard;
import com.global.context.helper.GlobalContextHelper;

import java.util.HashSet;
import java.util.Iterator;

public class CreateChatActivity extends SelectFriendsActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.start_chat);
	}

	@Override
	protected void onClickOk() {
		ChatSessionInfo session = createChat();
		if (session != null) {
			finish();
		}
	}

	// start chat
	protected final ChatSessionInfo createChat() {
		ChatSessionInfo session = null;
		if (!mSelectedUsers.isEmpty()) {

			if ((mSelectedUsers != null) && (mSelectedUsers.size() == 1)) {
				session = startSingleChat();
			} else {
				session = startTempChat();
			}
			processChatSessionInfo(session);
		}
		return session;
	}

	/**
	 * Empty here; subclasses override it to send content into the session and close themselves.
	 */
	protected void processChatSessionInfo(ChatSessionInfo session) {
	}

	// start single chat
	private ChatSessionInfo startSingleChat() {
		ChatSessionInfo session;
		Iterator<ItemType> it = mSelectedUsers.iterator();
		// The selection size is known to be one here, so the first element is the only user.
		int friendId = it.next().mUser.getId();
		String user_profile_image_url = "";
		String user_name = "";
		try {
			// Picking your own id builds the session from your own profile name and image instead
			// of a friend record.
			if (friendId == LoginInfo.getSingleton().getId()) {
				MyUserInfo me = MyUserInfo.getSingleton();
				if ((null != me.getProfile_image_url())
						&& (!"".equals(me.getProfile_image_url()))) {
					user_profile_image_url = me.getProfile_image_url();
				}
				user_name = me.getName();
			} else {
				UserBean friend = FriendInfoManager.getSingleton()
						.getFriendById(friendId);

				// use the first non-empty profile image url
				if ((null != friend.profile_image_url)
						&& (!"".equals(friend.profile_image_url))) {
					user_profile_image_url = friend.profile_image_url;
				} else if ((null != friend.profile_image_url2)
						&& (!"".equals(friend.profile_image_url2))) {
					user_profile_image_url = friend.profile_image_url2;
				} else if ((null != friend.profile_image_url3)
						&& (!"".equals(friend.profile_image_url3))) {
					user_profile_image_url = friend.profile_image_url3;
				} else if ((null != friend.profile_image_url4)
						&& (!"".equals(friend.profile_image_url4))) {
					user_profile_image_url = friend.profile_image_url4;
				}

				// The screen name wins unless it is empty, in which case the plain name is used.
				if (friend.getScreen_name().equals("")) {
					user_name = friend.getName();
				} else {
					user_name = friend.getScreen_name();
				}

			}
		} catch (Exception e) {
			LogUtility.error(e);
			return null;
		}
		// The session is saved before the chat screen is launched, so the chat screen can find it
		// by server id and type.
		session = ChatSessionInfoManager.getSingleton()
				.createOrGetSessionByServerId(friendId, ChatSessionInfo.Type.Single);
		session.setName(user_name);
		session.setIcon(user_profile_image_url);
		session.saveToDataBase();

		Intent intent = new Intent(GlobalContextHelper.getContext(),
				LaunchActivity.class);
		intent.setAction(LaunchActivity.Action.CHAT.name());
		intent.putExtra(LaunchActivity.IntentParam.IsAnim.name(), LaunchActivity.IsActive());
		intent.putExtra(Chat.IntentParam.ServerSessionId.name(),
				session.getServerId());
		intent.putExtra(Chat.IntentParam.Type.name(), session.getType());
		// CLEAR_TOP drops any activities stacked above an existing LaunchActivity, so the chat
		// opens on a fresh stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LaunchActivity.startFragment(this, intent);
		return session;
	}

	/**
	 * The ordinal is used as the request code, so CreateTempChat sends 1.
	 */
	private enum RequestCode {
		None, CreateTempChat;
	}

	// start temp chat
	private ChatSessionInfo startTempChat() {
		// The id set always includes your own id, and the set drops duplicates. For example, own
		// id 3 with picks 7 and 9 gives a set whose toString is like "[3, 7, 9]", in no fixed
		// order.
		HashSet<Integer> selectedAllHashList = new HashSet<Integer>();
		selectedAllHashList.add(LoginInfo.getSingleton().getId());
		// The user array starts with your own entry, then gets one entry per selected user. The
		// array is not deduplicated the way the id set is.
		FastJSONArray selectedAllFastJSONArray = new FastJSONArray();
		try {
			FastJSONObject jo = new FastJSONObject();
			jo.put("uid", LoginInfo.getSingleton().getId());
			jo.put("name", MyUserInfo.getSingleton().getName());
			jo.put("profile_image_url", MyUserInfo.getSingleton()
					.getProfile_image_url());
			selectedAllFastJSONArray.put(jo);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		for (ItemType o : mSelectedUsers) {
			selectedAllHashList.add(o.mUser.getId());
		}
		String chatName = "";
		try {
			FastJSONObject jo;
			for (ItemType o : mSelectedUsers) {
				jo = new FastJSONObject();
				jo.put("uid", o.mUser.getId());
				jo.put("name", o.mUser.getShowName());
				jo.put("profile_image_url", o.mUser.profile_image_url2);
				if (o.mUser.getMobileNumber() != null) {
					jo.put("mobile", o.mUser.getMobileNumber());
				}
				selectedAllFastJSONArray.put(jo);
				if (!LoginInfo.getSingleton().isMyId(o.mUser.getId())) {
					chatName += o.mUser.getShowName() + ",";
				}
			}

			if (chatName != null && chatName.endsWith(",")) {
				chatName = chatName.substring(0, chatName.length() - 1);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(CreateChatActivity.this, CreateTempChatActivity.class);
		// The ids travel as the HashSet's toString text, not as an int array.
		intent.putExtra(CreateTempChatActivity.IntentParam.Ids.name(), selectedAllHashList.toString());
		intent.putExtra(CreateTempChatActivity.IntentParam.UsersJson.name(), selectedAllFastJSONArray.toJSONString());
		String name = ChatSessionInfo
				.getTitleByUserList(selectedAllFastJSONArray);
		intent.putExtra(CreateTempChatActivity.IntentParam.Name.name(), name);
		startActivityForResult(intent, RequestCode.CreateTempChat.ordinal());
		// Returning null tells onClickOk not to finish; the session arrives later in
		// onActivityResult.
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a Success result for the group-chat request is handled; a cancel or any other
		// result leaves this screen as it is.
		if ((requestCode == RequestCode.CreateTempChat.ordinal() && (resultCode == CreateTempChatActivity.ResultCode.Success
				.ordinal()))) {
			int ServerSessionId = data.getIntExtra(
					CreateTempChatActivity.IntentParam.ServerSessionId.name(),
					0);
			ChatSessionInfo.Type type = (ChatSessionInfo.Type) data
					.getSerializableExtra(CreateTempChatActivity.IntentParam.Type
							.name());
			// The session is looked up using the server id and type that CreateTempChatActivity
			// put in the result.
			ChatSessionInfo session = ChatSessionInfoManager.getSingleton()
					.getSessionByServerId(ServerSessionId, type);
			processChatSessionInfo(session);

			Intent intent = new Intent(GlobalContextHelper.getContext(),
					LaunchActivity.class);
			intent.setAction(LaunchActivity.Action.CHAT.name());
			intent.putExtra(LaunchActivity.IntentParam.IsAnim.name(),
					LaunchActivity.IsActive());
			intent.putExtra(Chat.IntentParam.ServerSessionId.name(),
					session.getServerId());
			intent.putExtra(Chat.IntentParam.Type.name(), session.getType());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			LaunchActivity.startFragment(this, intent);
		}
	}

	/**
	 * Joins the selected ids as quoted, comma-separated text: ids 3 and 8 give "3","8".
	 */
	public String getUISelectedUserListStr() {
		String ret = "";
		int i = 0;
		for (ItemType u : mSelectedUsers) {
			if (i > 0)
				ret += ",";
			ret += "\"" + u.mUser.getId() + "\"";
			i++;
		}
		return ret;

	}

	public void gotoProfile(int uid) {
		Intent intent = new Intent(getBaseContext(), ProfileCard.class);
		intent.putExtra(ProfileCard.IntentParam.USER_ID.name(), uid);
		startActivity(intent);
	}

	/**
	 * Joins the display names with bare commas, e.g. "A,B", and is used as the confirmation dialog
	 * message.
	 */
	protected String getSelectedNames() {
		String ret = "";
		int i = 0;
		for (ItemType u : mSelectedUsers) {
			if (i > 0)
				ret += ",";
			ret += u.mUser.getShowName();
			i++;
		}
		return ret;

	}
}
