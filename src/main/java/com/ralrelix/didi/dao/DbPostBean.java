/*
 * Holds one post row as an int id and a nullable cached string, with a saved copy of the id for
 * DbPostBeanDao's update.
 */
package com.ralrelix.didi.dao;

/**
 * Entity mapped to table DB_POST_BEAN.
 */
public class DbPostBean {

    private int id;
    private String cache;

	private int backup_id;

    public DbPostBean() {
    }

    public DbPostBean(int id) {
        this.id = id;
    }

    public DbPostBean(int id, String cache) {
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

	/**
	 * Call before changing id; DbPostBeanDao.bindUpdateValues finds the row by this saved id,
	 * which is 0 until the first call.
	 */
	public void backupBeforeUpdate() {
		this.backup_id = this.id;
	}
    
    @Override
    public String toString() {
    	// Gives "4, null" for id 4 with no cache.
    	String all_value = "";

    	all_value += id;
    	all_value += ", ";

    	all_value += cache;

    	return all_value;   
    }

}
