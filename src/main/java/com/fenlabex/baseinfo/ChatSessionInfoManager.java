/*
 * Keeps an in-memory registry of chat sessions for the whole process, keyed by server id plus
 * session type in a sorted TreeMap. Lookups check the map first. _getSessionByServerId falls back
 * to the database and caches what it finds there. createOrGetSessionByServerId creates and
 * registers a new session when neither source has one. The singleton subscribes to channel-connect
 * broadcasts when it is built, and on each one it asks every cached session to resend its chat
 * items. It also records the session currently being chatted in, and converts session types
 * between the client enum, the server's integer codes and the server's string names.
 */
package com.fenlabex.baseinfo;

import com.fenlabex.baseinfo.ChatSessionInfo.Type;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.ralrelix.didi.dao.DbChatSession;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

public class ChatSessionInfoManager implements BroadcastCenter.Receiver{
	private static final ChatSessionInfoManager sSingleton = new ChatSessionInfoManager();
	
	public static ChatSessionInfoManager getSingleton(){
		return sSingleton;
	}
	
	/**
	 * Map key. compareTo orders by server id first and then by type ordinal, so the TreeMap treats
	 * two keys as equal exactly when both parts match, the same as equals. compareTo dereferences
	 * mType, so a key with a null type cannot be looked up or stored.
	 */
	public static class KeyType implements Comparable<KeyType>{
		private int mServerId;
		private Type mType;
		
		public KeyType(int serverId,Type type){
			mServerId = serverId;
			mType = type;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mServerId;
			result = prime * result + ((mType == null) ? 0 : mType.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			KeyType other = (KeyType) obj;
			if (mServerId != other.mServerId)
				return false;
			if (mType != other.mType)
				return false;
			return true;
		}

		@Override
		public int compareTo(KeyType another) {
			if(mServerId < another.mServerId){
				return -1;
			}else if(mServerId > another.mServerId){
				return 1;
			}else
			{
				// Reached only for equal server ids. For example, (5, Group) and (5, Single) are
				// ordered by their enum positions.
				if(mType.ordinal() < another.mType.ordinal())
				{
					return -1;
				}else if(mType.ordinal() > another.mType.ordinal())
				{
					return 1;
				}
				
				return 0;
			}
		}
	}
	
	/**
	 * Adds nothing to ChatSessionInfo. It serves as the value type stored in the session map.
	 */
	public static class ItemType extends ChatSessionInfo
	{
		
	}
	
	/**
	 * Being a TreeMap, values() iterates in key order: ascending server id, then type.
	 */
	public static class ItemMapType extends TreeMap<KeyType,ItemType>
	{
		public static final long serialVersionUID = 0L;
	}
	
	private ItemMapType mChatSessionMap = new ItemMapType();
	
	/**
	 * Null means no session is open. Read by isChatingByServerSessionId.
	 */
	public ChatSessionInfo mChatingSessionInfo = null;
	
	private ChatSessionInfoManager(){
		// Runs once, because the single instance is created eagerly in the static field.
		BroadcastCenter.getInstance().addObserver(this, BroadcastId.OnChannelConnect);
	}

	@Override
	public void onReceive(BroadcastId id, Object... objs) {
		// The id and payload are ignored; only OnChannelConnect is subscribed.
		for(ItemType info : mChatSessionMap.values())
		{
			info.triggerResendChatItems();
		}
	}

