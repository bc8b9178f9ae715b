/*
 * Holds one sticker record: the identifying triple of stickerID, userId and type, the sticker's
 * width and height, several URL strings, a name, a group name and a send time. The three-argument
 * constructor takes exactly this triple. backupBeforeUpdate copies the triple into the backup
 * fields, which the getBackup getters expose. Apart from sendtime, every field is an object type
 * and may be null.
 */
package com.ralrelix.didi.dao;

public class DbOauthSticker {

    private Integer stickerID;
    private Integer userId;
    private String type;
    private Integer stickerWidth;
    private Integer stickerHigh;
    private String smallUrl;
    private String bigUrl;
    private String name;
    private String groupName;
    private String ori_url;
    /**
     * Primitive, so it never holds null and defaults to 0.
     */
    private long sendtime;

	/**
	 * Snapshots of the identifying fields; all three stay null until backupBeforeUpdate runs.
	 */
	private Integer backup_stickerID;
	private Integer backup_userId;
	private String backup_type;

    public DbOauthSticker() {
    }

    /**
     * Sets only the identifying triple; width, height, URLs and names stay null.
     */
    public DbOauthSticker(Integer stickerID, Integer userId, String type) {
        this.stickerID = stickerID;
        this.userId = userId;
        this.type = type;
    }

    public DbOauthSticker(Integer stickerID, Integer userId, String type, Integer stickerWidth, Integer stickerHigh, String smallUrl, String bigUrl, String name, String groupName, String ori_url, long sendtime) {
        this.stickerID = stickerID;
        this.userId = userId;
        this.type = type;
        this.stickerWidth = stickerWidth;
        this.stickerHigh = stickerHigh;
        this.smallUrl = smallUrl;
        this.bigUrl = bigUrl;
        this.name = name;
        this.groupName = groupName;
        this.ori_url = ori_url;
        this.sendtime = sendtime;
    }

    public Integer getStickerID() {
        return stickerID;
    }

    public void setStickerID(Integer stickerID) {
        this.stickerID = stickerID;
    }    
    
    /**
     * Returns stickerID as it was at the last backupBeforeUpdate call, not its current value.
     */
    public Integer getBackupStickerID() {
    	return backup_stickerID;
    }    
    

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
    
    public Integer getBackupUserId() {
    	return backup_userId;
    }    
    

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public String getBackupType() {
    	return backup_type;
    }    
    

    public Integer getStickerWidth() {
        return stickerWidth;
    }

    public void setStickerWidth(Integer stickerWidth) {
        this.stickerWidth = stickerWidth;
    }

    public Integer getStickerHigh() {
        return stickerHigh;
    }

    public void setStickerHigh(Integer stickerHigh) {
        this.stickerHigh = stickerHigh;
    }

    public String getSmallUrl() {
        return smallUrl;
    }

    public void setSmallUrl(String smallUrl) {
        this.smallUrl = smallUrl;
    }

    public String getBigUrl() {
        return bigUrl;
    }

    public void setBigUrl(String bigUrl) {
        this.bigUrl = bigUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getOri_url() {
        return ori_url;
    }

    public void setOri_url(String ori_url) {
        this.ori_url = ori_url;
    }

    public long getSendtime() {
        return sendtime;
    }

    public void setSendtime(long sendtime) {
        this.sendtime = sendtime;
    }

	/**
	 * Copies references, so later setter calls change only the live fields and leave the snapshot
	 * unchanged.
	 */
	public void backupBeforeUpdate() {
		this.backup_stickerID = this.stickerID;
		this.backup_userId = this.userId;
		this.backup_type = this.type;
	}

    @Override
    public String toString() {
    	// Joins the eleven non-backup fields with ", " in constructor order, and null fields print
    	// as "null"; the three-argument constructor with 1, 2 and "gif" gives "1, 2, gif, null,
    	// null, null, null, null, null, null, 0".
    	String all_value = "";

    	all_value += stickerID;
    	all_value += ", ";

    	all_value += userId;
    	all_value += ", ";

    	all_value += type;
    	all_value += ", ";

    	all_value += stickerWidth;
    	all_value += ", ";

    	all_value += stickerHigh;
    	all_value += ", ";

    	all_value += smallUrl;
    	all_value += ", ";

    	all_value += bigUrl;
    	all_value += ", ";

    	all_value += name;
    	all_value += ", ";

    	all_value += groupName;
    	all_value += ", ";

    	all_value += ori_url;
    	all_value += ", ";

    	all_value += sendtime;

    	return all_value;   
    }

}
