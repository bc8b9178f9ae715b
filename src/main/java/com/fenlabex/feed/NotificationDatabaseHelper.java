/*
 * Caches notifications for each logged-in user in one SQLite table, one row per notification, with
 * the media list stored as a JSON array string. insertBean flattens a bean and its upload metadata
 * into a row, replacing any row with the same user and notification id. getNotifyListCache reads
 * the current user's rows, highest notification id first, and parseCursor rebuilds each bean with
 * its upload info objects reset to waiting. Every method reads the user id from LoginInfo when it
 * is called, so reads, writes and deletes all apply to whoever is logged in at that moment.
 */
package com.fenlabex.feed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.NotiFeedBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.videoalbum.service.VideoAlbumMetaData;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.videoalbum.service.VideoAlbumUploadManager;

import java.util.ArrayList;

public class NotificationDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "notify_db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME_NOTIFY = "notify_list";

    private interface NOTIFY_COLOUM_NAME {
        /**
         * The autoincrement row key, which no query here reads.
         */
        final String ID = "id";//collumn id auto_increment
        final String USERID = "user_id";
        final String NOTIFYID = "notify_id";
        final String NOTIFYTYPE = "notify_type";
        final String NOTIFYUID = "notify_uid";
        final String COMMENTID = "comment_id";
        final String COMMENTTEXT = "comment_text";
        final String ACTIONTIME = "action_time";
        final String FEEDID = "feed_id";
        final String FEEDUID = "feed_uid";
        final String FEEDTEXT = "feed_text";
        final String FEEDTYPE = "feed_type";
        final String MEDIAJSONLIST = "media_json_list";
    }

    /**
     * Keys of each media JSON object; insertBean and parseCursor use the same keys in both
     * directions.
     */
    private static final String TYPE = "type";
    private static final String HASH_ID = "hash_id";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String DC = "dc";
    private static final String DURATION = "duration";
    private static final String TRANSPOSE = "transpose";
    private static final String LOCALURI = "local_uri";


    public NotificationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Also opens or creates a database of the same name directly through the Context in
        // private mode; the returned handle is not kept.
        context.openOrCreateDatabase(DATABASE_NAME,Context.MODE_PRIVATE,null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table " + TABLE_NAME_NOTIFY + "("
                + NOTIFY_COLOUM_NAME.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NOTIFY_COLOUM_NAME.USERID + " INTEGER NOT NULL,"
                + NOTIFY_COLOUM_NAME.NOTIFYID + " INTEGER NOT NULL,"
                + NOTIFY_COLOUM_NAME.NOTIFYTYPE + " INTEGER NOT NULL,"
                + NOTIFY_COLOUM_NAME.NOTIFYUID + " INTEGER,"
                + NOTIFY_COLOUM_NAME.COMMENTID + " INTEGER,"
                + NOTIFY_COLOUM_NAME.COMMENTTEXT + " TEXT,"
                + NOTIFY_COLOUM_NAME.ACTIONTIME + " integer,"
                + NOTIFY_COLOUM_NAME.FEEDID + " INTEGER,"
                + NOTIFY_COLOUM_NAME.FEEDUID + " INTEGER,"
                + NOTIFY_COLOUM_NAME.FEEDTEXT + " TEXT,"
                + NOTIFY_COLOUM_NAME.FEEDTYPE + " INTEGER,"
                + NOTIFY_COLOUM_NAME.MEDIAJSONLIST + " TEXT"
                + ")";
        db.execSQL(sql);
        // One row per user and notification id; this index is also the conflict key for
        // CONFLICT_REPLACE in insertBean.
        sql = "create unique index uk_notify on " + TABLE_NAME_NOTIFY + "(" + NOTIFY_COLOUM_NAME.USERID + "," + NOTIFY_COLOUM_NAME.NOTIFYID + ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every cached row and recreates an empty table.
        db.execSQL("drop table " + TABLE_NAME_NOTIFY);
        onCreate(db);
    }

    /**
     * Each bean is a separate write with no enclosing transaction, so a failure part way leaves
     * the earlier rows stored.
     */
    public void insertList(ArrayList<NotiFeedBean> list) {
        for (int i = 0; i < list.size(); i++) {
            NotiFeedBean b = list.get(i);
            insertBean(b);
        }
    }

    public void insertBean(NotiFeedBean bean) {
        int userId = LoginInfo.getSingleton().getId();

        FastJSONArray mediaList = new FastJSONArray();
        ArrayList<VideoAlbumUploadInfo> infolist = bean.getSource_info();
        // One JSON object per upload info, in list order; an empty list stores an empty array.
        for (int i = 0; i < infolist.size(); i++) {
            VideoAlbumMetaData data = infolist.get(i).getMetaData();
            com.alibaba.fastjson.FastJSONObject media = new com.alibaba.fastjson.FastJSONObject();
            media.put(TYPE, data.getType());
            media.put(HASH_ID, data.getHashId());
            media.put(WIDTH, data.getWidth());
            media.put(HEIGHT, data.getHeight());
            media.put(DC, data.getDataCenter());
            media.put(DURATION, data.getDuration());
            media.put(TRANSPOSE, data.getTranspose());
            media.put(LOCALURI, data.getLocalURI());
            mediaList.add(media);

        }

        ContentValues values = new ContentValues(19);
        values.put(NOTIFY_COLOUM_NAME.USERID, userId);
        values.put(NOTIFY_COLOUM_NAME.NOTIFYID, bean.getId());
        values.put(NOTIFY_COLOUM_NAME.NOTIFYTYPE, bean.getNotify_type());
        values.put(NOTIFY_COLOUM_NAME.ACTIONTIME, bean.getAction_time());
        values.put(NOTIFY_COLOUM_NAME.NOTIFYUID, bean.getNotify_uid());
        values.put(NOTIFY_COLOUM_NAME.COMMENTID, bean.getComment_id());
        values.put(NOTIFY_COLOUM_NAME.COMMENTTEXT, bean.getComment_text());
        values.put(NOTIFY_COLOUM_NAME.FEEDID, bean.getFeed_id());
        values.put(NOTIFY_COLOUM_NAME.FEEDUID, bean.getFeed_uid());
        values.put(NOTIFY_COLOUM_NAME.FEEDTEXT, bean.getFeed_text());
        values.put(NOTIFY_COLOUM_NAME.FEEDTYPE, bean.getFeed_type());
        values.put(NOTIFY_COLOUM_NAME.MEDIAJSONLIST, mediaList.toJSONString());
        // REPLACE deletes the existing row for this user and notification id before inserting, so
        // the row gets a new id.
        getWritableDatabase().insertWithOnConflict(TABLE_NAME_NOTIFY, null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }


    /**
     * Appends to the given list without clearing it and returns 0 in every case. Rows come back by
     * notification id, descending, so ids 5, 9 and 7 arrive as 9, 7, 5.
     */
    public long getNotifyListCache(ArrayList<NotiFeedBean> resule) {
        int userId = LoginInfo.getSingleton().getId();
        SQLiteDatabase db = getReadableDatabase();
        String[] COMMON_COLUMNS = new String[]{
                NOTIFY_COLOUM_NAME.USERID,
                NOTIFY_COLOUM_NAME.NOTIFYID,
                NOTIFY_COLOUM_NAME.NOTIFYTYPE,
                NOTIFY_COLOUM_NAME.NOTIFYUID,
                NOTIFY_COLOUM_NAME.COMMENTID,
                NOTIFY_COLOUM_NAME.COMMENTTEXT,
                NOTIFY_COLOUM_NAME.ACTIONTIME,
                NOTIFY_COLOUM_NAME.FEEDID,
                NOTIFY_COLOUM_NAME.FEEDUID,
                NOTIFY_COLOUM_NAME.FEEDTEXT,
                NOTIFY_COLOUM_NAME.FEEDTYPE,
                NOTIFY_COLOUM_NAME.MEDIAJSONLIST,
        };
        Cursor cursor = db.query(TABLE_NAME_NOTIFY, COMMON_COLUMNS, NOTIFY_COLOUM_NAME.USERID + "=?",
                new String[]{"" + userId}, null, null, NOTIFY_COLOUM_NAME.NOTIFYID + " desc");
        while (cursor.moveToNext()) {
            NotiFeedBean notiFeed = parseCursor(cursor);
            resule.add(notiFeed);
        }
        cursor.close();
        return 0;
    }


    private NotiFeedBean parseCursor(Cursor cursor) {
        // Columns are looked up by name, so the projection order does not matter.
        long userId = cursor.getLong(cursor.getColumnIndex(NOTIFY_COLOUM_NAME.USERID));
        long notifyId = cursor.getLong(cursor.getColumnIndex(NOTIFY_COLOUM_NAME.NOTIFYID));
        int notifyType = cursor.getInt(cursor.getColumnIndex(NOTIFY_COLOUM_NAME.NOTIFYTYPE));
        int notifyUid = cursor.getInt(cursor.getColumnIndex(NOTIFY_COLOUM_NAME.NOTIFYUID));
        long commentId = cursor.getLong(cursor.getColumnIndex(NOTIFY_COLOUM_NAME.COMMENTID));
        String commentText = cursor.getString(cursor.getColumnIndex(NOTIFY_COLOUM_NAME.COMMENTTEXT));
        int actionTime = cursor.getInt(cursor.getColumnIndex(NOTIFY_COLOUM_NAME.ACTIONTIME));
        long feedId = cursor.getLong(cursor.getColumnIndex(NOTIFY_COLOUM_NAME.FEEDID));
        int feedUid = cursor.getInt(cursor.getColumnIndex(NOTIFY_COLOUM_NAME.FEEDUID));
        String feedText = cursor.getString(cursor.getColumnIndex(NOTIFY_COLOUM_NAME.FEEDTEXT));
        int feedType = cursor.getInt(cursor.getColumnIndex(NOTIFY_COLOUM_NAME.FEEDTYPE));
        String mediaJsonList = cursor.getString(cursor.getColumnIndex(NOTIFY_COLOUM_NAME.MEDIAJSONLIST));


        NotiFeedBean notiFeed = new NotiFeedBean(notifyId, notifyType, notifyUid, commentId, commentText, feedId, feedUid, feedText, feedType, actionTime);
        // Attaches the user record for the notifying uid through UserInfoManager.
        notiFeed.userBean = UserInfoManager.getSingleton().addUser(notifyUid);

        FastJSONArray mediaListJsonArray = FastJSONArray.parseArray(mediaJsonList);
        for (int i = 0; i < mediaListJsonArray.size(); i++) {
            FastJSONObject media = mediaListJsonArray.getJSONObject(i);
            int type = media.getIntValue(TYPE);
            String hashId = media.getString(HASH_ID);
            int width = media.getIntValue(WIDTH);
            int height = media.getIntValue(HEIGHT);
            String dc = media.getString(DC);
            double duration = media.getDoubleValue(DURATION);
            int transpose = media.getIntValue(TRANSPOSE);
            String localUri = media.getString(LOCALURI);
            VideoAlbumUploadInfo info;
            // Type 1 is rebuilt as video with duration and transpose; any other type is rebuilt as
            // a picture with only size and data centre.
            if (type == 1) {
                info = VideoAlbumUploadManager.getInstance().getVideoVideoAlbumUploadInfo(hashId, width, height, dc, duration, transpose);
            } else {
                info = VideoAlbumUploadManager.getInstance().getPictureVideoAlbumUploadInfo(hashId, width, height, dc);
            }
            // Restored items start at progress 0 in the waiting state, and the local URI is set
            // afterwards because neither manager getter takes it.
            info.setProgress(0);
            info.setState(VideoAlbumUploadInfo.UploadState.Waiting);
            info.getMetaData().setLocalURI(localUri);
            notiFeed.getSource_info().add(info);

        }
        return notiFeed;
    }

    /**
     * Deletes only a row matching both the current user and the given id; if no row matches,
     * nothing changes.
     */
    public void deleteNotify(long notifyId) {
        int userId = LoginInfo.getSingleton().getId();
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME_NOTIFY, NOTIFY_COLOUM_NAME.USERID + "=? and " + NOTIFY_COLOUM_NAME.NOTIFYID + "=?",
                new String[]{"" + userId, "" + notifyId});
    }

    /**
     * Clears only the current user's rows; other users' cached notifications remain.
     */
    public void deleteAllNotify() {
        int userId = LoginInfo.getSingleton().getId();
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME_NOTIFY, NOTIFY_COLOUM_NAME.USERID + "=?",
                new String[]{"" + userId});
    }


}
