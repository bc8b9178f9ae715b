/*
 * Keeps a local SQLite record of uploaded album items, one row per hash id, scoped to the
 * logged-in user. insertUploaded writes or replaces a row from a VideoAlbumMetaData plus two
 * flags. getMaxUpdateTime reports the newest update time stored for the current user.
 * queryUploadedList rebuilds metadata objects for rows matching the user and both flags. Every
 * read and write takes the user id from LoginInfo at call time, so rows written under one login
 * are not returned under another.
 */
package com.fenlabex.videoalbum.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlabex.baseinfo.LoginInfo;

import java.util.ArrayList;

public class VideoAlbumDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "video_album_db";
	private static final String TABLE_NAME = "uploaded_record";
	/**
	 * Raising this value triggers onUpgrade, which discards every stored row rather than migrating
	 * it.
	 */
	private static final int DATABASE_VERSION = 6;

	/**
	 * Column names shared by the create statement, the insert and both queries, so renaming one
	 * here changes all of them together.
	 */
	private interface COLOUM_NAME {
		String ID = "id";
		String USERID = "user_id";
		String HASHID = "hash_id";
		String TAKENTIME = "taken_time";
		String TYPE = "type";
		String WIDTH = "width";
		String HEIGHT = "height";
		String LATITUDE = "latitude";
		String LONGITUDE = "longitude";
		String DURATION = "duration";
		String TRANSPOSE = "transpose";
		String LOCALURI = "local_URI";
		String VIDEOTHUMBNAILSLOCALURI = "video_thumbnails_local_URI";
		String UPDATETIME = "update_time";
		String DATACENTER = "data_center";
		String IS_DELETE = "is_delete";
		String IS_SUPPORT = "is_support";
		String PICSOURCE = "pic_source";
		String RESERVE_1 = "reserve_1";
		String RESERVE_2 = "reserve_2";
		String RESERVE_3 = "reserve_3";
		String RESERVE_4 = "reserve_4";
		String RESERVE_5 = "reserve_5";
		String RESERVE_6 = "reserve_6";
	}

	public VideoAlbumDatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// hash_id is UNIQUE across the whole table, not per user. That is what makes the
		// CONFLICT_REPLACE insert below overwrite an earlier row for the same item.
		final String sql = "create table " + TABLE_NAME + "("
				+ COLOUM_NAME.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLOUM_NAME.USERID + " INTEGER NOT NULL,"
				+ COLOUM_NAME.HASHID + " VHCAR(128) UNIQUE " + " NOT NULL,"
				+ COLOUM_NAME.TAKENTIME + " INTEGER," + COLOUM_NAME.TYPE
				+ " INTEGER," + COLOUM_NAME.WIDTH + " INTEGER,"
				+ COLOUM_NAME.HEIGHT + " INTEGER," + COLOUM_NAME.LATITUDE
				+ " DOUBLE," + COLOUM_NAME.LONGITUDE + " DOUBLE,"
				+ COLOUM_NAME.DURATION + " DOUBLE," + COLOUM_NAME.TRANSPOSE
					+ " INTEGER," + COLOUM_NAME.LOCALURI + " TEXT,"
				+ COLOUM_NAME.VIDEOTHUMBNAILSLOCALURI + " TEXT,"
				+ COLOUM_NAME.UPDATETIME + " INTEGER,"
				+ COLOUM_NAME.DATACENTER + " VCHAR(10),"
				+ COLOUM_NAME.IS_DELETE + " BOOLEAN,"
				+ COLOUM_NAME.IS_SUPPORT + " BOOLEAN,"
				+ COLOUM_NAME.PICSOURCE + " INTEGER,"
				+ COLOUM_NAME.RESERVE_1 + " INTEGER,"
				+ COLOUM_NAME.RESERVE_2 + " INTEGER,"
				+ COLOUM_NAME.RESERVE_3 + " TEXT," + COLOUM_NAME.RESERVE_4
				+ " TEXT," + COLOUM_NAME.RESERVE_5 + " TEXT,"
				+ COLOUM_NAME.RESERVE_6 + " TEXT)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// Any version change, from any older version, drops the table and its data before the
		// current schema is recreated.
		db.execSQL("drop table " + TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Defaults the support flag to true, so the row keeps its real update time and appears in the
	 * default queryUploadedList.
	 */
	public void insertUploaded(final VideoAlbumMetaData metaData,
			final boolean isMarkDeleted) {
		insertUploaded(metaData, isMarkDeleted, true);
	}

	/**
	 * When isSupprot is false the update time is stored as 0, so such rows never raise
	 * getMaxUpdateTime. For example, a record with update time 1500 inserted as unsupported
	 * contributes 0 to the maximum.
	 */
	public void insertUploaded(final VideoAlbumMetaData metaData,
			final boolean isMarkDeleted, final boolean isSupprot) {
		final ContentValues values = new ContentValues(18);
		values.put(COLOUM_NAME.USERID, LoginInfo.getSingleton().getId());
		values.put(COLOUM_NAME.HASHID, metaData.getHashId());
		values.put(COLOUM_NAME.TYPE, metaData.getType());
		values.put(COLOUM_NAME.TAKENTIME, metaData.getTakenTime());
		values.put(COLOUM_NAME.WIDTH, metaData.getWidth());
		values.put(COLOUM_NAME.HEIGHT, metaData.getHeight());
		values.put(COLOUM_NAME.LATITUDE, metaData.getLatitude());
		values.put(COLOUM_NAME.LONGITUDE, metaData.getLongitude());
		values.put(COLOUM_NAME.LOCALURI, metaData.getLocalURI());
		values.put(COLOUM_NAME.VIDEOTHUMBNAILSLOCALURI,
				metaData.getVideoThumbnailsLocalURI());
		values.put(COLOUM_NAME.DURATION, metaData.getDuration());
		values.put(COLOUM_NAME.UPDATETIME, isSupprot ? metaData.getUpdateTime()
				: 0);
		values.put(COLOUM_NAME.DATACENTER, metaData.getDataCenter());
		values.put(COLOUM_NAME.DURATION, metaData.getDuration());
		values.put(COLOUM_NAME.TRANSPOSE, metaData.getTranspose());
		values.put(COLOUM_NAME.IS_DELETE, isMarkDeleted);
		values.put(COLOUM_NAME.IS_SUPPORT, isSupprot);
		values.put(COLOUM_NAME.PICSOURCE, metaData.getPictureSourcce());

		// With CONFLICT_REPLACE, inserting a hash id that already exists deletes the old row and
		// inserts this one. Calling this again for the same item therefore updates its flags and
		// fields instead of failing.
		getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns the largest update time among the current user's rows, which shows how far the local
	 * records reach.
	 */
	public long getMaxUpdateTime() {
		final SQLiteDatabase db = getReadableDatabase();
		// An aggregate query yields one row even when no rows match, and MAX gives NULL in that
		// case.
		final Cursor cursor = db.query(TABLE_NAME, new String[] { "MAX("
				+ COLOUM_NAME.UPDATETIME + ")" },
				COLOUM_NAME.USERID + "=?",
				new String[] { LoginInfo.getSingleton().getId() + "" }, null,
				null, null, null);
		try {
			// The 0 branch is taken only if the cursor has no row at all.
			if (cursor.moveToNext())
				return cursor.getLong(0);
			else
				return 0;
		} finally {
			// Closed in finally so the cursor is released on both return paths and on exceptions.
			cursor.close();
		}
	}

	public ArrayList<VideoAlbumMetaData> queryUploadedList(
			final boolean isDelete) {
		return queryUploadedList(isDelete, true);
	}

	/**
	 * Both flags must match exactly. For example, (true, false) returns only rows marked deleted
	 * and unsupported. Results come newest taken time first.
	 */
	public ArrayList<VideoAlbumMetaData> queryUploadedList(
			final boolean isDelete, final boolean isSupprot) {
		final ArrayList<VideoAlbumMetaData> result = new ArrayList<VideoAlbumMetaData>();
		final SQLiteDatabase db = getReadableDatabase();
		// The boolean flags are stored as 1 or 0, so they are matched here as the strings "1" and
		// "0". The user id is bound as its decimal string.
		final Cursor cursor = db
				.query(TABLE_NAME,
						new String[] { COLOUM_NAME.HASHID, COLOUM_NAME.TYPE,
								COLOUM_NAME.TAKENTIME, COLOUM_NAME.WIDTH,
								COLOUM_NAME.HEIGHT, COLOUM_NAME.LATITUDE,
								COLOUM_NAME.LONGITUDE, COLOUM_NAME.LOCALURI,
								COLOUM_NAME.VIDEOTHUMBNAILSLOCALURI,
								COLOUM_NAME.DURATION, COLOUM_NAME.TRANSPOSE,
								COLOUM_NAME.UPDATETIME,
								COLOUM_NAME.DATACENTER,
								COLOUM_NAME.PICSOURCE },
						COLOUM_NAME.USERID
								+ "=? AND "
								+ COLOUM_NAME.IS_DELETE
								+ "=? AND "
								+ COLOUM_NAME.IS_SUPPORT
								+ "=?",
						new String[] {
								LoginInfo.getSingleton().getId() + "",
								isDelete ? "1" : "0",
										isSupprot ? "1" : "0" }, null, null,
										COLOUM_NAME.TAKENTIME + " desc", null);
		try {
			while (cursor.moveToNext()) {
				final String hashId = cursor.getString(cursor
						.getColumnIndex(COLOUM_NAME.HASHID));
				final int type = cursor.getInt(cursor
						.getColumnIndex(COLOUM_NAME.TYPE));
				final long takenTime = cursor.getLong(cursor
						.getColumnIndex(COLOUM_NAME.TAKENTIME));
				final int width = cursor.getInt(cursor
						.getColumnIndex(COLOUM_NAME.WIDTH));
				final int height = cursor.getInt(cursor
						.getColumnIndex(COLOUM_NAME.HEIGHT));
				final double latitude = cursor.getDouble(cursor
						.getColumnIndex(COLOUM_NAME.LATITUDE));
				final double longitude = cursor.getDouble(cursor
						.getColumnIndex(COLOUM_NAME.LONGITUDE));
				final String localURI = cursor.getString(cursor
						.getColumnIndex(COLOUM_NAME.LOCALURI));
				final String videoThumbnailsLocalURI = cursor.getString(cursor
						.getColumnIndex(COLOUM_NAME.VIDEOTHUMBNAILSLOCALURI));
				final double duration = cursor.getDouble(cursor
						.getColumnIndex(COLOUM_NAME.DURATION));
				final long updateTime = cursor.getLong(cursor
						.getColumnIndex(COLOUM_NAME.UPDATETIME));
				final String dataCenter = cursor.getString(cursor
						.getColumnIndex(COLOUM_NAME.DATACENTER));
				final int transpose = cursor.getInt(cursor
						.getColumnIndex(COLOUM_NAME.TRANSPOSE));
				final int pictureSource = cursor.getInt(cursor
						.getColumnIndex(COLOUM_NAME.PICSOURCE));
				// The constructor does not take the local and thumbnail URIs, so they are set
				// afterward. The is_delete and is_support columns serve only as filters and are
				// not copied into the result.
				final VideoAlbumMetaData metaData = new VideoAlbumMetaData(type,
						hashId, takenTime, width, height, latitude, longitude,
						updateTime, dataCenter, duration,transpose,pictureSource);
				metaData.setLocalURI(localURI);
				metaData.setVideoThumbnailsLocalURI(videoThumbnailsLocalURI);
				result.add(metaData);
			}
		} finally {
			cursor.close();
		}
		return result;
	}
}
