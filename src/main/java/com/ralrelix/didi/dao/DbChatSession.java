/*
 * Holds one chat-session row: four key values (user, server session, client session, type) plus
 * name, icon URL, app source and a user-id list kept as one string. The DAO builds instances from
 * cursor rows and reads the getters to bind insert, update and delete statements.
 * backupBeforeUpdate copies the four key values into backup fields, which the DAO binds after the
 * current values during an update, so it has to run before any key field is changed.
 */
package com.ralrelix.didi.dao;

public class DbChatSession {
	private int userId;
	private int serverSessionId;
	private long clientSessionId;
	private int type;
	private String name;   
	private String iconUrl;   
	private int appSource;
	private String userIdList;  
	
	/**
	 * Key snapshot filled only by backupBeforeUpdate; each stays 0 until that call, and no setter
	 * touches it.
	 */
	private int backup_userId;
	private int backup_serverSessionId;
	private long backup_clientSessionId;
	private int backup_type;
	
	public DbChatSession() {
	}
	
	/**
	 * Key-only constructor: name, iconUrl and userIdList stay null and appSource stays 0, which
	 * the DAO stores as NULL text and a zero APP_SOURCE.
	 */
	public DbChatSession(int userId, int serverSessionId, long clientSessionId,
			int type) {
		this.userId = userId;
		this.serverSessionId = serverSessionId;
		this.clientSessionId = clientSessionId;
		this.type = type;
	}
	public DbChatSession(int userId, int serverSessionId, long clientSessionId,
			int type, String name, String iconUrl, int appSource,
			String userIdList) {
		this.userId = userId;
		this.serverSessionId = serverSessionId;
		this.clientSessionId = clientSessionId;
		this.type = type;
		this.name = name;
		this.iconUrl = iconUrl;
		this.appSource = appSource;
		this.userIdList = userIdList;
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
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getBackupType() {
		return backup_type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public int getAppSource() {
		return appSource;
	}
	public void setAppSource(int appSource) {
		this.appSource = appSource;
	}
	public String getUserIdList() {
		return userIdList;
	}
	public void setUserIdList(String userIdList) {
		this.userIdList = userIdList;
	}
	
    /**
     * Copies only the four key fields; a second call after a key change overwrites the earlier
     * snapshot with the new key, so call it once, before changing the key.
     */
    public void backupBeforeUpdate() {
    	backup_userId = userId;
    	backup_serverSessionId = serverSessionId;
    	backup_clientSessionId = clientSessionId;
    	backup_type = type;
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
		result += type;
		result += ", ";
		result += name;
		result += ", ";
		result += iconUrl;
		result += ", ";
		result += appSource;
		result += ", ";
		result += userIdList;
		return result;
	}	
}
