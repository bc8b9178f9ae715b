/*
 * Holds one DB_USER row: int id, nullable cache text, and a backup copy of the id that DbUserDao
 * uses to locate the row when updating.
 */
package com.ralrelix.didi.dao;

public class DbUser {

    private int id;
    private String cache;
    /**
     * Defaults to 0, and only backupBeforeUpdate copies id here, so it must run before setId
     * alters the key of a stored user.
     */
    private int backup_id;

    public DbUser() {
    }

    public DbUser(int id) {
        this.id = id;
    }
    
    public DbUser(int id, String cache) {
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
        return this.backup_id;
    } 
    
    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }
    
    public void backupBeforeUpdate() {
        this.backup_id= this.id;
    }
    
    /**
     * Renders "id, cache", for example "12, null" when cache was never set.
     */
    public String toString(){  
        String result = "";         
        result += this.id;    
        result += ", ";    
        result += this.cache;
        return result;    
     } 

}
