/*
 * Holds one row of DB_CONVERSATION_STATUS for DbConversationStatusDao, which fills it through the
 * six-argument constructor or the setters and reads it back through the getters. The three Long
 * fields may be null, matching their nullable columns, while id and userId are primitives.
 * backupBeforeUpdate copies id into backup_id, and the DAO's update binding reads that copy as its
 * last parameter, after all six current values.
 */
package com.ralrelix.didi.dao;

/** Entity mapped to table DB_CONVERSATION_STATUS. */
public class DbConversationStatus {

    private int id;
    private long userId;
    private String conversionId;
    private Long maxBenReadId;
    private Long maxSendOkId;
    private Long lastUpdateTime;

    public DbConversationStatus() {
    }

    public DbConversationStatus(int id) {
        this.id = id;
    }

    public DbConversationStatus(int id, long userId, String conversionId, Long maxBenReadId, Long maxSendOkId, Long lastUpdateTime) {
        this.id = id;
        this.userId = userId;
        this.conversionId = conversionId;
        this.maxBenReadId = maxBenReadId;
        this.maxSendOkId = maxSendOkId;
        this.lastUpdateTime = lastUpdateTime;
    }   

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Stays 0 until backupBeforeUpdate runs, which is the only place it is written.
     */
    private int backup_id;
    public int getBackupId() {
        return backup_id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getConversionId() {
        return conversionId;
    }

    public void setConversionId(String conversionId) {
        this.conversionId = conversionId;
    }

    public Long getMaxBenReadId() {
        return maxBenReadId;
    }

    public void setMaxBenReadId(Long maxBenReadId) {
        this.maxBenReadId = maxBenReadId;
    }

    public Long getMaxSendOkId() {
        return maxSendOkId;
    }

    public void setMaxSendOkId(Long maxSendOkId) {
        this.maxSendOkId = maxSendOkId;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
    public void backupBeforeUpdate() { backup_id = id;
    }
    
    @Override
    public String toString() {
        // Joins the six fields with ", " in column order, and nulls print as "null", e.g. "3, 10,
        // abc, null, 7, 1200".
        String result = "";
        result += id + ", ";
        result += userId + ", ";
        result += conversionId + ", ";
        result += maxBenReadId + ", ";
        result += maxSendOkId + ", ";
        result += lastUpdateTime;
        return result;
    }
}