	/**
	 * Scans only sessions whose server id is 0. It returns the first one, in key order, whose
	 * getDataByNewItem yields a non-null result for the item, or null if there is none.
	 */
	public ItemType getRecentCreateSession(ChatItem notiItem){
		ItemType result = null;
		Collection<ItemType> set = mChatSessionMap.values();
		for (Iterator<ItemType> it = set.iterator(); it.hasNext();) {
			ItemType chat = (ItemType) it.next();
			if(chat.getServerId() == 0)
			{
				if(chat.getDataByNewItem(notiItem) != null)
				{
					result = chat;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * Asks each session in key order and stops at the first non-null hit. Returns null when no
	 * session matches or the map is empty.
	 */
	public ChatItem findByMsgId(int msgId){
		ChatItem result = null;
		for(ItemType session : mChatSessionMap.values())
		{
			result = session.findByMsgId(msgId);
			if(result != null)
			{
				break;
			}
		}
		return result;
	}
	/**
	 * Returns null when serverId is 0 or the type is Unknow. Otherwise it returns the cached
	 * session, a session loaded from the database, or a newly registered empty session.
	 */
	public ItemType createOrGetSessionByServerId(int serverId,Type type){
		ItemType result = null;
		if(serverId != 0 && type != Type.Unknow){
			result = _getSessionByServerId(serverId, type);
			if(result == null)
			{
				result = new ItemType();
				result.setServerId(serverId);
				result.setType(type);
				this.addSession(serverId, type, result);
			}
		}
		return result;
	}
	
	private ItemType _getSessionByServerId(int serverId,Type type){
		ItemType result = null;
		if(serverId == 0){
			LogUtility.error("server sessionId is 0");
		}else{
			KeyType key = new KeyType(serverId,type);
			result = mChatSessionMap.get(key);
			if(result == null){
				// On a cache miss the database is consulted. The loaded session is keyed by the
				// record's server session id rather than the argument.
				DbChatSession dbChatSession = DataHelper.getChatSessionByServerId(serverId, type);
				if(dbChatSession != null){
					ItemType info = new ItemType();
					// Only the server id and type are filled in here; other session fields are
					// left unset.
					info.setServerId(dbChatSession.getServerSessionId());
					info.setType(type);
					this.addSession(dbChatSession.getServerSessionId(), info.getType(), info);
					result = info;
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlike _getSessionByServerId, this checks only the in-memory map and never the database, so
	 * sessions not yet loaded come back null.
	 */
	public ItemType getSessionByServerId(int serverId,Type type){
		ItemType result = null;
		if(serverId == 0){
			LogUtility.error("server sessionId is 0");
		}else{
			KeyType key = new KeyType(serverId,type);
			result = mChatSessionMap.get(key);
		}
		return result;
	}
	
	public void updateDbSession(ChatSessionInfo info){
		// The user id list is stored as its toString() text.
		DataHelper.insertChatSession(info.getServerId(),
									 info.getType(),
									 info.getName(),
									 info.getIcon(),
									 info.getAppSource(),
									 info.getUserIdList().toString());
	}
	
	private void addSession(int serverId,Type type,ItemType session){
		KeyType key = new KeyType(serverId,type);
		mChatSessionMap.put(key, session);
	}
	
	public void setNewest(boolean isNewest){
		Collection<ItemType> set = mChatSessionMap.values();
		for (Iterator<ItemType> it = set.iterator(); it.hasNext();) {
			ItemType info = (ItemType) it.next();
			// Pushes the same flag to every cached session's network helper.
			info.getNetHelper().setIsNewest(isNewest);
		}
	}
	
	public void setChatingSessionInfo(ChatSessionInfo sessionInfo){
		mChatingSessionInfo = sessionInfo;
	}
	
	public boolean isChatingByServerSessionId(int serverId){
		return mChatingSessionInfo != null && mChatingSessionInfo.getServerId() == serverId;
	}
	
	/**
	 * Single gives 0, Group 1, Discuss 2. Any other type, including Unknow, also falls through to
	 * 0.
	 */
	public static int clientType2ServerType(Type type){
		int result = 0;
		if(type == Type.Single){
			result = 0;
		}else if(type == Type.Group){
			result = 1;
		}else if(type == Type.Discuss){
			result = 2;
		}
		return  result;
	}
	
	/**
	 * The inverse of clientType2ServerType. Any code other than 0, 1 or 2 yields Unknow.
	 */
	public static Type serverType2ClientType(int type){
		Type result = Type.Unknow;
		if(type == 0){
			result = Type.Single;
		}else if(type == 1){
			result = Type.Group;
		}else if(type == 2){
			result = Type.Discuss;
		}
		return result;
	}
	
	public static int serverStrType2IntType(String strType){
		int result = 0;
		// strType is dereferenced here, so a null input throws. Unrecognized strings yield 0, the
		// same as "pvp_chat".
		if(strType.equals("pvp_chat")){
			result = 0;
		}else if("group_chat".equals(strType)){
			result = 1;
		}else if("discuss".equals(strType) || "multi_chat".equals(strType)){
			// Both "discuss" and "multi_chat" map to code 2.
			result = 2;
		}
		return result;
	}
	
	public static Type serverStrType2ClientType(String stringType){
		// For example, "group_chat" gives 1 and then Group. An unrecognized string gives 0 and
		// then Single, never Unknow.
		return serverType2ClientType(serverStrType2IntType(stringType));
	}
}
