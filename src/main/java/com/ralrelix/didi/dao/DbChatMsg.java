/*
 * Holds one row of DB_CHAT_MSG, keyed by the pair userId and sessionId, with a message id, a
 * deletion flag and a text cache. backupBeforeUpdate copies the current key pair into separate
 * backup fields, which DbChatMsgDao binds last when updating. The backups have no setters and stay
 * 0 until that method runs.
 */
package com.ralrelix.didi.dao;

/** 
 * Entity mapped to table "DB_CHAT_MSG".
 */
public class DbChatMsg {

    private int userId;
    private int backup_userId;
    private int sessionId;
    private int backup_sessionId;
    private int msgId;
    private boolean isDelete;
    private String cache;

    public DbChatMsg() {
    }

    public DbChatMsg(int userId, int sessionId) {
        this.userId = userId;
        this.sessionId = sessionId;
    }

    public DbChatMsg(int userId, int sessionId, int msgId, boolean isDelete, String cache) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.msgId = msgId;
        this.isDelete = isDelete;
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

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getBackupSessionId() {
        return backup_sessionId;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public boolean getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }
    
    /**
     * Call this before changing userId or sessionId, because the update binds the saved pair after
     * the new values. Skipping it leaves whatever pair was saved earlier, or 0 and 0.
     */
    public void backupBeforeUpdate() {
        this.backup_userId = userId;
        this.backup_sessionId = sessionId;
    }

    /**
     * @inheritdoc
     */
     @Override
     public String toString() {
     		// Joins the fields with commas, for example "3, 7, 12, false, null" when cache is
     		// null; the backup fields are left out.
     		String result = "";
     		result = result + userId;
     		result = result + ", ";
     		result = result + sessionId;
     		result = result + ", ";
     		result = result + msgId;
     		result = result + ", ";
     		result = result + isDelete;
     		result = result + ", ";
     		result = result + cache;
     		return result;
     }

}
