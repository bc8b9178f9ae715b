/*
 * Holds one row of DB_EMOC_BAR_TAB for DbEmocBarTabDao, a table keyed by the combination of
 * userId, type and tabName. Each of those three fields has a backup_ counterpart that
 * backupBeforeUpdate fills from the current values. The DAO binds those copies after the six
 * column values when updating, so the key written back can differ from the one held in the copies.
 * Every field is a reference type and may be null.
 */
package com.ralrelix.didi.dao;

/** Entity mapped to table DB_EMOC_BAR_TAB. */
public class DbEmocBarTab {

    private Integer userId;
    private String type;
    private String tabName;
    private Long tabTime;
    private String tabCoverUrl;
    private String tabCoverHighlightUrl;

    public DbEmocBarTab() {
    }

    /**
     * Sets only the three key fields, so tabTime and both cover strings stay null.
     */
    public DbEmocBarTab(Integer userId, String type, String tabName) {
        this.userId = userId;
        this.type = type;
        this.tabName = tabName;
    }

    public DbEmocBarTab(Integer userId, String type, String tabName, Long tabTime, String tabCoverUrl, String tabCoverHighlightUrl) {
        this.userId = userId;
        this.type = type;
        this.tabName = tabName;
        this.tabTime = tabTime;
        this.tabCoverUrl = tabCoverUrl;
        this.tabCoverHighlightUrl = tabCoverHighlightUrl;
    }   

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
    /**
     * Null until backupBeforeUpdate runs, the only place the backup_ fields are assigned.
     */
    private Integer backup_userId;
    public Integer getBackupUserId() {
        return backup_userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    private String backup_type;
    public String getBackupType() {
        return backup_type;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }
    private String backup_tabName;
    public String getBackupTabName() {
        return backup_tabName;
    }

    public Long getTabTime() {
        return tabTime;
    }

    public void setTabTime(Long tabTime) {
        this.tabTime = tabTime;
    }

    public String getTabCoverUrl() {
        return tabCoverUrl;
    }

    public void setTabCoverUrl(String tabCoverUrl) {
        this.tabCoverUrl = tabCoverUrl;
    }

    public String getTabCoverHighlightUrl() {
        return tabCoverHighlightUrl;
    }

    public void setTabCoverHighlightUrl(String tabCoverHighlightUrl) {
        this.tabCoverHighlightUrl = tabCoverHighlightUrl;
    }
    /**
     * Copies the current key values. Calling it after a key setter captures the changed values
     * rather than the ones the row was read with.
     */
    public void backupBeforeUpdate() {
        backup_userId = userId;
        backup_type = type;
        backup_tabName = tabName;
    }
    
    @Override
    public String toString() {
        // Joins the six fields with ", " in column order, with nulls printed as "null".
        String result = "";
        result += userId + ", ";
        result += type + ", ";
        result += tabName + ", ";
        result += tabTime + ", ";
        result += tabCoverUrl + ", ";
        result += tabCoverHighlightUrl;
        return result;
    }
}
