/*
 * Holds one DB_GROUP_LIST row, an integer id and optional cache text, plus a backup copy of the id
 * that the DAO's update binds to find the stored row. backupBeforeUpdate must run before setId
 * changes the id; until it runs, backup_id stays 0.
 */
package com.ralrelix.didi.dao;

/** 
 * Entity mapped to table "DB_GROUP_LIST".
 */
public class DbGroupList {

    private int id;
    private int	backup_id;
    private String cache;

    public DbGroupList() {
    }

    public DbGroupList(int id) {
        this.id = id;
    }

    public DbGroupList(int id, String cache) {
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
    	return	backup_id;
    }
    
    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public void backupBeforeUpdate() {
    	backup_id	= id;
    }

    @Override
    public String toString() 
    {
    	// Builds "id, cache". For example, it gives "3, null" when cache is unset, because
    	// concatenating a null String yields "null".
    	String	str = "";
    	
    	str	+= id;
    	str	+= ", ";
    	str	+= cache;
    	
    	return	str;
    }
    
}
