/*
 * Stores video album groups in a local SQLite table, one row per group, keyed by SQLite's implicit
 * rowid and tagged with the logged-in user's id. The member list is kept as a JSON array string
 * written by the metadata's UserInfoList.toJson and read back with fromJson. insert adds a row for
 * a new group (id 0) and defers to update otherwise, while queryList returns only the current
 * user's groups.
 */
package com.fenlabex.videoalbum.group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.LoginInfo;

import java.util.ArrayList;

public class VideoAlbumGroupDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "video_album_group_db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "group_table";

    /**
     * ID names SQLite's built-in rowid, which the create statement does not declare; queries and
     * deletes use it as the group id.
     */
    private interface COLOUM_NAME {
        public static final String ID = "rowid";
        public static final String USERID = "user_id";
        public static final String NAME = "name";
        public static final String UESR_ARRAY = "user_array";
    }

    public VideoAlbumGroupDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String rawSQL = "create table " + TABLE_NAME + "(" + COLOUM_NAME.USERID + " INTEGER NOT NULL," + COLOUM_NAME.NAME + " TEXT NOT NULL,"
                + COLOUM_NAME.UESR_ARRAY + " TEXT NOT NULL" + ")";

        db.execSQL(rawSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
        // Any version change drops the table, so stored groups are lost on upgrade.
        db.execSQL("drop table " + TABLE_NAME);
        onCreate(db);
    }

    public long insert(VideoAlbumGroupMetaData info) {
        long ret = 0L;
        // A non-zero id means the group is already stored, so the call becomes an update and
        // returns that same row id.
        if (info.getId() != 0) {
            ret = update(info);
        } else {
            ContentValues values = new ContentValues(3);
            values.put(COLOUM_NAME.USERID, LoginInfo.getSingleton().getId());
            values.put(COLOUM_NAME.NAME, info.getName());

            FastJSONArray userInfoArray = new FastJSONArray();
            info.getUserInfoList().toJson(userInfoArray);
            values.put(COLOUM_NAME.UESR_ARRAY, userInfoArray.toString());
            SQLiteDatabase db = this.getWritableDatabase();
            // No rowid is supplied, so SQLite assigns a new one and this returns it, or -1 if the
            // insert fails.
            ret = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return ret;
    }

    public long update(VideoAlbumGroupMetaData info) {
        ContentValues values = new ContentValues(4);
        // Supplying the existing rowid with CONFLICT_REPLACE deletes the old row and writes this
        // one under the same id; if no row has that id, a new row is created with it.
        values.put(COLOUM_NAME.ID, info.getId());
        values.put(COLOUM_NAME.USERID, LoginInfo.getSingleton().getId());
        values.put(COLOUM_NAME.NAME, info.getName());

        FastJSONArray userInfoArray = new FastJSONArray();
        info.getUserInfoList().toJson(userInfoArray);
        values.put(COLOUM_NAME.UESR_ARRAY, userInfoArray.toString());
        SQLiteDatabase db = this.getWritableDatabase();
        return db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean delete(VideoAlbumGroupMetaData info) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns true only if a row with the group's rowid was removed.
        return db.delete(TABLE_NAME, (COLOUM_NAME.ID + "=?"), new String[] { info.getId() + "" }) > 0;
    }

    public ArrayList<VideoAlbumGroupMetaData> queryList() {
        ArrayList<VideoAlbumGroupMetaData> uploadedList = new ArrayList<VideoAlbumGroupMetaData>();

        SQLiteDatabase db = this.getReadableDatabase();
        // Only rows of the currently logged-in user, newest (highest rowid) first.
        Cursor cursor = db.query(TABLE_NAME, new String[] { COLOUM_NAME.ID, COLOUM_NAME.NAME, COLOUM_NAME.UESR_ARRAY }, COLOUM_NAME.USERID + "=? ", new String[] { LoginInfo.getSingleton().getId()
                + "" }, null, null, COLOUM_NAME.ID + " desc", null);

        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(COLOUM_NAME.ID));
                String name = cursor.getString(cursor.getColumnIndex(COLOUM_NAME.NAME));
                String userArray = cursor.getString(cursor.getColumnIndex(COLOUM_NAME.UESR_ARRAY));
                FastJSONArray jsonArray = JSON.parseArray(userArray);
                VideoAlbumGroupMetaData.UserInfoList userInfoList = new VideoAlbumGroupMetaData.UserInfoList();
                userInfoList.fromJson(jsonArray);

                VideoAlbumGroupMetaData info = new VideoAlbumGroupMetaData(id, name, userInfoList);
                uploadedList.add(info);
            }
        } finally {
            // The cursor is closed even if parsing a row throws.
            cursor.close();
        }

        return uploadedList;
    }
}
