/*
 * Holds an integer id and optional cache text, plus a backup copy of the id. backupBeforeUpdate
 * records that backup so the earlier id can still be read through getBackupId after setId changes
 * it; until it runs, backup_id is 0.
 */
package com.ralrelix.didi.dao;

public class DbMyUser {

    private int id;
    private int	backup_id;
    private String cache;

    public DbMyUser() {
    }

    public DbMyUser(int id) {
        this.id = id;
    }

    public DbMyUser(int id, String cache) {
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
    	// Builds "id, cache"; for example, "1, null" when cache has not been set.
    	String	str = "";
    	
    	str	+= id;
    	str	+= ", ";
    	str	+= cache;
    	
    	return	str;
    }

}
