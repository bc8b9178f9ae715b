/*
 * Plain data object with two int ids, userId and notiId, a cache string and backup copies of both
 * ids. backupBeforeUpdate snapshots the current pair, so after either id is changed the earlier
 * values stay readable through getBackupUserId and getBackupNotiId.
 */
package com.ralrelix.didi.dao;

public class DbNotiDetail {

    private int userId;
    private int notiId;

    private String cache;

    /**
     * Both backup fields stay 0 until backupBeforeUpdate runs; no constructor sets them.
     */
    private int backup_userId;

    private int backup_notiId;

    public DbNotiDetail() {
    }

    public DbNotiDetail(int userId, int notiId) {
        this.userId = userId;
        this.notiId = notiId;
    }

    public DbNotiDetail(int userId, int notiId, String cache) {
        this.userId = userId;
        this.notiId = notiId;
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

    public int getNotiId() {
        return notiId;
    }

    public void setNotiId(int notiId) {
        this.notiId = notiId;
    }

    public int getBackupNotiId() {
        return backup_notiId;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    /**
     * Copies both ids together, so the two backups always describe the same moment.
     */
    public void backupBeforeUpdate() { 
        backup_userId = userId;
        backup_notiId = notiId;
    }

    /**
     * Joins the three fields with commas, e.g. userId 3, notiId 7 and a null cache give "3, 7,
     * null".
     */
    public String toString() { 
        String str = ""; 
        str += userId; 
        str += ", "; 
        str += notiId; 
        str += ", "; 
        str += cache; 
        return str; 
    } 

}
