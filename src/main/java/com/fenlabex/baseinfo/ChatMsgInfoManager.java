package com.fenlabex.baseinfo;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.chat.Chat;
import com.ralrelix.didi.dao.DbChatMsg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The conversation list: one row per chat session, kept in memory, cached in DB_CHAT_MSG and
 * brought up to date from chat/conversationList and from messages arriving on the channel.
 * Changes are announced with BroadcastId.ChatMsgInfo.
 */
public class ChatMsgInfoManager implements NetworkEngine.GetConversationListListener, BroadcastCenter.Receiver {
	private static final ChatMsgInfoManager sSingleton = new ChatMsgInfoManager();

	public static ChatMsgInfoManager getSingleton() {
		return sSingleton;
	}

	public static class ItemType extends ChatMsgInfo {
	}

	public static class ItemListType extends ArrayList<ItemType> {
		public static final long serialVersionUID = 0L;
	}

	private ItemListType mDataList = new ItemListType();
	private boolean mIsNewest = false;
	private boolean mIsLoadingNew = false;
	private DbHelper mDbHelper = new DbHelper();

	private ChatMsgInfoManager() {
		// Like ChatSessionInfoManager, the list is brought up to date whenever the channel connects.
		BroadcastCenter.getInstance().addObserver(this, BroadcastId.OnChannelConnect);
	}

	@Override
	public void onReceive(BroadcastId id, Object... objs) {
		loadNewest();
	}

	/** Reads the rows not hidden from DB_CHAT_MSG; runs off the UI thread. */
	public static ItemListType loadLocalMessage() {
		ItemListType result = new ItemListType();
		for (String cache : DataHelper.GetChatMsgsCache(false, 500)) {
			try {
				ItemType item = new ItemType();
				if (item.fromJson(JSON.parseObject(cache))) {
					result.add(item);
				}
			} catch (Throwable e) {
				LogUtility.error(e);
			}
		}
		sortMsgList(result);
		return result;
	}

	/** Writes the rows from the server into DB_CHAT_MSG; jsons[i] is the entry items[i] was read from. */
	public static ItemListType saveLocalMessage(ItemListType items, ArrayList<FastJSONObject> jsons) {
		List<DbChatMsg> rows = new ArrayList<DbChatMsg>();
		for (int i = 0; i < items.size() && i < jsons.size(); i++) {
			ItemType item = items.get(i);
			rows.add(new DbChatMsg(DataHelper.getMyUserId(), item.getSessionId(), item.getId(), false,
					item.toJson().toString()));
		}
		DataHelper.InsertChatMsgsCache(rows);
		return items;
	}

	public static ItemType createSetAvatarMsgItem(Context ctx) {
		ItemType item = new ItemType();
		item.setType("set_avatar");
		item.setLastText(ctx.getString(R.string.chat_msg_set_avatar));
		item.setIconId(R.drawable.default_avatar);
		// Newest of all, so the row sorts to the top; the list shows no time for it.
		item.setTime(System.currentTimeMillis() / 1000);
		return item;
	}

	public static ItemType createMobileFriendMsgItem(Context ctx) {
		ItemType item = new ItemType();
		item.setType("mobile_contact");
		item.setName(ctx.getString(R.string.chat_msg_mobile_contacts));
		item.setIconId(R.drawable.setting_ico_phone);
		return item;
	}

	/** Newest first, by the time of the last message where one is known. */
	public static void sortMsgList(ItemListType list) {
		Collections.sort(list, new Comparator<ItemType>() {
			@Override
			public int compare(ItemType a, ItemType b) {
				long ta = getShowTime(a);
				long tb = getShowTime(b);
				return ta < tb ? 1 : (ta > tb ? -1 : 0);
			}
		});
	}

	private static long getShowTime(ItemType item) {
		ChatItem last = item.getLastChatItem();
		return last != null ? last.getLocalTime() / 1000 : item.getTime();
	}

