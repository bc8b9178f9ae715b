package com.fenlabex.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlabex.baseinfo.CallLogData;

import java.util.ArrayList;

/**
 * Stores the call log for CallLogManager, one row per CallLogData. Types and statuses are stored
 * by their enum names.
 */
public class CallLogDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "call_log_db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_NAME = "call_log";

	private interface COLUMN {
		final String ID = "id";
		final String TYPE = "type";
		final String STATUS = "status";
		final String USERID = "user_id";
		final String SESSIONID = "session_id";
		final String NAME = "name";
		final String PHONENUMBER = "phone_number";
		final String DURATION = "duration";
		final String DATE = "date";
		final String ISREAD = "is_read";
	}

	public CallLogDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME + "("
				+ COLUMN.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN.TYPE + " TEXT NOT NULL,"
				+ COLUMN.STATUS + " TEXT NOT NULL,"
				+ COLUMN.USERID + " INTEGER,"
				+ COLUMN.SESSIONID + " TEXT,"
				+ COLUMN.NAME + " TEXT,"
				+ COLUMN.PHONENUMBER + " TEXT,"
				+ COLUMN.DURATION + " INTEGER,"
				+ COLUMN.DATE + " INTEGER,"
				+ COLUMN.ISREAD + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * This version knows no earlier call-log store, so there is nothing to merge.
	 */
	public void mergeOldData() {
	}

	/**
	 * Newest first, like CallLogManager's list.
	 */
	public ArrayList<CallLogData> getCallLogList() {
		ArrayList<CallLogData> list = new ArrayList<CallLogData>();
		Cursor cursor = getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, COLUMN.DATE + " desc");
		try {
			while (cursor.moveToNext()) {
				list.add(new CallLogData(
						cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN.ID)),
						CallLogData.CallLogType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN.TYPE))),
						CallLogData.CallStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN.STATUS))),
						cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN.USERID)),
						cursor.getString(cursor.getColumnIndexOrThrow(COLUMN.SESSIONID)),
						cursor.getString(cursor.getColumnIndexOrThrow(COLUMN.NAME)),
						cursor.getString(cursor.getColumnIndexOrThrow(COLUMN.PHONENUMBER)),
						cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN.DURATION)),
						cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN.DATE)),
						cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN.ISREAD)) != 0));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * The new row id is stored in data, so a later delete finds the row.
	 */
	public void insert(CallLogData data) {
		ContentValues values = new ContentValues();
		values.put(COLUMN.TYPE, data.getType().name());
		values.put(COLUMN.STATUS, data.getStatus().name());
		values.put(COLUMN.USERID, data.getUserId());
		values.put(COLUMN.SESSIONID, data.getSessionId());
		values.put(COLUMN.NAME, data.getName());
		values.put(COLUMN.PHONENUMBER, data.getPhoneNumber());
		values.put(COLUMN.DURATION, data.getDuration());
		values.put(COLUMN.DATE, data.getDate());
		values.put(COLUMN.ISREAD, data.isRead() ? 1 : 0);
		long id = getWritableDatabase().insert(TABLE_NAME, null, values);
		if (id != -1) {
			data.setId(id);
		}
	}

	public void delete(long id) {
		getWritableDatabase().delete(TABLE_NAME, COLUMN.ID + "=?", new String[] { String.valueOf(id) });
	}

	public void markAllRead() {
		ContentValues values = new ContentValues();
		values.put(COLUMN.ISREAD, 1);
		getWritableDatabase().update(TABLE_NAME, values, COLUMN.ISREAD + "=?", new String[] { "0" });
	}
}
