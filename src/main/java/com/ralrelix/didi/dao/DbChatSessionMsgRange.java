/*
 * Holds one row of DB_CHAT_SESSION_MSG_RANGE, keyed by user id and client session id, with an
 * optional cache text. backupBeforeUpdate copies the current key into the backup fields, which the
 * DAO's update binds to find the stored row, so it must run before the key fields change.
 */
package com.ralrelix.didi.dao;

/** 
 * Entity mapped to table DB_CHAT_SESSION_MSG_RANGE.
 */

public class DbChatSessionMsgRange {

    private int userId;
    private long clientSessionId;
    private String cache;

    // key values saved before an update, used to locate the row
    private int backup_userId;
    private long backup_clientSessionId;

    public DbChatSessionMsgRange() {
    }

    /**
     * Leaves cache null, which the DAO stores as NULL.
     */
    public DbChatSessionMsgRange(int userId, long clientSessionId) {
        this.userId = userId;
        this.clientSessionId = clientSessionId;
    }

    public DbChatSessionMsgRange(int userId, long clientSessionId, String cache) {
        this.userId = userId;
        this.clientSessionId = clientSessionId;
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

    public long getClientSessionId() {
        return clientSessionId;
    }

    public void setClientSessionId(long clientSessionId) {
        this.clientSessionId = clientSessionId;
    }

    public long getBackupClientSessionId() {
        return backup_clientSessionId;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    /**
     * Until this runs, the backup fields hold 0, so an update would look for the row with key (0,
     * 0).
     */
    public void backupBeforeUpdate() {
        backup_userId = this.userId;
        backup_clientSessionId = this.clientSessionId;
    }
    
    @Override
    public String toString() {
        // Joins the three values with commas; a null cache prints as "null".
        String ret = "";
        ret += this.userId;
        ret += ", ";
        ret += this.clientSessionId;
        ret += ", ";
        ret += this.cache;
        return ret;
    }

}