	public ItemListType getDataList() {
		return mDataList;
	}

	public Collection<ItemType> getInAppMsgList() {
		return new ArrayList<ItemType>(mDataList);
	}

	public ItemType findMsgBySessionId(int sessionId) {
		for (ItemType item : mDataList) {
			if (item.getSessionId() == sessionId) {
				return item;
			}
		}
		return null;
	}

	/** Opens the chat of a conversation row; generated rows (no chat type) open nothing. */
	public void gotoChat(Context ctx, int sessionId, String type) {
		if (!"pvp_chat".equals(type) && !"group_chat".equals(type) && !"discuss".equals(type)
				&& !"multi_chat".equals(type)) {
			return;
		}
		ChatSessionInfo session = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(sessionId,
				ChatSessionInfoManager.serverStrType2ClientType(type));
		if (session == null) {
			return;
		}
		Intent intent = new Intent(ctx, LaunchActivity.class);
		intent.setAction(LaunchActivity.Action.CHAT.name());
		intent.putExtra(LaunchActivity.IntentParam.IsAnim.name(), LaunchActivity.IsActive());
		intent.putExtra(Chat.IntentParam.ServerSessionId.name(), session.getServerId());
		intent.putExtra(Chat.IntentParam.Type.name(), session.getType());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LaunchActivity.startFragment(ctx, intent);
	}

	/** Takes the last message of a chat just left into its row; the user has read it all. */
	public void updateByChatSession(ChatSessionInfo session) {
		if (session == null || session.getServerId() == 0) {
			return;
		}
		ChatItem last = null;
		List<ChatItem> items = session.getDisplayDataList();
		for (int i = items.size() - 1; i >= 0 && last == null; i--) {
			if (!(items.get(i) instanceof ChatRecordItem)) {
				last = items.get(i);
			}
		}
		ItemType item = findMsgBySessionId(session.getServerId());
		if (last == null) {
			return;
		}
		if (item == null) {
			item = new ItemType();
			item.setSessionId(session.getServerId());
			String[] types = {"", "pvp_chat", "group_chat", "discuss"};
			item.setType(types[session.getType().ordinal()]);
			String title = session.getTitle();
			item.setName(title != null ? title : session.getName());
			item.setIconUrl(session.getIcon());
			mDataList.add(item);
		}
		item.setLastChatItem(last);
		item.setId(Math.max(item.getId(), last.getServerMsgId()));
		item.setTime(last.getLocalTime() / 1000);
		item.setLastText(last.getMsgText());
		item.setFromId(last.getOwner_uid());
		item.setUnreadCount(0);
		save(item);
		sortMsgList(mDataList);
		updateUI();
	}

	public void decUnreadCount(ItemType item) {
		if (item.getUnreadCount() != 0) {
			item.setUnreadCount(0);
			save(item);
			updateUI();
		}
	}

	/** Gives a row built from a new message the count of its session's row, one more if increase. */
	public void setUnreadCount(ItemType item, boolean increase) {
		ItemType old = findMsgBySessionId(item.getSessionId());
		int count = old == null ? 0 : old.getUnreadCount();
		item.setUnreadCount(increase ? count + 1 : count);
	}

	/** The user read the session up to maxMarkId elsewhere. */
	public void updateUnreadCount(int serverSessionId, int maxMarkId) {
		ItemType item = findMsgBySessionId(serverSessionId);
		if (item != null && item.getId() <= maxMarkId && item.getUnreadCount() != 0) {
			item.setUnreadCount(0);
			save(item);
			updateUI();
		}
	}

	public int getUnreadNum() {
		int num = 0;
		for (ItemType item : mDataList) {
			num += item.getUnreadCount();
		}
		return num;
	}

	/** A row built from a message on the channel replaces its session's row. */
	public void addNotiChatMsg(ItemType item) {
		ItemType old = findMsgBySessionId(item.getSessionId());
		if (old != null) {
			mDataList.remove(old);
			if (item.getLastChatItem() == null) {
				item.setLastChatItem(old.getLastChatItem());
			}
		}
		mDataList.add(0, item);
		save(item);
		sortMsgList(mDataList);
	}

