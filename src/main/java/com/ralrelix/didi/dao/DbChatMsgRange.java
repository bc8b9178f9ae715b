/*
 * Holds one DB_CHAT_MSG_RANGE row: an int id key and a nullable text cache. backupBeforeUpdate
 * saves the current id into backup_id, which has no setter and stays 0 until then;
 * DbChatMsgRangeDao binds it last when updating.
 */
package com.ralrelix.didi.dao;

/** 
 * Entity mapped to table "DB_CHAT_MSG_RANGE".
 */
public class DbChatMsgRange {

    private int id;
    private int backup_id;
    private String cache;

    public DbChatMsgRange() {
    }

    public DbChatMsgRange(int id) {
        this.id = id;
    }

    public DbChatMsgRange(int id, String cache) {
        this.id = id;
        this.cache = cache;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBackupId() {
        return backup_id;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }
    
    public void backupBeforeUpdate() {
        this.backup_id = id;
    }

    /**
     * @inheritdoc
     */
     @Override
     public String toString() {
     		// Prints the id and cache separated by a comma, for example "4, null".
     		String result = "";
     		result = result + id;
     		result = result + ", ";
     		result = result + cache;
     		return result;
     }

}
