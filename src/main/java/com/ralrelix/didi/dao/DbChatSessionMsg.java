/*
 * Holds one chat message: the owning user and session ids, chat type, server and client message
 * ids, then client time, send state, message type and a temporary cache string. Like DbChatSession
 * it keeps a backup copy of its identifying fields, filled by backupBeforeUpdate, so the values
 * from before an edit stay readable through the getBackup getters after the setters have changed
 * them.
 */
package com.ralrelix.didi.dao;

public class DbChatSessionMsg {
	
	private int userId;
	private int serverSessionId;
	private long clientSessionId;
	private int chatType;         // chat 消息的类型
	private int serverMsgId;
	private String clientMsgId;
	private long clientTime;      // 消息的 client 时间 
	private int sendState;
	private int msgType;
	private String cache;     // 临时的缓存
	
	/**
	 * Snapshot of the first six fields only; clientTime, sendState, msgType and cache have no
	 * backup. Each stays 0 or null until backupBeforeUpdate runs.
	 */
	private int backup_userId;
	private int backup_serverSessionId;
	private long backup_clientSessionId;
	private int backup_chatType;
	private int backup_serverMsgId;
	private String backup_clientMsgId;
	
    public DbChatSessionMsg() {
    }

	/**
	 * Identity-only constructor: clientTime, sendState and msgType stay 0 and cache stays null.
	 */
	public DbChatSessionMsg(int userId, int serverSessionId, long clientSessionId,
			int chatType, int serverMsgId, String clientMsgId) {
		this.userId = userId;
		this.serverSessionId = serverSessionId;
		this.clientSessionId = clientSessionId;
		this.chatType = chatType;
		this.serverMsgId = serverMsgId;
		this.clientMsgId = clientMsgId;
	}
	public DbChatSessionMsg(int userId, int serverSessionId, long clientSessionId,
			int chatType, int serverMsgId, String clientMsgId,
			long clientTime, int sendState, int msgType, String cache) {
		this.userId = userId;
		this.serverSessionId = serverSessionId;
		this.clientSessionId = clientSessionId;
		this.chatType = chatType;
		this.serverMsgId = serverMsgId;
		this.clientMsgId = clientMsgId;
		this.clientTime = clientTime;
		this.sendState = sendState;
		this.msgType = msgType;
		this.cache = cache;
	}
	
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public int getBackupUserId() {
		return backup_userId;
	}
	public int getServerSessionId() {
		return serverSessionId;
	}
	public void setServerSessionId(int serverSessionId) {
		this.serverSessionId = serverSessionId;
	}
	public int getBackupServerSessionId() {
		return backup_serverSessionId;
	}
	public long getClientSessionId() {
		return clientSessionId;
	}
	public void setClientSessionId(long clientSessionId) {
		this.clientSessionId = clientSessionId;
	}
	public long getBackupClientSessionId() {
		return backup_clientSessionId;
	}
	public int getChatType() {
		return chatType;
	}
	public void setChatType(int chatType) {
		this.chatType = chatType;
	}
	public int getBackupChatType() {
		return backup_chatType;
	}
	public int getServerMsgId() {
		return serverMsgId;
	}
	public void setServerMsgId(int serverMsgId) {
		this.serverMsgId = serverMsgId;
	}
	public int getBackupServerMsgId() {
		return backup_serverMsgId;
	}
	public String getClientMsgId() {
		return clientMsgId;
	}
	public void setClientMsgId(String clientMsgId) {
		this.clientMsgId = clientMsgId;
	}
	public String getBackupClientMsgId() {
		return backup_clientMsgId;
	}
	public long getClientTime() {
		return clientTime;
	}
	public void setClientTime(long clientTime) {
		this.clientTime = clientTime;
	}
	public int getSendState() {
		return sendState;
	}
	public void setSendState(int sendState) {
		this.sendState = sendState;
	}
	public int getMsgType() {
		return msgType;
	}
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	public String getCache() {
		return cache;
	}
	public void setCache(String cache) {
		this.cache = cache;
	}
	
	/**
	 * Copies the six identifying fields; backup_clientMsgId shares the same String object, which
	 * cannot change under it since String is immutable. Call it before editing any of these
	 * fields, because a later call overwrites the snapshot with the new values.
	 */
	public void backupBeforeUpdate() {
    	backup_userId = userId;
    	backup_serverSessionId = serverSessionId;
    	backup_clientSessionId = clientSessionId;
    	backup_chatType = chatType;
    	backup_serverMsgId = serverMsgId;
    	backup_clientMsgId = clientMsgId;
    }
	
	@Override
	public String toString() {
		String result = "";
		result += userId;
		result += ", ";
		result += serverSessionId;
		result += ", ";
		result += clientSessionId;
		result += ", ";
		result += chatType;
		result += ", ";
		result += serverMsgId;
		result += ", ";
		result += clientMsgId;
		result += ", ";
		result += clientTime;
		result += ", ";
		result += sendState;
		result += ", ";
		result += msgType;
		result += ", ";
		result += cache;
		return result;
	}
}
