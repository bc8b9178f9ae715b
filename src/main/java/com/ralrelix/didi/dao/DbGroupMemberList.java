/*
 * Holds one DB_GROUP_MEMBER_LIST row keyed by the pair of id and groupId, with optional cache
 * text. backupBeforeUpdate copies both key values into backup fields, which the DAO's update binds
 * to find the stored row. It must therefore run before setId or setGroupId change the key; until
 * it runs, both backups stay 0.
 */
package com.ralrelix.didi.dao;

/** 
 * Entity mapped to table "DB_GROUP_MEMBER_LIST".
 */
public class DbGroupMemberList {

    private int id;
    private int groupId;
    private int backup_id;
    private int backup_groupId;
    private String cache;

    public DbGroupMemberList() {
    }

    /**
     * Sets the full two-part key and leaves cache null.
     */
    public DbGroupMemberList(int id, int groupId) {
        this.id = id;
        this.groupId = groupId;
    }

    public DbGroupMemberList(int id, int groupId, String cache) {
        this.id = id;
        this.groupId = groupId;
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
    
    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getBackupGroupId() {
    	return	backup_groupId;
    }
    
    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    /**
     * Both halves of the key are captured together, so an update can still find the row when
     * either one has changed since.
     */
    public void backupBeforeUpdate() {
    	backup_id		= id;
    	backup_groupId	= groupId;
    }
    
    @Override
    public String toString() 
    {
    	// Produces "id, groupId, cache"; for example, "4, 9, null" for a member with no cache.
    	String	str = "";
    	
    	str	+= id;
    	str	+= ", ";
    	str	+= groupId;
    	str	+= ", ";
    	str	+= cache;

    	return	str;
    }

}
