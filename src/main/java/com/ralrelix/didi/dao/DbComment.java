/*
 * Holds one row of DB_COMMENT, keyed by id and feed id, with an optional cache text;
 * backupBeforeUpdate saves the key into the backup fields that DbCommentDao binds to locate the
 * row during an update, so it must run before id or feedId change.
 */
package com.ralrelix.didi.dao;

/** 
 * Entity mapped to table DB_COMMENT.
 */

public class DbComment {

    private int id;
    private int feedId;
    private String cache;

    // key values saved before an update, used to locate the row
    private int backup_id;
    private int backup_feedId;

    public DbComment() {
    }

    public DbComment(int id, int feedId) {
        this.id = id;
        this.feedId = feedId;
    }

    public DbComment(int id, int feedId, String cache) {
        this.id = id;
        this.feedId = feedId;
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

    public int getFeedId() {
        return feedId;
    }

    public void setFeedId(int feedId) {
        this.feedId = feedId;
    }

    public int getBackupFeedId() {
        return backup_feedId;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    /**
     * Until first called, the backups hold 0, so an update would target the row with key (0, 0).
     */
    public void backupBeforeUpdate() {
        backup_id = this.id;
        backup_feedId = this.feedId;
    }
    
    @Override
    public String toString() {
        String ret = "";
        ret += this.id;
        ret += ", ";
        ret += this.feedId;
        ret += ", ";
        ret += this.cache;
        return ret;
    }

}
