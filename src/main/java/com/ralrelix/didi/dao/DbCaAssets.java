/*
 * Plain data holder for one row of the DbCaAssets table, with an accessor for each column and a
 * one-field backup of the id. Calling backupBeforeUpdate before changing id keeps the earlier
 * value readable through getBackupId. toString writes the column values in constructor order.
 */
package com.ralrelix.didi.dao;

public class DbCaAssets {
    private int id;
    private int backup_id; // copy of id saved by backupBeforeUpdate()
    private long hash_id;
    private long taken_timestamp;
    private short type;
    private short on_cloude;
    private String library_file;
    private String library_thumbnail;
    private long ownerid;

    public DbCaAssets() {
    }

    /**
     * Every field other than id keeps its default: 0 for the numbers and null for both strings.
     */
    public DbCaAssets(int id) {
        this.id = id;
    }

    /**
     * Sets every column but not backup_id, which stays 0 until backupBeforeUpdate runs.
     */
    public DbCaAssets(int id, long hash_id, long taken_timestamp,
                      short type, short on_cloude, String library_file, String library_thumbnail,
                      long ownerid) {
        this.id = id;
        this.hash_id = hash_id;
        this.taken_timestamp = taken_timestamp;
        this.type = type;
        this.on_cloude = on_cloude;
        this.library_file = library_file;
        this.library_thumbnail = library_thumbnail;
        this.ownerid = ownerid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns 0 if backupBeforeUpdate was never called. There is no setter, so the value changes
     * only through that method.
     */
    public int getBackupId() {
        return backup_id;
    }

    public long getHash_id() {
        return hash_id;
    }

    public void setHash_id(long hash_id) {
        this.hash_id = hash_id;
    }

    public long getTaken_timestamp() {
        return taken_timestamp;
    }

    public void setTaken_timestamp(long taken_timestamp) {
        this.taken_timestamp = taken_timestamp;
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public short getOn_cloude() {
        return on_cloude;
    }

    public void setOn_cloude(short on_cloude) {
        this.on_cloude = on_cloude;
    }

    public String getLibrary_file() {
        return library_file;
    }

    public void setLibrary_file(String library_file) {
        this.library_file = library_file;
    }

    public String getLibrary_thumbnail() {
        return library_thumbnail;
    }

    public void setLibrary_thumbnail(String library_thumbnail) {
        this.library_thumbnail = library_thumbnail;
    }

    public long getOwnerid() {
        return ownerid;
    }

    public void setOwnerid(long ownerid) {
        this.ownerid = ownerid;
    }

    /**
     * Example: with id 7, calling this and then setId(9) leaves getId at 9 and getBackupId at 7.
     * Calling it again after setId would overwrite the 7.
     */
    public void backupBeforeUpdate() {
        this.backup_id = this.id;
    }

    @Override
    public String toString() {
        // backup_id is left out, and null strings are written as the text null. For example, a row
        // might print as 7, 5, 100, 1, 0, null, null, 42.
        String s = "";
        s += id;
        s += ", ";
        s += hash_id;
        s += ", ";
        s += taken_timestamp;
        s += ", ";
        s += type;
        s += ", ";
        s += on_cloude;
        s += ", ";
        s += library_file;
        s += ", ";
        s += library_thumbnail;
        s += ", ";
        s += ownerid;
        return s;
    }

}
