package com.ralrelix.didi.dao;

/**
 * Entity of table DB_NEW_VERSION: the name and download url of the newest app version, kept under
 * userId 0. backup_userId is the key bindUpdateValues binds for WHERE.
 */
public class DbNewVersion {

    private int userId;
    private String name;
    private String url;

    private int backup_userId;

    public DbNewVersion() {
    }

    public DbNewVersion(int userId, String name, String url) {
        this.userId = userId;
        this.name = name;
        this.url = url;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