	/**
	 * Called once for each batch from the channel, with its first shown row or null; another's
	 * message is notified unless the call is silent or its chat's push is off.
	 */
	public void notiMsg(ItemType item, boolean isSilent) {
		if (item != null && !isSilent && !LoginInfo.getSingleton().isMyId(item.getFromId())
				&& ChatSessionSettingInfoManager.getSingleton().isPushOpen(item.getSessionId())) {
			ChatNotiInfoWrapper.getSingleton().noti(item);
		}
		updateUI();
	}

	public void updateUI() {
		BroadcastCenter.getInstance().send(BroadcastId.ChatMsgInfo);
	}

	public boolean isNewest() {
		return mIsNewest;
	}

	public boolean isLoadingNew() {
		return mIsLoadingNew;
	}

	public void loadNewest() {
		if (mIsLoadingNew || !LoginInfo.getSingleton().isValid()) {
			return;
		}
		mIsLoadingNew = true;
		NetworkEngine.getSingleton().getConversationList(this,
				ConversationStatusManager.getSingleton().getLastMaxUpdateTime());
	}

	/**
	 * The rows read from the local cache at login replace the list (of a user logged in before);
	 * then the server is asked for newer ones.
	 */
	@Override
	public void onGetDataCache(ItemListType cacheData) {
		mDataList = new ItemListType();
		mIsNewest = false;
		mIsLoadingNew = false;
		if (cacheData != null) {
			merge(cacheData);
		}
		loadNewest();
	}

	@Override
	public void onGetData(ItemListType data) {
		merge(data);
	}

	@Override
	public void onGetDataError(ERROR_CODE.ErrorInfo errorInfo) {
		mIsLoadingNew = false;
		updateUI();
	}

	@Override
	public void onLoadFinish() {
		mIsLoadingNew = false;
		mIsNewest = true;
		updateUI();
	}

	private void merge(ItemListType data) {
		for (ItemType item : data) {
			ItemType old = findMsgBySessionId(item.getSessionId());
			if (old != null) {
				mDataList.remove(old);
				if (item.getLastChatItem() == null) {
					item.setLastChatItem(old.getLastChatItem());
				}
			}
			mDataList.add(item);
		}
		sortMsgList(mDataList);
		updateUI();
	}

	private static void save(ItemType item) {
		DataHelper.InsertChatMsgCache(item.getId(), item.getSessionId(), false, item.toJson().toString());
	}

	public DbHelper getDbHelper() {
		return mDbHelper;
	}

	/** Changes to the cached rows that callers make by session or user id. */
	public class DbHelper {
		/** Hides a conversation; a new message in it shows it again. */
		public void delChatMsg(int sessionId) {
			ItemType item = findMsgBySessionId(sessionId);
			if (item != null) {
				mDataList.remove(item);
				DataHelper.InsertChatMsgCache(item.getId(), sessionId, true, item.toJson().toString());
			} else {
				DbChatMsg row = DataHelper.GetChatMsgCache(sessionId);
				if (row != null) {
					DataHelper.InsertChatMsgCache(row.getMsgId(), sessionId, true, row.getCache());
				}
			}
			updateUI();
		}

		public void setMsgIconUrl(int userId, String iconUrl) {
			ItemType item = findSingle(userId);
			if (item != null) {
				item.setIconUrl(iconUrl);
				save(item);
				updateUI();
			}
		}

		public void renameMsg(int userId, String name) {
			ItemType item = findSingle(userId);
			if (item != null) {
				item.setName(name);
				save(item);
				updateUI();
			}
		}

		private ItemType findSingle(int userId) {
			ItemType item = findMsgBySessionId(userId);
			return item != null && "pvp_chat".equals(item.getType()) ? item : null;
		}
	}
}
