/*
 * Plain data object holding an int id, a cache string and a backup copy of the id.
 * backupBeforeUpdate copies the current id into the backup, so a later setId does not change what
 * getBackupId returns.
 */
package com.ralrelix.didi.dao;

public class DbNews {

    private int id;

    private String cache;

    /**
     * Holds 0 until backupBeforeUpdate is called; the constructors leave it unset.
     */
    private int backup_id;

    public DbNews() {
    }

    public DbNews(int id) {
        this.id = id;
    }

    public DbNews(int id, String cache) {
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
        backup_id = id;
    }

    /**
     * Produces "id, cache", e.g. id 3 with cache "a" gives "3, a" and a null cache gives "3,
     * null".
     */
    public String toString() { 
        String str = ""; 
        str += id; 
        str += ", "; 
        str += cache; 
        return str; 
    } 

}
