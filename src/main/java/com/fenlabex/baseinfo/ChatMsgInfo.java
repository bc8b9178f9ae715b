package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.constant.JsonKey.ChatMsgKey;
import com.fenlabex.utils.LogUtility;

/**
 * One row of the conversation list: the session, its last message and its unread count. The
 * server's conversation list and the local DB_CHAT_MSG cache both use the ChatMsgKey names.
 */
public class ChatMsgInfo {
	private int mId;
	private int mSessionId;
	private int mIconId;
	private int mUnreadCount;
	private int mFromId;
	private int mAppSource;
	private String mType = "";
	private String mName = "";
	private String mIconUrl = "";
	private String mLastText = "";
	private String mFromName = "";
	private String mLastTextType = "";
	private long mTime;
	private boolean mLastTextDirection;
	private boolean mIsAppNoti = true;
	private boolean mIsVoicePlayed;
	private ChatItem mLastChatItem;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getSessionId() {
		return mSessionId;
	}

	public void setSessionId(int sessionId) {
		mSessionId = sessionId;
	}

	public int getIconId() {
		return mIconId;
	}

	public void setIconId(int iconId) {
		mIconId = iconId;
	}

	public int getUnreadCount() {
		return mUnreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		mUnreadCount = unreadCount;
	}

	public int getFromId() {
		return mFromId;
	}

	public void setFromId(int fromId) {
		mFromId = fromId;
	}

	public void setAppSource(int appSource) {
		mAppSource = appSource;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
	}

	public String getLastText() {
		return mLastText;
	}

	public void setLastText(String lastText) {
		mLastText = lastText;
	}

	public void setFromName(String fromName) {
		mFromName = fromName;
	}

	public String getLastTextType() {
		return mLastTextType;
	}

	public void setLastTextType(String lastTextType) {
		mLastTextType = lastTextType;
	}

	/** Seconds. */
	public long getTime() {
		return mTime;
	}

	public void setTime(long time) {
		mTime = time;
	}

	public void setLastTextDirection(boolean isMine) {
		mLastTextDirection = isMine;
	}

	public boolean isAppNoti() {
		return mIsAppNoti;
	}

	public void setIsAppNoti(boolean isAppNoti) {
		mIsAppNoti = isAppNoti;
	}

	public boolean isIsVoicePlayed() {
		return mIsVoicePlayed;
	}

	public void setIsVoicePlayed(boolean isVoicePlayed) {
		mIsVoicePlayed = isVoicePlayed;
	}

	public ChatItem getLastChatItem() {
		return mLastChatItem;
	}

	public void setLastChatItem(ChatItem item) {
		mLastChatItem = item;
	}

	public boolean isInappOpen() {
		return ChatSessionSettingInfoManager.getSingleton().isInappOpen(mSessionId);
	}

	public ChatSessionInfo.Type getChatType() {
		return ChatSessionInfoManager.serverStrType2ClientType(mType);
	}

	/**
	 * Reads a conversation-list entry. Returns false when it names no session or type; the read
	 * and sent marks it carries go to ConversationStatusManager.
	 */
	public boolean fromJson(FastJSONObject obj) {
		try {
			mId = obj.optInt(ChatMsgKey.mid.name());
			mSessionId = obj.optInt(ChatMsgKey.sid.name());
			mFromId = obj.optInt(ChatMsgKey.fid.name());
			mFromName = obj.optString(ChatMsgKey.fname.name());
			mType = obj.optString(ChatMsgKey.type.name());
			mIconUrl = obj.optString(ChatMsgKey.sicon.name());
			mName = obj.optString(ChatMsgKey.sname.name());
			mLastTextType = obj.optString(ChatMsgKey.mtype.name());
			mLastText = obj.optString(ChatMsgKey.text.name());
			mTime = obj.optLong(ChatMsgKey.time.name());
			mUnreadCount = obj.optInt(ChatMsgKey.unreadCnt.name());
			mIsVoicePlayed = obj.optInt(ChatMsgKey.is_voice_played.name()) != 0;
			mLastTextDirection = LoginInfo.getSingleton().isMyId(mFromId);
			if (mSessionId == 0 || mType.length() == 0) {
				return false;
			}
			ConversationStatusManager.getSingleton().setMaxStatusMarkId(mSessionId,
					ChatSessionInfoManager.serverStrType2IntType(mType),
					obj.optLong(ChatMsgKey.max_been_read_id.name()),
					obj.optLong(ChatMsgKey.max_sent_ok_id.name()), 0L);
			return true;
		} catch (Throwable e) {
			LogUtility.error(e);
			return false;
		}
	}

	/** The DB_CHAT_MSG cache form, read back by fromJson. */
	public FastJSONObject toJson() {
		FastJSONObject obj = new FastJSONObject();
		obj.put(ChatMsgKey.mid.name(), mId);
		obj.put(ChatMsgKey.sid.name(), mSessionId);
		obj.put(ChatMsgKey.fid.name(), mFromId);
		obj.put(ChatMsgKey.fname.name(), mFromName);
		obj.put(ChatMsgKey.type.name(), mType);
		obj.put(ChatMsgKey.sicon.name(), mIconUrl);
		obj.put(ChatMsgKey.sname.name(), mName);
		obj.put(ChatMsgKey.mtype.name(), mLastTextType);
		obj.put(ChatMsgKey.text.name(), mLastText);
		obj.put(ChatMsgKey.time.name(), mTime);
		obj.put(ChatMsgKey.unreadCnt.name(), mUnreadCount);
		obj.put(ChatMsgKey.is_voice_played.name(), mIsVoicePlayed ? 1 : 0);
		return obj;
	}
}
