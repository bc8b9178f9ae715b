/*
 * Holds one DbFriendList row: an int id and a cache string, plus backup_id, which
 * backupBeforeUpdate sets from id and getBackupId returns. toString joins id and cache with ", ",
 * e.g. "1, null" when cache is unset.
 */
package com.ralrelix.didi.dao;

public class DbFriendList {

    private int id;
    private String cache;

    public DbFriendList() {
    }

    public DbFriendList(int id) {
        this.id = id;
    }

    public DbFriendList(int id, String cache) {
        this.id = id;
        this.cache = cache;
    }   

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private int backup_id;
    public int getBackupId() {
        return backup_id;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }
    public void backupBeforeUpdate() { backup_id = id;
    }
    
    @Override
    public String toString() {
        String result = "";
        result += id + ", ";
        result += cache;
        return result;
    }
}
