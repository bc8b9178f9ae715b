/*
 * Holds one row of the notification feed table: an id, a message id, a message time, a user id and
 * a nullable cached string, as read and written by DbNotiFeedDao.
 */
package com.ralrelix.didi.dao;

/**
 * Entity mapped to table DB_NOTI_FEED.
 */
public class DbNotiFeed {

    private int id;
    private int msgId;
    private long msgTime;
    private int uid;
    private String cache;

	/**
	 * Copy of id taken by backupBeforeUpdate; DbNotiFeedDao binds it to find the row on update,
	 * and until backupBeforeUpdate runs it keeps the int default 0.
	 */
	private int backup_id;

    public DbNotiFeed() {
    }

    public DbNotiFeed(int id) {
        this.id = id;
    }

    public DbNotiFeed(int id, int msgId, long msgTime, int uid, String cache) {
        this.id = id;
        this.msgId = msgId;
        this.msgTime = msgTime;
        this.uid = uid;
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

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

	/**
	 * Must run before id is changed, so that an update still targets the row's old id.
	 */
	public void backupBeforeUpdate() {
		this.backup_id = this.id;
	}
    
    @Override
    public String toString() {
    	// Joins all five fields with ", "; for example, id 1, msgId 20, msgTime 1000, uid 5 and a
    	// null cache give "1, 20, 1000, 5, null".
    	String all_value = "";

    	all_value += id;
    	all_value += ", ";

    	all_value += msgId;
    	all_value += ", ";

    	all_value += msgTime;
    	all_value += ", ";

    	all_value += uid;
    	all_value += ", ";

    	all_value += cache;

    	return all_value;   
    }

}
