/*
 * Provides a static persistence layer over one SQLite database through greenDAO-style DAOs. Each
 * public method first gets the shared session, which getDaoSession creates lazily through
 * getDaoMaster and the nested open helper. If the database cannot be opened, the method returns
 * quietly: writes do nothing, and reads give null, 0, true or an empty list. Most rows are keyed
 * or filtered by the logged-in id from getMyUserId, so one account's rows stay hidden from
 * another. Many tables hold one opaque string per key; chat items, notification feeds, stickers,
 * emoticon tabs and conversation status are mapped field by field, and DigiDataBaseOpenHelper
 * decides which tables survive a schema upgrade.
 */
package com.fenlabex.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.EmoTabBarBean;
import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.global.context.helper.GlobalContextHelper;
import com.ralrelix.didi.dao.DaoMaster;
import com.ralrelix.didi.dao.DaoSession;
import com.ralrelix.didi.dao.DbCaAssets;
import com.ralrelix.didi.dao.DbCaAssetsDao;
import com.ralrelix.didi.dao.DbChatMsg;
import com.ralrelix.didi.dao.DbChatMsgDao;
import com.ralrelix.didi.dao.DbChatSession;
import com.ralrelix.didi.dao.DbChatSessionDao;
import com.ralrelix.didi.dao.DbChatSessionMsg;
import com.ralrelix.didi.dao.DbChatSessionMsgDao;
import com.ralrelix.didi.dao.DbComment;
import com.ralrelix.didi.dao.DbCommentDao;
import com.ralrelix.didi.dao.DbConversationStatus;
import com.ralrelix.didi.dao.DbConversationStatusDao;
import com.ralrelix.didi.dao.DbEmocBarTab;
import com.ralrelix.didi.dao.DbEmocBarTabDao;
import com.ralrelix.didi.dao.DbFriendList;
import com.ralrelix.didi.dao.DbFriendListDao;
import com.ralrelix.didi.dao.DbGroupList;
import com.ralrelix.didi.dao.DbGroupListDao;
import com.ralrelix.didi.dao.DbGroupMemberList;
import com.ralrelix.didi.dao.DbGroupMemberListDao;
import com.ralrelix.didi.dao.DbHotList;
import com.ralrelix.didi.dao.DbHotListDao;
import com.ralrelix.didi.dao.DbMyUser;
import com.ralrelix.didi.dao.DbMyUserDao;
import com.ralrelix.didi.dao.DbNewFriends;
import com.ralrelix.didi.dao.DbNewFriendsDao;
import com.ralrelix.didi.dao.DbNewVersion;
import com.ralrelix.didi.dao.DbNewVersionDao;
import com.ralrelix.didi.dao.DbNews;
import com.ralrelix.didi.dao.DbNewsDao;
import com.ralrelix.didi.dao.DbNotiDetail;
import com.ralrelix.didi.dao.DbNotiDetailDao;
import com.ralrelix.didi.dao.DbNotiFeed;
import com.ralrelix.didi.dao.DbNotiFeedDao;
import com.ralrelix.didi.dao.DbOauthSticker;
import com.ralrelix.didi.dao.DbOauthStickerDao;
import com.ralrelix.didi.dao.DbPostBean;
import com.ralrelix.didi.dao.DbPostBeanDao;
import com.ralrelix.didi.dao.DbProfile;
import com.ralrelix.didi.dao.DbProfileDao;
import com.ralrelix.didi.dao.DbTag;
import com.ralrelix.didi.dao.DbTagDao;
import com.ralrelix.didi.dao.DbUploadedContact;
import com.ralrelix.didi.dao.DbUploadedContactDao;
import com.ralrelix.didi.dao.DbUser;
import com.ralrelix.didi.dao.DbUserDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DataHelper {
	/**
	 * File name handed to the open helper in getDaoMaster; changing it opens a fresh, empty
	 * database and leaves the old file in place.
	 */
	private static String DB_NAME = "digisocial.db";
	/**
	 * Built once by getDaoMaster and shared by every caller; it stays null while opening the
	 * database keeps failing, so each later call tries again.
	 */
	private static DaoMaster sDaoMaster = null;
	/**
	 * Session from which every DAO in this class is taken; it is null until getDaoMaster succeeds,
	 * which is why every public method checks it first.
	 */
	private static DaoSession sDaoSession = null;
	
	/**
	 * Drops and recreates every table in the schema, so all cached rows are lost for every user
	 * id, not only the current one. Does nothing if the database cannot be opened.
	 */
	public static void deleteTable() {
		if(getDaoSession() != null){
			SQLiteDatabase db = getDaoSession().getDatabase();
			DaoMaster.dropAllTables(db, true);
			DaoMaster.createAllTables(db, true);
		}
	}
	
	
	/**
	 * One cached string per logged-in user: insertOrReplace keyed by getMyUserId overwrites the
	 * previous blob, so only the latest write survives. The other single-blob pairs below (hot
	 * list, profile, friends, new friends, groups, tags, posts, my user) follow this same pattern.
	 */
	public static void InsertNewsCache(String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbNewsDao cacheDao = getDaoSession().getDbNewsDao();
		
		DbNews cache = new DbNews(getMyUserId(), szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	/**
	 * Returns null both when nothing is cached for the current user and when the database is
	 * unavailable, so callers cannot tell the two cases apart.
	 */
	public static String GetNewsCache(){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbNewsDao cacheDao = getDaoSession().getDbNewsDao();
		
		DbNews cache = cacheDao.selectByKey(getMyUserId());
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}
	
	/**
	 * Removes only the current user's news row; other accounts' rows are untouched.
	 */
	public static void clearNewsCache(){
		if (getDaoSession() == null) {
			return;
		}
		
		DbNewsDao cacheDao = getDaoSession().getDbNewsDao();
		
		cacheDao.deleteByKey(getMyUserId());
	}
	
	public static void InsertHotListCache(String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbHotListDao cacheDao = getDaoSession().getDbHotListDao();
		
		DbHotList cache = new DbHotList(getMyUserId(), szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	public static String GetHotCache(){
		if (getDaoSession() == null) {
			return null;
		}

		DbHotListDao cacheDao = getDaoSession().getDbHotListDao();
		
		DbHotList cache = cacheDao.selectByKey(getMyUserId());
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}
	
	
	/**
	 * Comments are cached per feed: the key is the pair (current user, feedId), so each feed keeps
	 * its own blob and rewriting a feed replaces only that row.
	 */
	public static void InsertCommentCache(int feedId, String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbCommentDao cacheDao = getDaoSession().getDbCommentDao();
		
		DbComment cache = new DbComment(getMyUserId(), feedId, szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	public static String GetCommentCache(int feedId){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbCommentDao cacheDao = getDaoSession().getDbCommentDao();
		
		DbComment cache = cacheDao.selectByKey(getMyUserId(), feedId);
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}
	
	
	public static void InsertProfileCache(String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbProfileDao cacheDao = getDaoSession().getDbProfileDao();
		
		DbProfile cache = new DbProfile(getMyUserId(), szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	public static String GetProfileCache(){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbProfileDao cacheDao = getDaoSession().getDbProfileDao();
		
		DbProfile cache = cacheDao.selectByKey(getMyUserId());
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}
	
	/**
	 * Returns true even when the session is null and nothing was written, so the result does not
	 * confirm that a row was stored.
	 */
	public static boolean InsertChatMsgCache(int msgId, int sessionId, boolean isDel,String szCache){
		if (getDaoSession() == null) {
			return true;
		}
		
		DbChatMsgDao cacheDao = getDaoSession().getDbChatMsgDao();
		
		DbChatMsg cache = new DbChatMsg(getMyUserId(), sessionId, msgId, isDel, szCache);
		cacheDao.insertOrReplace(cache);
		
		return true;
	}
	
	/**
	 * Writes the whole list in one DAO call with replace semantics; rows are stored as given, so
	 * each element must already carry its own user id and keys.
	 */
	public static boolean InsertChatMsgsCache(List<DbChatMsg> msgs){
		if (getDaoSession() == null) {
			return true;
		}
		
		DbChatMsgDao cacheDao = getDaoSession().getDbChatMsgDao();
		
		cacheDao.insertOrReplaceInTx(msgs);
		
		return true;
	}
	
	/**
	 * Finds the highest msgId among the current user's rows by sorting descending and taking one
	 * row. It returns 0 both for an empty table and for an unavailable database.
	 */
	public static int getMaxChatMsgId(){
		if (getDaoSession() == null) {
			return 0;
		}
		DbChatMsgDao dao = getDaoSession().getDbChatMsgDao();
		
		List<DbChatMsg> tempList = dao.queryBuilder().orderDesc(DbChatMsgDao.Properties.MsgId).limit(1)
						.where(DbChatMsgDao.Properties.UserId.eq(getMyUserId()))
						.list();
		if(tempList != null && !tempList.isEmpty())
			return tempList.get(0).getMsgId();
		else
			return 0;
	}
	
	/**
	 * Both bounds are inclusive and rows come back in ascending msgId, so the limit keeps the
	 * lowest ids. For example, with ids 1 to 10, maxMsgId 8, minMsgId 3 and count 2, the result
	 * holds ids 3 and 4.
	 */
	public static List<DbChatMsg> GetChatMsgsCache(int maxMsgId, int minMsgId, int count){
		List<DbChatMsg> retList = new ArrayList<DbChatMsg>();
		if (getDaoSession() == null) {
			return retList;
		}
		
		DbChatMsgDao cacheDao = getDaoSession().getDbChatMsgDao();
		
		retList = cacheDao.queryBuilder().orderAsc(DbChatMsgDao.Properties.MsgId).limit(count)
				.where(DbChatMsgDao.Properties.UserId.eq(getMyUserId())
						,DbChatMsgDao.Properties.MsgId.le(maxMsgId)
						,DbChatMsgDao.Properties.MsgId.ge(minMsgId)).list();
		
		return retList;
	}
	
	/**
	 * Returns only the raw cache strings of the current user's rows whose delete flag equals
	 * isDel. Rows are in ascending msgId order, capped at count.
	 */
	public static ArrayList<String> GetChatMsgsCache(boolean isDel, int count){
		ArrayList<String> szCache = new ArrayList<String>();
		if (getDaoSession() == null) {
			return szCache;
		}
		
		DbChatMsgDao cacheDao = getDaoSession().getDbChatMsgDao();
		
		List<DbChatMsg> ChatMsgList = cacheDao.queryBuilder().orderAsc(DbChatMsgDao.Properties.MsgId).limit(count)
						.where(DbChatMsgDao.Properties.UserId.eq(getMyUserId())
								,DbChatMsgDao.Properties.IsDelete.eq(isDel)).list();
		for (DbChatMsg msg : ChatMsgList) {
			szCache.add(msg.getCache());
		}
		return szCache;
	}
	
	/**
	 * Looks up a single row by the compound key (current user, sessionId); returns null when
	 * absent or when there is no session.
	 */
	public static DbChatMsg GetChatMsgCache(int sessionId){
		DbChatMsg szCache = null;
		if (getDaoSession() == null) {
			return szCache;
		}
		
		DbChatMsgDao cacheDao = getDaoSession().getDbChatMsgDao();
		
		DbChatMsg cache = cacheDao.selectByKey(getMyUserId(), sessionId);
		szCache = cache;
		return szCache;
	}
	
	/**
	 * Conditions added by two where calls are combined, so the result is the current user's rows
	 * whose session id is in sessionIds. The order is whatever the query returns, since none is
	 * requested.
	 */
	public static List<DbChatMsg> GetChatMsgsCache(List<Integer> sessionIds){
		List<DbChatMsg> szCache;
		if (getDaoSession() == null) {
			szCache = new LinkedList<DbChatMsg>();
			return szCache;
		}
		
		DbChatMsgDao cacheDao = getDaoSession().getDbChatMsgDao();
		szCache = cacheDao.queryBuilder().where(DbChatMsgDao.Properties.UserId.eq(getMyUserId()))
		.where(DbChatMsgDao.Properties.SessionId.in(sessionIds)).list();
		
		return szCache;
	}
	
	/**
	 * Profile blob of the logged-in account, keyed by getMyUserId.
	 */
	public static String getMyUserCache(){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbMyUserDao cacheDao = getDaoSession().getDbMyUserDao();
		
		DbMyUser cache = cacheDao.selectByKey(getMyUserId());
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}
	
	public static void insertMyUserCache(String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbMyUserDao cacheDao = getDaoSession().getDbMyUserDao();
		
		DbMyUser cache = new DbMyUser(getMyUserId(), szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	/**
	 * Keyed by userId alone, not by the logged-in id, so these user blobs are shared across
	 * accounts on the device.
	 */
	public static String getUserCache(int userId){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbUserDao cacheDao = getDaoSession().getDbUserDao();
		
		DbUser cache = cacheDao.selectByKey(userId);
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}
	
	public static void insertUserCache(int userId, String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbUserDao cacheDao = getDaoSession().getDbUserDao();
		
		DbUser cache = new DbUser(userId, szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	public static void InsertFriendCache(String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbFriendListDao cacheDao = getDaoSession().getDbFriendListDao();
		
		DbFriendList cache = new DbFriendList(getMyUserId(), szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	public static String GetFriendCache(){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbFriendListDao cacheDao = getDaoSession().getDbFriendListDao();
		
		DbFriendList cache = cacheDao.selectByKey(getMyUserId());
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}
	
	
	/**
	 * Notification details are cached per (current user, notiId), one blob each.
	 */
	public static void InsertNotiDetailCache(int notiId, String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbNotiDetailDao cacheDao = getDaoSession().getDbNotiDetailDao();
		
		DbNotiDetail cache = new DbNotiDetail(getMyUserId(), notiId, szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	public static String GetNotiDetailCache(int notiId){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbNotiDetailDao cacheDao = getDaoSession().getDbNotiDetailDao();
		
		DbNotiDetail cache = cacheDao.selectByKey(getMyUserId(), notiId);
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}
	
	public static void InsertNewFriendsCache(String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbNewFriendsDao cacheDao = getDaoSession().getDbNewFriendsDao();
		
		DbNewFriends cache = new DbNewFriends(getMyUserId(), szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	public static String getNewFriendsCache(){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbNewFriendsDao cacheDao = getDaoSession().getDbNewFriendsDao();
		
		DbNewFriends cache = cacheDao.selectByKey(getMyUserId());
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}
	
	public static void InsertGroupCache(String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbGroupListDao cacheDao = getDaoSession().getDbGroupListDao();
		
		DbGroupList cache = new DbGroupList(getMyUserId(), szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	public static String GetGroupCache(){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbGroupListDao cacheDao = getDaoSession().getDbGroupListDao();
		
		DbGroupList cache = cacheDao.selectByKey(getMyUserId());
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}

	
	public static void InsertGroupMemberCache(int groupId, String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbGroupMemberListDao cacheDao = getDaoSession().getDbGroupMemberListDao();
		
		DbGroupMemberList cache = new DbGroupMemberList(getMyUserId(), groupId, szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	public static String GetGroupMemberCache(int groupId){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbGroupMemberListDao cacheDao = getDaoSession().getDbGroupMemberListDao();
		
		DbGroupMemberList cache = cacheDao.selectByKey(getMyUserId(), groupId);
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}
	
	/**
	 * The type is stored as its enum ordinal, so reordering ChatSessionInfo.Type constants would
	 * change how existing rows are matched by getChatSessionByServerId.
	 */
	public static void insertChatSession(
			int serverSessionId , ChatSessionInfo.Type type, String name, String iconUrl, int appSource,String userIdList){
		if (getDaoSession() == null) {
			return;
		}
	
		DbChatSessionDao dao = getDaoSession().getDbChatSessionDao();
		DbChatSession cache = new DbChatSession(getMyUserId(), serverSessionId,0L, type.ordinal(), name, iconUrl, appSource,userIdList);
		dao.insertOrReplace(cache);
	}
	
	/**
	 * A session is identified by its server id together with its type ordinal, so the same server
	 * id under two types gives two separate rows. Returns the first match or null.
	 */
	public static DbChatSession getChatSessionByServerId(int serverSessionId ,  ChatSessionInfo.Type type ){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbChatSession cache = null;
		
		DbChatSessionDao dao = getDaoSession().getDbChatSessionDao();
		List<DbChatSession> retList = dao.queryBuilder().where(DbChatSessionDao.Properties.UserId.eq(getMyUserId())
				, DbChatSessionDao.Properties.ServerSessionId.eq(serverSessionId)
				, DbChatSessionDao.Properties.Type.eq(type.ordinal()))
				.limit(1).list();
		if(!retList.isEmpty())
			cache = retList.get(0);
		
		return cache;
	}
	
////////////////////////////////////////////////////////////////ChatItem DB

	public static void delChatItems(int serverSessionId, List<Integer> serverMsgIds){
		if (getDaoSession() == null) {
			return;
		}
		
		DbChatSessionMsgDao dao = getDaoSession().getDbChatSessionMsgDao();
		dao.queryBuilder()
				.where(DbChatSessionMsgDao.Properties.UserId.eq(getMyUserId()),
						DbChatSessionMsgDao.Properties.ServerSessionId.eq(serverSessionId),
						DbChatSessionMsgDao.Properties.ServerMsgId.in(serverMsgIds)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
	}
	
	
	/**
	 * Converts every item first, then writes the batch in one call with replace semantics. A
	 * conversion failure in toJson only leaves that row's cache empty; it does not stop the batch.
	 */
	public static void insertOrUpdateChatItems(List<ChatItem> itemList){
		if (getDaoSession() == null) {
			return;
		}
		
		List<DbChatSessionMsg> dbChatSessionMsgs = new LinkedList<>();
		Iterator<ChatItem> it = itemList.iterator();
		while(it.hasNext()){
			ChatItem item = it.next();
			dbChatSessionMsgs.add(convertChatItemToDbChatSessionMsg(item));
		}
		
		DbChatSessionMsgDao dao = getDaoSession().getDbChatSessionMsgDao();
		dao.insertOrReplaceInTx(dbChatSessionMsgs);
	}			
			
	/**
	 * Single-item version of insertOrUpdateChatItems, written through the DAO's variant that
	 * leaves auto-increment columns out.
	 */
	public static void insertOrUpdateChatItem(ChatItem item){
		if (getDaoSession() == null) {
			return;
		}
		DbChatSessionMsgDao dao = getDaoSession().getDbChatSessionMsgDao();
		DbChatSessionMsg dbItem = convertChatItemToDbChatSessionMsg(item);
		dao.insertOrReplaceWithoutAutoIncCols(dbItem);
	}
	
	/**
	 * The client message id is the handle a message has before the server assigns its own id. The
	 * first matching row is converted and returned; because no order is requested, which row that
	 * is stays unspecified if several match.
	 */
	public static ChatItem getChatItemByClientId(int serverSessionId, String clientMsgId){
		if (getDaoSession() == null) {
			return null;
		}
		
		ChatItem item = null;

		DbChatSessionMsgDao dao = getDaoSession().getDbChatSessionMsgDao();
		List<DbChatSessionMsg> retList = dao.queryBuilder()
				.where(DbChatSessionMsgDao.Properties.UserId.eq(getMyUserId())
				,DbChatSessionMsgDao.Properties.ServerSessionId.eq(serverSessionId)
				,DbChatSessionMsgDao.Properties.ClientMsgId.eq(clientMsgId))
				.list();

		if (!retList.isEmpty()) {
			item = convertDbChatSessionMsgToChatItem(retList.get(0));
		}
		
		return item;
	}
	
	/**
	 * All four of user, session, server id and client id must match, so a row whose server id has
	 * changed since it was read is not deleted. The chatType parameter is not used in the query.
	 */
	public static void delChatItem(int serverSessionId, ChatSessionInfo.Type chatType, int serverMsgId, String clientMsgId)
	{
		if (getDaoSession() == null) {
			return;
		}
			DbChatSessionMsgDao dao = getDaoSession().getDbChatSessionMsgDao();
			dao.queryBuilder()
					.where(DbChatSessionMsgDao.Properties.UserId.eq(getMyUserId()),
							DbChatSessionMsgDao.Properties.ServerSessionId.eq(serverSessionId),
							DbChatSessionMsgDao.Properties.ServerMsgId.eq(serverMsgId),
							DbChatSessionMsgDao.Properties.ClientMsgId.eq(clientMsgId)).buildDelete()
					.executeDeleteWithoutDetachingEntities();
	}
	
	/**
	 * Deletes by server message id alone within the session, whatever the client id is.
	 */
	public static void delChatItem(int serverSessionId, int serverMsgId)
	{
		if (getDaoSession() == null) {
			return;
		}
			DbChatSessionMsgDao dao = getDaoSession().getDbChatSessionMsgDao();
			dao.queryBuilder()
					.where(DbChatSessionMsgDao.Properties.UserId.eq(getMyUserId()),
							DbChatSessionMsgDao.Properties.ServerSessionId.eq(serverSessionId),
							DbChatSessionMsgDao.Properties.ServerMsgId.eq(serverMsgId)).buildDelete()
					.executeDeleteWithoutDetachingEntities();
	}
	
	/**
	 * Rebuilds a ChatItem from a row. Stored ordinals index straight into the enum values arrays,
	 * so they must stay in range, and enum constants must keep their order. Fixed columns are set
	 * first, then the JSON cache fills in the rest; a parse failure is logged, and the item is
	 * still returned with only the column fields.
	 */
	private static ChatItem convertDbChatSessionMsgToChatItem(DbChatSessionMsg dbItem){
	
		// The message type also picks the concrete ChatItem subclass through the factory, so it
		// must be read before anything else.
		ChatItem.MsgType msgType = ChatItem.MsgType.values()[dbItem.getMsgType()];
		ChatItem item = ChatItem.createChatItemByMsgType(msgType);
		
		item.setServerSessionId(dbItem.getServerSessionId());
		item.setServerMsgId(dbItem.getServerMsgId());
		item.setClientMsgId(dbItem.getClientMsgId());
		item.setClient_time(dbItem.getClientTime());
		item.setChatType(ChatSessionInfo.Type.values()[dbItem.getChatType()]);
		item.setSendState(ChatItem.SendState.values()[dbItem.getSendState()]);
		item.setChat_msg_type(msgType);
		
		try {
			FastJSONObject obj = JSON.parseObject(dbItem.getCache());
			item.fromJson(obj);
		} catch (Exception e) {
			LogUtility.error(e);
		}
		
		return item;
	}
	
	/**
	 * Inverse of convertDbChatSessionMsgToChatItem. The user id comes from the item itself, not
	 * from getMyUserId, so items must carry the logged-in id or later per-user queries will not
	 * find them. Enums are stored as ordinals.
	 */
	private static DbChatSessionMsg convertChatItemToDbChatSessionMsg(ChatItem item){
		
		DbChatSessionMsg dbItem = new DbChatSessionMsg();
		
		dbItem.setUserId(item.getUserId());
		dbItem.setServerSessionId(item.getServerSessionId());
		dbItem.setServerMsgId(item.getServerMsgId());
		dbItem.setClientMsgId(item.getClientMsgId());
		dbItem.setClientTime(item.getClient_time());
		dbItem.setChatType(item.getChatType().ordinal());
		dbItem.setSendState(item.getSendState().ordinal());
		dbItem.setMsgType(item.getMsgType().ordinal());
		
		// If toJson throws, the error is logged and the row is returned without a cache string, so
		// the columns are still written.
		try {
			FastJSONObject obj = new FastJSONObject();
			item.toJson(obj);
			dbItem.setCache(obj.toString());
		} catch (Exception e) {
			LogUtility.error(e);
		}
		
		return dbItem;
	}
	
	/**
	 * Pages backwards through messages the server has numbered. It keeps serverMsgId at or below
	 * maxMsgId, skips 0, sorts newest first and caps at count. For example, with ids 9, 5, 3 and
	 * 0, maxMsgId 8 and count 2, it returns 5 then 3.
	 */
	public static List<ChatItem> getSendChatItemList(int sessionId,int maxMsgId,int count){
		List<ChatItem> list = new ArrayList<>();
		if (getDaoSession() == null) {
			return list;
		}
		
		DbChatSessionMsgDao dao = getDaoSession().getDbChatSessionMsgDao();
		List<DbChatSessionMsg> retList = dao.queryBuilder().where(
				DbChatSessionMsgDao.Properties.UserId.eq(getMyUserId()),
				DbChatSessionMsgDao.Properties.ServerSessionId.eq(sessionId),
				DbChatSessionMsgDao.Properties.ServerMsgId.le(maxMsgId),
				DbChatSessionMsgDao.Properties.ServerMsgId.notEq(0)
				).orderDesc(DbChatSessionMsgDao.Properties.ServerMsgId).limit(count).list();
		
		for (DbChatSessionMsg dbChatItem : retList) {
			ChatItem item = convertDbChatSessionMsgToChatItem(dbChatItem);
			list.add(item);
		}
		
		return list;
	}
	
	//get chat item in server
	public static ChatItem getLastChatItem(int sessionId){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbChatSessionMsgDao dao = getDaoSession().getDbChatSessionMsgDao();

		List<DbChatSessionMsg> retList = dao.queryBuilder().where(
				DbChatSessionMsgDao.Properties.UserId.eq(getMyUserId()),
				DbChatSessionMsgDao.Properties.ServerSessionId.eq(sessionId),
				DbChatSessionMsgDao.Properties.ServerMsgId.notEq(0)
				)
				.orderDesc(DbChatSessionMsgDao.Properties.ServerMsgId)
				.limit(1).list();

		for (DbChatSessionMsg dbChatItem : retList) {
			ChatItem item = convertDbChatSessionMsgToChatItem(dbChatItem);
			return item;
		}
		
		return null;
	}
	
	/**
	 * Picks rows whose server message id is still 0, the rows getSendChatItemList and
	 * getLastChatItem leave out, and which also have the given send state. The order is
	 * unspecified.
	 */
	public static List<ChatItem> getChatItemListByMsgState(
			int serverSessionId ,   ChatItem.SendState msgState){
		
		List<ChatItem> chatItems = new LinkedList<>();
		
		if (getDaoSession() == null) {
			return chatItems;
		}
		
		DbChatSessionMsgDao dao = getDaoSession().getDbChatSessionMsgDao();
		List<DbChatSessionMsg> retList = dao.queryBuilder()
				.where(DbChatSessionMsgDao.Properties.UserId.eq(getMyUserId())
				,DbChatSessionMsgDao.Properties.ServerSessionId.eq(serverSessionId)
				,DbChatSessionMsgDao.Properties.SendState.eq(msgState.ordinal())
				,DbChatSessionMsgDao.Properties.ServerMsgId.eq(0))
				.list();
		
		for(DbChatSessionMsg dbItem : retList){
			ChatItem item = convertDbChatSessionMsgToChatItem(dbItem);
			chatItems.add(item);
		}
		
		return chatItems;
		
	}

	public static void InsertTagListCache(String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbTagDao cacheDao = getDaoSession().getDbTagDao();
		
		DbTag cache = new DbTag(getMyUserId(), szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	public static String GetTagCache(){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbTagDao cacheDao = getDaoSession().getDbTagDao();
		
		DbTag cache = cacheDao.selectByKey(getMyUserId());
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}
	
	public static void InsertPostBeanListCache(String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbPostBeanDao cacheDao = getDaoSession().getDbPostBeanDao();
		
		DbPostBean cache = new DbPostBean(getMyUserId(), szCache);
		cacheDao.insertOrReplace(cache);
	}
	
	public static String GetPostBeanCache(){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbPostBeanDao cacheDao = getDaoSession().getDbPostBeanDao();
		
		DbPostBean cache = cacheDao.selectByKey(getMyUserId());
		if (cache != null) {
			return cache.getCache();
		}
		
		return null;
	}
	
	/**
	 * Passes 0 as the first constructor argument and writes with the DAO variant that leaves
	 * auto-increment columns out. GetNotiFeedListCache removes duplicate msgIds when reading, so
	 * several rows may share one.
	 */
	public static void InsertNotiFeedListCache(int msgId, long msgTime, String szCache){
		if (getDaoSession() == null) {
			return;
		}
		
		DbNotiFeedDao cacheDao = getDaoSession().getDbNotiFeedDao();
		
		DbNotiFeed cache = new DbNotiFeed(0, msgId, msgTime, getMyUserId(), szCache);
		cacheDao.insertOrReplaceWithoutAutoIncCols(cache);
	}
	
	/**
	 * Rows are sorted by msgTime descending, then msgId ascending, and only the first row seen for
	 * each msgId is kept, which is its newest by time. For example, rows (5, 200), (7, 150) and
	 * (5, 100) give the caches of (5, 200) and (7, 150).
	 */
	public static FastJSONArray GetNotiFeedListCache(){
		FastJSONArray dataList = new FastJSONArray();
		if (getDaoSession() == null) {
			return dataList;
		}
		
		List<DbNotiFeed> retList = new ArrayList<DbNotiFeed>();
		DbNotiFeedDao cacheDao = getDaoSession().getDbNotiFeedDao();
		
		retList = cacheDao.queryBuilder().orderDesc(DbNotiFeedDao.Properties.MsgTime)
				.orderAsc(DbNotiFeedDao.Properties.MsgId)
				.where(DbNotiFeedDao.Properties.Uid.eq(getMyUserId())).list();
		
		Set<Integer> set = new HashSet<Integer>();
		Iterator<DbNotiFeed> iter = retList.iterator();
		while (iter.hasNext()) {
			DbNotiFeed data = iter.next();
			if (!set.contains(data.getMsgId())) {
				dataList.put(data.getCache());
				set.add(data.getMsgId());
			}
		}
		return dataList;
	}
	
	/**
	 * Deletes every row with this msgId for the current user, including duplicates.
	 */
	public static void deleteNotiFeedListCache(int msgId){
		if (getDaoSession() == null) {
			return;
		}
		
		DbNotiFeedDao cacheDao = getDaoSession().getDbNotiFeedDao();
		cacheDao.queryBuilder().where(DbNotiFeedDao.Properties.Uid.eq(getMyUserId()))
		.where(DbNotiFeedDao.Properties.MsgId.eq(msgId)).buildDelete()
		.executeDeleteWithoutDetachingEntities();
	}
	
	/**
	 * Clears the notification feed of the current user only.
	 */
	public static void deleteAllNotiFeedListCache(){
		if (getDaoSession() == null) {
			return;
		}
		
		DbNotiFeedDao cacheDao = getDaoSession().getDbNotiFeedDao();
		cacheDao.queryBuilder().where(DbNotiFeedDao.Properties.Uid.eq(getMyUserId()))
		.buildDelete()
		.executeDeleteWithoutDetachingEntities();
	}

	/**
	 * The table holds a single row stored under key 0; returns null if it was never saved.
	 */
	public static DbNewVersion getNewVersionInfo(){
		if (getDaoSession() == null) {
			return null;
		}

		DbNewVersionDao  dao = getDaoSession().getDbNewVersionDao();
		DbNewVersion cache = dao.selectByKey(0);//only have one row
	
		return cache;
	}
	
	/**
	 * Overwrites the single row; the entity's key decides which row is replaced, so it must use
	 * the same key that getNewVersionInfo reads.
	 */
	public static void saveNewVersionInfo(DbNewVersion entity){
		
		
		if (getDaoSession() == null) {
			return;
		}
		DbNewVersionDao dao = getDaoSession().getDbNewVersionDao();

		dao.insertOrReplace(entity);//insert or replace db row
		
	}
	
	/**
	 * Scoping key for nearly every method here; it is read fresh on each call, so results follow
	 * whoever is logged in at that moment.
	 */
	public static int getMyUserId() {
		int userId = LoginInfo.getSingleton().getId();
		return userId;
	}
	
	/**
	 * Copies the bean into a row stamped with the current time. Re-inserting a sticker refreshes
	 * its send time and so moves it to the front of the newest-first lists.
	 */
	public static void insertOauthSticker(EmoticonBean bean){
		if (getDaoSession() == null) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		DbOauthStickerDao stickerDao = getDaoSession().getDbOauthStickerDao();
		DbOauthSticker stickerData = new DbOauthSticker();
		stickerData.setStickerID(bean.getId());
		stickerData.setUserId(getMyUserId());
		stickerData.setType(bean.getType());
		stickerData.setName(bean.getName());
		stickerData.setGroupName(bean.getGroupName());
		stickerData.setStickerWidth(bean.getSticker_width());
		stickerData.setStickerHigh(bean.getSticker_height());
		stickerData.setSmallUrl(bean.getSmallUrl());
		stickerData.setBigUrl(bean.getBigUrl());
		stickerData.setOri_url(bean.getOri_url());
		stickerData.setSendtime(currentTime);
		
		stickerDao.insertOrReplace(stickerData);//insert or replace db row
	}
	
	/**
	 * Removes the sticker matching user, sticker id and type; the same id under another type is
	 * kept.
	 */
	public static void deleteOauthSticker(EmoticonBean bean){
		if (getDaoSession() == null) {
			return;
		}
		
		DbOauthStickerDao stickerDao = getDaoSession().getDbOauthStickerDao();
		stickerDao.queryBuilder()
				.where(DbOauthStickerDao.Properties.UserId.eq(getMyUserId()),
				DbOauthStickerDao.Properties.StickerID.eq(bean.getId()),
				DbOauthStickerDao.Properties.Type.eq(bean.getType())).buildDelete()
				.executeDeleteWithoutDetachingEntities();
		
	}
	
	
	/**
	 * Any order other than exactly "asc" gives newest first, and order must not be null. Rows
	 * whose sticker id is below 1 are skipped when building beans, and the name column is not
	 * copied back.
	 */
	public static ArrayList<EmoticonBean> getOauthStickers(String type,String groupName,String order){
		ArrayList<EmoticonBean> dataList = new ArrayList<EmoticonBean>();
		if (getDaoSession() == null) {
			return dataList;
		}
		
		List<DbOauthSticker> retList = new ArrayList<DbOauthSticker>();
		DbOauthStickerDao cacheDao = getDaoSession().getDbOauthStickerDao();
		
		if(order.equals("asc")){
			retList = cacheDao.queryBuilder().orderAsc(DbOauthStickerDao.Properties.Sendtime)
					.where(DbOauthStickerDao.Properties.UserId.eq(getMyUserId()))
					.where(DbOauthStickerDao.Properties.Type.eq(type))
					.where(DbOauthStickerDao.Properties.GroupName.eq(groupName)).list();
		}else{
			retList = cacheDao.queryBuilder().orderDesc(DbOauthStickerDao.Properties.Sendtime)
					.where(DbOauthStickerDao.Properties.UserId.eq(getMyUserId()))
					.where(DbOauthStickerDao.Properties.Type.eq(type))
					.where(DbOauthStickerDao.Properties.GroupName.eq(groupName)).list();
		}
		
		Iterator<DbOauthSticker> iter = retList.iterator();
		while (iter.hasNext()) {
			DbOauthSticker data = iter.next();
			if(data.getStickerID()>=1){
				EmoticonBean bean=new EmoticonBean();
				bean.setId(data.getStickerID());
				bean.setSticker_height(data.getStickerHigh());
				bean.setSticker_width(data.getStickerWidth());
				bean.setSmallUrl(data.getSmallUrl());
				bean.setBigUrl(data.getBigUrl());
				bean.setType(data.getType());
				bean.setGroupName(data.getGroupName());
				bean.setOri_url(data.getOri_url());
				dataList.add(bean);
			}
		}
		
		return dataList;
	}
	
	/**
	 * Same as getOauthStickers but filters by type only and caps the query at 24 rows. Rows with
	 * id below 1 are dropped after the cap, so fewer than 24 beans may come back.
	 */
	public static ArrayList<EmoticonBean> getOauthStickersType(String type,String order){
		ArrayList<EmoticonBean> dataList = new ArrayList<EmoticonBean>();
		if (getDaoSession() == null) {
			return dataList;
		}
		
		List<DbOauthSticker> retList = new ArrayList<DbOauthSticker>();
		DbOauthStickerDao cacheDao = getDaoSession().getDbOauthStickerDao();
		
		if(order.equals("asc")){
			retList = cacheDao.queryBuilder().orderAsc(DbOauthStickerDao.Properties.Sendtime)
					.where(DbOauthStickerDao.Properties.UserId.eq(getMyUserId()))
					.where(DbOauthStickerDao.Properties.Type.eq(type))
					.limit(24).list();
		}else{
			retList = cacheDao.queryBuilder().orderDesc(DbOauthStickerDao.Properties.Sendtime)
					.where(DbOauthStickerDao.Properties.UserId.eq(getMyUserId()))
					.where(DbOauthStickerDao.Properties.Type.eq(type))
					.limit(24).list();
		}
		
		Iterator<DbOauthSticker> iter = retList.iterator();
		while (iter.hasNext()) {
			DbOauthSticker data = iter.next();
			if(data.getStickerID()>=1){
				EmoticonBean bean=new EmoticonBean();
				bean.setId(data.getStickerID());
				bean.setSticker_height(data.getStickerHigh());
				bean.setSticker_width(data.getStickerWidth());
				bean.setSmallUrl(data.getSmallUrl());
				bean.setBigUrl(data.getBigUrl());
				bean.setType(data.getType());
				bean.setGroupName(data.getGroupName());
				bean.setOri_url(data.getOri_url());
				dataList.add(bean);
			}
		}
		
		return dataList;
	}
	
	/**
	 * Newest 24 stickers in a group, regardless of type. Unlike the two methods above, it keeps
	 * every row, including ids below 1.
	 */
	public static ArrayList<EmoticonBean> getOauthStickersName(String groupName){
		ArrayList<EmoticonBean> dataList = new ArrayList<EmoticonBean>();
		if (getDaoSession() == null) {
			return dataList;
		}
		
		List<DbOauthSticker> retList = new ArrayList<DbOauthSticker>();
		DbOauthStickerDao cacheDao = getDaoSession().getDbOauthStickerDao();
		
		retList = cacheDao.queryBuilder().orderDesc(DbOauthStickerDao.Properties.Sendtime)
				.where(DbOauthStickerDao.Properties.UserId.eq(getMyUserId()))
				.where(DbOauthStickerDao.Properties.GroupName.eq(groupName))
				.limit(24).list();
		
		Iterator<DbOauthSticker> iter = retList.iterator();
		while (iter.hasNext()) {
			DbOauthSticker data = iter.next();
				EmoticonBean bean=new EmoticonBean();
				bean.setId(data.getStickerID());
				bean.setSticker_height(data.getStickerHigh());
				bean.setSticker_width(data.getStickerWidth());
				bean.setSmallUrl(data.getSmallUrl());
				bean.setBigUrl(data.getBigUrl());
				bean.setType(data.getType());
				bean.setGroupName(data.getGroupName());
				bean.setOri_url(data.getOri_url());
				dataList.add(bean);
		}
		
		return dataList;
	}
	
	/**
	 * The bean's group id is stored in the tab name column, which is how deleteTabAndStickers
	 * links a tab to its stickers' group name. The current time is the tab's ordering key.
	 */
	public static void insertEmocBarTab(EmoTabBarBean bean){
		if (getDaoSession() == null) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		DbEmocBarTabDao tabDao = getDaoSession().getDbEmocBarTabDao();
		DbEmocBarTab tab = new DbEmocBarTab();
		tab.setUserId(getMyUserId());
		tab.setTabName(bean.getGroupId());
		tab.setType(bean.getType());
		tab.setTabCoverUrl(bean.getFavCoverUrl());
		tab.setTabCoverHighlightUrl(bean.getFavCoverHighlightUrl());
		tab.setTabTime(currentTime);
		
		tabDao.insertOrReplace(tab);//insert or replace db row
	}
	
	/**
	 * Tabs come back newest first by the time recorded at insert, and the tab name is mapped back
	 * into the group id.
	 */
	public static ArrayList<EmoTabBarBean> getTabBarList(){
		ArrayList<EmoTabBarBean> dataList = new ArrayList<EmoTabBarBean>();
		if (getDaoSession() == null) {
			return dataList;
		}
		
		List<DbEmocBarTab> retList = new ArrayList<DbEmocBarTab>();
		
		DbEmocBarTabDao cacheDao = getDaoSession().getDbEmocBarTabDao();
		
		retList = cacheDao.queryBuilder().orderDesc(DbEmocBarTabDao.Properties.TabTime)
				.where(DbEmocBarTabDao.Properties.UserId.eq(getMyUserId())).list();
		
		Iterator<DbEmocBarTab> iter = retList.iterator();
		while (iter.hasNext()) {
			DbEmocBarTab data = iter.next();
			EmoTabBarBean bean = new EmoTabBarBean();
			bean.setGroupId(data.getTabName());
			bean.setType(data.getType());
			bean.setFavCoverUrl(data.getTabCoverUrl());
			bean.setFavCoverHighlightUrl(data.getTabCoverHighlightUrl());
			bean.setFavTime(data.getTabTime());
			dataList.add(bean);
		}
		
		return dataList;
	}
	
	/**
	 * Null beans and empty group ids are skipped. Tabs and stickers are then removed in two
	 * separate deletes; they do not share one transaction, so a failure between them can leave
	 * stickers without a tab.
	 */
	public static void deleteTabAndStickers(ArrayList<EmoTabBarBean> list){
		if (getDaoSession() == null) {
			return;
		}
		
		List<String> groudIds = new ArrayList<String>();
		for(EmoTabBarBean bean : list){
			if(bean != null && Utils.isNoEmpty(bean.getGroupId())){
				groudIds.add(bean.getGroupId());
			}
		}
		
		DbEmocBarTabDao dao_tab = getDaoSession().getDbEmocBarTabDao();
		dao_tab.queryBuilder().where(DbEmocBarTabDao.Properties.UserId.eq(getMyUserId()),
				DbEmocBarTabDao.Properties.TabName.in(groudIds)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
		
		DbOauthStickerDao dao_sticker = getDaoSession().getDbOauthStickerDao();
		dao_sticker.queryBuilder()
				.where(DbOauthStickerDao.Properties.UserId.eq(getMyUserId()),
				DbOauthStickerDao.Properties.GroupName.in(groudIds)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
	}
	
	/**
	 * Single-group version: the group id is compared with the tab name and the sticker group name.
	 */
	public static void deleteTabAndStickers(String groupId){
		if (getDaoSession() == null) {
			return;
		}
		
		DbEmocBarTabDao dao_tab = getDaoSession().getDbEmocBarTabDao();
		dao_tab.queryBuilder().where(DbEmocBarTabDao.Properties.UserId.eq(getMyUserId()),
				DbEmocBarTabDao.Properties.TabName.eq(groupId)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
		
		DbOauthStickerDao dao_sticker = getDaoSession().getDbOauthStickerDao();
		dao_sticker.queryBuilder()
				.where(DbOauthStickerDao.Properties.UserId.eq(getMyUserId()),
				DbOauthStickerDao.Properties.GroupName.eq(groupId)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
	}
	
	/**
	 * One row per logged-in user, looked up by getMyUserId; null if nothing has been uploaded or
	 * there is no session.
	 */
	public static DbUploadedContact getUploadedContactList(){
		DbUploadedContact cache = null;
		
		if (getDaoSession() == null) {
			return cache;
		}
		
		DbUploadedContactDao cacheDao = getDaoSession().getDbUploadedContactDao();
		cache = cacheDao.selectByKey(getMyUserId());
		
		return cache;
	}
	
	/**
	 * Replaces the current user's stored contacts string as a whole.
	 */
	public static void insertUploadedContactList(String contacts){

		if (getDaoSession() == null) {
			return;
		}
		
		DbUploadedContactDao cacheDao = getDaoSession().getDbUploadedContactDao();
		DbUploadedContact cache = new DbUploadedContact(getMyUserId(), contacts);
		
		cacheDao.insertOrReplace(cache);
		
	}
	/**
	 * Returns every conversation status row of the current user, or an empty list when the
	 * database is unavailable.
	 */
	public static List<DbConversationStatus> getAllConversationStatus(){
		List<DbConversationStatus> dataList = new ArrayList<DbConversationStatus>();
		if (getDaoSession() == null) {
			return dataList;
		}
		
		List<DbConversationStatus> retList = new ArrayList<DbConversationStatus>();
		
		DbConversationStatusDao cacheDao = getDaoSession().getDbConversationStatusDao();
		
		retList = cacheDao.queryBuilder().where(DbConversationStatusDao.Properties.UserId.eq(getMyUserId())).list();
		

		return retList;
	}
	/**
	 * Merges st into the stored row and only lets the two ids grow. For example, stored read 10
	 * and sent 8, with incoming read 12 and sent 5, gives read 12 and sent 8, a new update time
	 * and a rewrite. If neither id grows, nothing is written. With no existing row, st's values
	 * are copied into a new entity under the current user id.
	 */
	public static void updateConverastionStatus(DbConversationStatus st){
		if (getDaoSession() == null) {
			return;
		}
		
		DbConversationStatusDao cacheDao = getDaoSession().getDbConversationStatusDao();
		
		List<DbConversationStatus> retList = cacheDao.queryBuilder()
				.where(DbConversationStatusDao.Properties.UserId.eq(getMyUserId()),
						DbConversationStatusDao.Properties.ConversionId.eq(st.getConversionId())).list();
		if(retList.isEmpty()){
			DbConversationStatus entity = new DbConversationStatus();
			entity.setConversionId(st.getConversionId());
			entity.setUserId(getMyUserId());
			entity.setMaxBenReadId(st.getMaxBenReadId());
			entity.setMaxSendOkId(st.getMaxSendOkId());
			entity.setLastUpdateTime(st.getLastUpdateTime());
			cacheDao.insertWithoutAutoIncCols(entity);
		}else{
			DbConversationStatus entity = retList.get(0);
			boolean changed = false;
			if(entity.getMaxBenReadId() < st.getMaxBenReadId()){
				changed = true;
				entity.setMaxBenReadId(st.getMaxBenReadId());
			}
			if(entity.getMaxSendOkId() < st.getMaxSendOkId()){
				changed = true;
				entity.setMaxSendOkId(st.getMaxSendOkId());
			}
			if(changed){
				entity.setLastUpdateTime(st.getLastUpdateTime());
				cacheDao.insertOrReplace(entity);
			}
		}
	}
	/**
	 * Lazily creates the shared session with a check, lock and check again. It stays null if
	 * getDaoMaster fails, so callers must handle null, and the next call retries.
	 */
	private static DaoSession getDaoSession() {
		if (sDaoSession == null) {
			synchronized (DaoSession.class) {
				if (sDaoSession == null) {
					DaoMaster master = getDaoMaster();
					if (master != null) {
						sDaoSession = master.newSession();
					}
				}
			}
		}

		return sDaoSession;
	}
	
	/**
	 * Opens the database through the custom helper, which may run onUpgrade. Any Throwable is
	 * logged and sDaoMaster stays null, so a failed open is retried on every later call instead of
	 * crashing the app.
	 */
	private static DaoMaster getDaoMaster() {
		
		if (sDaoMaster == null) {
			synchronized (DaoMaster.class) {
				if (sDaoMaster == null) {
					DigiDataBaseOpenHelper helper = new DigiDataBaseOpenHelper(
							GlobalContextHelper.getContext(), DB_NAME, null);
					try {
						SQLiteDatabase db = helper.getWritableDatabase();
						sDaoMaster = new DaoMaster(db);

					} catch (Throwable e) {
						LogUtility.warn(e);
					}
				}
			}
		}

		return sDaoMaster;
	}
	
	/**
	 * Writes the batch with replace semantics and returns true whether or not a session existed;
	 * the context argument is not used.
	 */
	public static boolean InsertOrReplaceAssetsCache(Context context, List<DbCaAssets> msgs){
		if (getDaoSession() == null) {
			return true;
		}
		
		DbCaAssetsDao cacheDao = getDaoSession().getDbCaAssetsDao();
		
		cacheDao.insertOrReplaceInTx(msgs);
		return true;
	}
	
	/**
	 * Unlike InsertOrReplaceAssetsCache, this keeps rows that already exist and adds only new
	 * ones.
	 */
	public static boolean InsertOrIgnoreAssetsCache(List<DbCaAssets> msgs){
		if (getDaoSession() == null) {
			return true;
		}
		
		DbCaAssetsDao cacheDao = getDaoSession().getDbCaAssetsDao();
		
		cacheDao.insertOrIgnoreInTx(msgs);
		
		return true;
	}
	
	/**
	 * Returns at most three type-0 asset rows in unspecified order, and null rather than an empty
	 * list when the database is unavailable.
	 */
	public static List<DbCaAssets> GetAssetsCache(){
		if (getDaoSession() == null) {
			return null;
		}
		
		DbCaAssetsDao cacheDao = getDaoSession().getDbCaAssetsDao();
		List<DbCaAssets> list = cacheDao.queryBuilder()
				.where(DbCaAssetsDao.Properties.Type.eq(0)).limit(3).list();
		return list;
	}
	
	/**
	 * Open helper that replaces the default upgrade step, which would drop every table, with a
	 * migration chosen by version.
	 */
	public static class DigiDataBaseOpenHelper extends DaoMaster.OpenHelper {
		
		public DigiDataBaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            if(oldVersion < 66){
                DaoMaster.dropAllTables(db, true);
                onCreate(db);
            }else if(oldVersion == 66 || oldVersion == 67){
				DbCaAssetsDao.dropTable(db, true);
				DbCaAssetsDao.createTable(db, false);
				
				DbConversationStatusDao.dropTable(db, true);
				DbConversationStatusDao.createTable(db, false);
			}
			
			// A separate if, not part of the chain above, so it is checked whatever the first
			// branch did; for 68 only this branch runs.
			if(oldVersion == 68){
				DbConversationStatusDao.dropTable(db, true);
				DbConversationStatusDao.createTable(db, false);
			}
			
        }
	}
}
