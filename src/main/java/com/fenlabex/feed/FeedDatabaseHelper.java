/*
 * Caches the logged-in user's feeds, comments and likes in a local SQLite database with three
 * tables. Every row carries the current user id from LoginInfo, so rows of different logged-in
 * users stay apart. insertFeed flattens a FeedBean into one feed row: media metadata becomes a
 * JSON array, and visible friend ids become a bracketed list. It then writes the feed's comments
 * and likes. Reads rebuild FeedBean objects through parseFeedCursor, which registers authors with
 * UserInfoManager and media with VideoAlbumUploadManager. getFeedListCache pages sent feeds ten at
 * a time around a boundary feed id. Unique indexes together with CONFLICT_REPLACE make a repeated
 * insert overwrite the earlier row.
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
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.videoalbum.service.VideoAlbumMetaData;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.videoalbum.service.VideoAlbumUploadManager;

import java.util.ArrayList;

/**
 * Each public method asks getWritableDatabase or getReadableDatabase for the connection, and the
 * helper opens it on the first such call. Each method reads the user id again, so calls made after
 * a login switch affect only the new user's rows.
 */
public class FeedDatabaseHelper extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "feed_db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, and onUpgrade drops and
	 * rebuilds every table, so all cached data is lost.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String TABLE_NAME_FEED = "feed_list";
	private static final String TABLE_NAME_COMMENT = "comment_list";
	private static final String TABLE_NAME_LIKE = "like_list";

	/**
	 * These strings are the SQL column names of the feed table. Renaming one changes the schema,
	 * so existing databases need a version bump to match.
	 */
	private interface FEED_COLOUM_NAME {
		public static final String ID = "id";
		public static final String USERID = "user_id";
		public static final String ISSEND = "is_send";
		public static final String FEEDID = "feed_id";
		public static final String CREATETIME = "create_time";
		public static final String RAWTEXT = "raw_text";
		public static final String AUTHORUID = "author_uid";
		public static final String PRIVACY = "privacy";
		public static final String VOICEORIGINAL = "voice_original";
		public static final String VOICETIME = "voice_time";
		public static final String ORIGINALPIC = "origina_pic";
		public static final String BMIDDLEPIC = "bmiddle_pic";
		public static final String ORIGINAWIDTH = "origina_width";
		public static final String ORIGINAHEIGHT = "origina_height";
		public static final String BMWIDTH = "bm_width";
		public static final String BMHEIGHT = "bm_height";
		public static final String MEDIAJSONLIST = "media_json_list";
		public static final String CHECKUPDATETIME = "check_update_time";
		public static final String CANSEEFRIENDLIST = "can_see_friend_list";
	}
	
	/**
	 * These are the keys of the JSON objects stored in media_json_list. insertFeed writes them and
	 * parseFeedCursor reads them, so both must agree, and rows already stored keep the old keys.
	 */
	private static final String HASH_ID = "hash_id";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String DC = "dc";
	private static final String DURATION = "duration";
	private static final String TRANSPOSE = "transpose";
	private static final String TYPE = "type";
	private static final String LOCALURI = "local_uri";

	/**
	 * Column names of the comment table. Each row is one comment, linked to its feed only through
	 * feed_id.
	 */
	private interface COMMENT_COLOUM_NAME {
		public static final String ID = "id";
		public static final String USERID = "user_id";
		public static final String ISSEND = "is_send";
		public static final String FEEDID = "feed_id";
		public static final String COMMENTID = "comment_id";
		public static final String CREATETIME = "create_time";
		public static final String RAWTEXT = "raw_text";
		public static final String AUTHORUID = "author_uid";
		public static final String REPLYUID = "reply_uid";
		public static final String REPLYCOMMENTID = "reply_comment_id";
	}

	/**
	 * Column names of the like table. Each row records one user who liked one feed.
	 */
	private interface LIKE_COLOUM_NAME {
		public static final String ID = "id";
		public static final String USERID = "user_id";
		public static final String ISSEND = "is_send";
		public static final String FEEDID = "feed_id";
		public static final String LIKEUSERID = "like_user_id";
	}

	public FeedDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// On top of the helper's lazy open, this opens or creates a database file of the same name
		// directly through the Context, in private mode. The returned handle is discarded.
		context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// The BOOLEAN columns get numeric affinity in SQLite. ContentValues binds Java booleans as
		// 1 or 0, which is why queries compare is_send with "1" or "0".
		String sql = "create table " + TABLE_NAME_FEED + "(" +
				FEED_COLOUM_NAME.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				FEED_COLOUM_NAME.USERID + " INTEGER NOT NULL," +
				FEED_COLOUM_NAME.ISSEND + " BOOLEAN," +  
				FEED_COLOUM_NAME.FEEDID + " INTEGER NOT NULL," +
				FEED_COLOUM_NAME.CREATETIME + " integer," +
				FEED_COLOUM_NAME.RAWTEXT + " TEXT," + 
				FEED_COLOUM_NAME.AUTHORUID + " INTEGER," +
				FEED_COLOUM_NAME.PRIVACY + " INTEGER," + 
				FEED_COLOUM_NAME.VOICEORIGINAL + " TEXT," +
				FEED_COLOUM_NAME.VOICETIME + " INTEGER," + 
				FEED_COLOUM_NAME.ORIGINALPIC +" TEXT," +
				FEED_COLOUM_NAME.BMIDDLEPIC +" TEXT," + 
				FEED_COLOUM_NAME.ORIGINAWIDTH +" INTEGER," + 
				FEED_COLOUM_NAME.ORIGINAHEIGHT +" INTEGER," + 
				FEED_COLOUM_NAME.BMWIDTH +" INTEGER," + 
				FEED_COLOUM_NAME.BMHEIGHT +" INTEGER," + 
				FEED_COLOUM_NAME.MEDIAJSONLIST + " TEXT," +
				FEED_COLOUM_NAME.CHECKUPDATETIME + " INTEGER,"+
				FEED_COLOUM_NAME.CANSEEFRIENDLIST + " TEXT" +
				")";
		db.execSQL(sql);
		// The unique key is (user_id, feed_id). With CONFLICT_REPLACE, inserting the same feed
		// again deletes the old row and inserts a new one, and that new row gets a fresh
		// autoincrement id.
		sql = "create unique index uk_feed on " + TABLE_NAME_FEED + "(" +
				FEED_COLOUM_NAME.USERID + "," +
				FEED_COLOUM_NAME.FEEDID + 
				")";
		db.execSQL(sql);
		sql = "create table " + TABLE_NAME_COMMENT + "(" +
				COMMENT_COLOUM_NAME.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				COMMENT_COLOUM_NAME.USERID + " INTEGER NOT NULL," +
				COMMENT_COLOUM_NAME.ISSEND + " BOOLEAN," +
				COMMENT_COLOUM_NAME.FEEDID + " INTEGER," +
				COMMENT_COLOUM_NAME.COMMENTID + " INTEGER NOT NULL," +
				COMMENT_COLOUM_NAME.CREATETIME + " INTEGER," +
				COMMENT_COLOUM_NAME.RAWTEXT + " TEXT," + 
				COMMENT_COLOUM_NAME.AUTHORUID + " INTEGER," +
				COMMENT_COLOUM_NAME.REPLYUID + " INTEGER," + 
				COMMENT_COLOUM_NAME.REPLYCOMMENTID + " INTEGER" + 
				")";
		db.execSQL(sql);
		// Comment ids are unique per user across all feeds, so deleteComment can find a row by
		// comment id alone.
		sql = "create unique index uk_comment on " + TABLE_NAME_COMMENT + "(" +
				COMMENT_COLOUM_NAME.USERID + "," +
				COMMENT_COLOUM_NAME.COMMENTID + 
				")";
		db.execSQL(sql);
		
		sql = "create table " + TABLE_NAME_LIKE + "(" +
				LIKE_COLOUM_NAME.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				LIKE_COLOUM_NAME.USERID + " INTEGER NOT NULL," +
				LIKE_COLOUM_NAME.ISSEND + " BOOLEAN," +
				LIKE_COLOUM_NAME.FEEDID + " INTEGER," +
				LIKE_COLOUM_NAME.LIKEUSERID + " INTEGER" +
				")";
		db.execSQL(sql);
		// One row at most per liker per feed and user. A repeated like replaces the existing row
		// instead of adding a duplicate.
		sql = "create unique index uk_like on " + TABLE_NAME_LIKE + "(" +
				LIKE_COLOUM_NAME.USERID + "," +
				LIKE_COLOUM_NAME.FEEDID + "," +
				LIKE_COLOUM_NAME.LIKEUSERID + 
				")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// DROP TABLE without IF EXISTS raises an error when the table is absent. That is why the
		// like table is dropped only when the old version is 4 or higher.
		db.execSQL("drop table " + TABLE_NAME_FEED);
		db.execSQL("drop table " + TABLE_NAME_COMMENT);
		if(oldVersion>=4)
			db.execSQL("drop table " + TABLE_NAME_LIKE);
		// The schema is rebuilt empty, and nothing from the old tables is carried over.
		onCreate(db);
	}
	/**
	 * Sets check_update_time on every cached feed of the current user whose id lies in the
	 * inclusive range. For example, min 100 and max 120 updates feeds 100 through 120, and min
	 * above max matches nothing.
	 */
	public void updateFeedCheckUpdateTime(long checkUpdateTime, long maxFeedId, long minFeedId)
	{
		int userId = LoginInfo.getSingleton().getId();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues(1);
		cv.put(FEED_COLOUM_NAME.CHECKUPDATETIME, checkUpdateTime);
		// The arguments are bound as strings, but feed_id has INTEGER affinity, so SQLite converts
		// them and the comparison is numeric, not lexical.
		db.update(TABLE_NAME_FEED, cv, FEED_COLOUM_NAME.USERID + "=? and " + FEED_COLOUM_NAME.FEEDID + ">=? and " + FEED_COLOUM_NAME.FEEDID + " <=?", new String[]{""+userId, "" + minFeedId, "" + maxFeedId});
	}
	/**
	 * Prunes the cache below a gap feed id. Only sent feeds below it are deleted, while comments
	 * and likes below it are deleted whatever their send state. With gap 500, a sent feed 499 goes
	 * but an unsent feed 499 stays.
	 */
	public void cleanFeedCacheForGap(long gapFeedId)
	{
		int userId = LoginInfo.getSingleton().getId();
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME_FEED, FEED_COLOUM_NAME.USERID + "=? and " + FEED_COLOUM_NAME.FEEDID + "<? and " + FEED_COLOUM_NAME.ISSEND + "=1" , new String[]{""+userId, "" + gapFeedId});
		db.delete(TABLE_NAME_COMMENT, COMMENT_COLOUM_NAME.USERID + "=? and " + COMMENT_COLOUM_NAME.FEEDID + "<?" , new String[]{""+userId, ""+gapFeedId});
		db.delete(TABLE_NAME_LIKE, LIKE_COLOUM_NAME.USERID + "=? and " + LIKE_COLOUM_NAME.FEEDID + "<?" , new String[]{""+userId, ""+gapFeedId});
	}
	/**
	 * Each feed is inserted through its own separate writes, with no enclosing transaction. If an
	 * insert throws partway through, the feeds written before it stay in the table.
	 */
	public void insertFeedList(ArrayList<FeedBean> feedList)
	{
		for(int i=0;i<feedList.size();i++)
		{
			FeedBean feed = feedList.get(i);
			insertFeed(feed);
		}
	}
	/**
	 * Writes or replaces one feed row for the current user, then upserts each of its comments and
	 * likes. authorUserBean must be non-null, because its id is read without a check.
	 */
	public void insertFeed(FeedBean feed) {
		int userId = LoginInfo.getSingleton().getId();
		// Each media entry becomes an object with the keys listed above. Only its metadata is
		// stored; upload progress and state are not.
		FastJSONArray mediaList = new FastJSONArray();
		for(int i=0;i<feed.mediaList.size();i++)
		{
			VideoAlbumMetaData data = feed.mediaList.get(i).getMetaData();
			FastJSONObject obj = new FastJSONObject();
			obj.put(TYPE, data.getType());
			obj.put(HASH_ID, data.getHashId());
			obj.put(WIDTH, data.getWidth());
			obj.put(HEIGHT, data.getHeight());
			obj.put(DC, data.getDataCenter());
			obj.put(DURATION, data.getDuration());
			obj.put(TRANSPOSE, data.getTranspose());
			obj.put(LOCALURI, data.getLocalURI());
			mediaList.add(obj);
		}
		// Joins the friend ids with commas, drops the trailing comma and wraps the result in
		// brackets, so the text parses as a JSON array later. For ids 3 and 7: "3,7," then "3,7"
		// then "[3,7]". An empty list gives "[]".
		String stringList = "";
		for(int i=0;i<feed.canSeeFriendList.size();i++)
		{
			stringList += feed.canSeeFriendList.get(i) + ",";
		}
		if(stringList.length()>0)
			stringList = stringList.substring(0, stringList.length()-1);
		stringList = "[" + stringList + "]";
		// 19 is only the initial capacity and puts no limit on the number of columns.
		ContentValues cv = new ContentValues(19);
		cv.put(FEED_COLOUM_NAME.USERID, userId);
		cv.put(FEED_COLOUM_NAME.ISSEND, feed.isSend);
		cv.put(FEED_COLOUM_NAME.FEEDID, feed.feedId);
		cv.put(FEED_COLOUM_NAME.CREATETIME, feed.createTime);
		cv.put(FEED_COLOUM_NAME.RAWTEXT, feed.rawText);
		cv.put(FEED_COLOUM_NAME.AUTHORUID, feed.authorUserBean.getId());
		cv.put(FEED_COLOUM_NAME.PRIVACY, feed.privacy);
		cv.put(FEED_COLOUM_NAME.VOICEORIGINAL, feed.voiceOriginal);
		cv.put(FEED_COLOUM_NAME.VOICETIME, feed.voiceTime);
		cv.put(FEED_COLOUM_NAME.ORIGINALPIC, feed.originalPic);
		cv.put(FEED_COLOUM_NAME.BMIDDLEPIC,feed.bmiddlePic);
		cv.put(FEED_COLOUM_NAME.ORIGINAWIDTH, feed.originaWidth);
		cv.put(FEED_COLOUM_NAME.ORIGINAHEIGHT, feed.originaHeight);
		cv.put(FEED_COLOUM_NAME.BMHEIGHT, feed.bmHeight);
		cv.put(FEED_COLOUM_NAME.BMWIDTH, feed.bmWidth);
		cv.put(FEED_COLOUM_NAME.MEDIAJSONLIST, mediaList.toJSONString());
		cv.put(FEED_COLOUM_NAME.CHECKUPDATETIME, feed.checkUpdateTime);
		cv.put(FEED_COLOUM_NAME.CANSEEFRIENDLIST, stringList);

		
		// Replaces any existing row with the same (user_id, feed_id).
		getWritableDatabase().insertWithOnConflict( TABLE_NAME_FEED,null, cv, SQLiteDatabase.CONFLICT_REPLACE);

		for(int i=0;i<feed.commentList.size();i++)
		{
			CommentBean comment = feed.commentList.get(i);
			// Comments are stored under the feed's id, not under an id taken from the comment
			// bean.
			insertComment(feed.feedId,comment);
		}
		for(int i=0;i<feed.likeList.size();i++)
		{
			// Each like row takes the feed's isSend flag and the liker's user id.
			insertLike(feed.isSend,feed.feedId,feed.likeList.get(i).getId());
		}
	}

	/**
	 * Swaps a feed's id for a new one and marks it sent, keyed by the current user and the old id.
	 * If the new id already exists for this user, the unique index makes the update throw. The
	 * catch then removes the row with the old id, leaving the existing row in place.
	 */
	public void updateFeedIdAndSendState(long oldFeedId, long newFeedId) {
		int userId = LoginInfo.getSingleton().getId();
		SQLiteDatabase db = this.getWritableDatabase();
		try
		{
			ContentValues cv = new ContentValues(1);
			cv.put(FEED_COLOUM_NAME.FEEDID, newFeedId);
			// Both columns change in one UPDATE, so the swap either fully applies or throws.
			cv.put(FEED_COLOUM_NAME.ISSEND, true);
			db.update(TABLE_NAME_FEED, cv, FEED_COLOUM_NAME.USERID + "=? and " + FEED_COLOUM_NAME.FEEDID + "=?", new String[]{"" + userId, "" + oldFeedId});
		}
		catch(Exception exception)
		{
			// The exception is only logged at debug level and is not rethrown to the caller.
			LogUtility.debug("FeedDatabaseHelper", "", exception);
			//feed id冲突 直接从数据库删除
			db.delete(TABLE_NAME_FEED, "user_id=? and feed_id=?" , new String[]{""+userId, ""+oldFeedId});
		}
	}

	/**
	 * Returns every unsent feed of the current user, newest create_time first, with no limit.
	 * Comments and likes are not loaded, and isLike stays false.
	 */
	public ArrayList<FeedBean> getUnsendFeedList() {
		ArrayList<FeedBean> result = new ArrayList<FeedBean>();
		int userId = LoginInfo.getSingleton().getId();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME_FEED, 
				new String[]{
				FEED_COLOUM_NAME.ISSEND,
				FEED_COLOUM_NAME.FEEDID,
				FEED_COLOUM_NAME.CREATETIME,
				FEED_COLOUM_NAME.RAWTEXT,
				FEED_COLOUM_NAME.AUTHORUID,
				FEED_COLOUM_NAME.PRIVACY,
				FEED_COLOUM_NAME.VOICEORIGINAL,
				FEED_COLOUM_NAME.VOICETIME,
				FEED_COLOUM_NAME.ORIGINALPIC,
				FEED_COLOUM_NAME.BMIDDLEPIC,
				FEED_COLOUM_NAME.ORIGINAWIDTH,
				FEED_COLOUM_NAME.ORIGINAHEIGHT,
				FEED_COLOUM_NAME.BMWIDTH,
				FEED_COLOUM_NAME.BMHEIGHT,
				FEED_COLOUM_NAME.MEDIAJSONLIST,
				FEED_COLOUM_NAME.CHECKUPDATETIME,
				FEED_COLOUM_NAME.CANSEEFRIENDLIST
				},
				FEED_COLOUM_NAME.USERID + "=? and " + FEED_COLOUM_NAME.ISSEND + "=?",
				new String[]{"" + userId , "0"},
				null, null, FEED_COLOUM_NAME.CREATETIME + " desc", null);
		while (c.moveToNext()) {
			FeedBean fb = parseFeedCursor(c);
			result.add(fb);
		}
		c.close();
		
		return result;
	}

	/**
	 * Builds a FeedBean from the cursor's current row. The cursor must contain every column read
	 * here: getColumnIndex returns -1 for a missing column, and the getter then fails.
	 */
	private FeedBean parseFeedCursor(Cursor c) {
		// A NULL is_send reads back as 0 and so becomes false.
		boolean isSend = c.getInt(c.getColumnIndex(FEED_COLOUM_NAME.ISSEND)) == 1;
		long feedId = c.getLong( c.getColumnIndex(FEED_COLOUM_NAME.FEEDID));
		long createTime = c.getLong(c.getColumnIndex(FEED_COLOUM_NAME.CREATETIME));
		String rawText = c.getString(c.getColumnIndex(FEED_COLOUM_NAME.RAWTEXT));
		int authorUid = c.getInt(c.getColumnIndex(FEED_COLOUM_NAME.AUTHORUID));
		int privacy = c.getInt(c.getColumnIndex(FEED_COLOUM_NAME.PRIVACY));
		String voiceOriginal = c.getString(c.getColumnIndex(FEED_COLOUM_NAME.VOICEORIGINAL));
		int voiceTime = c.getInt(c.getColumnIndex(FEED_COLOUM_NAME.VOICETIME));
		String originalPic = c.getString(c.getColumnIndex(FEED_COLOUM_NAME.ORIGINALPIC));
		String bmiddlePic = c.getString(c.getColumnIndex(FEED_COLOUM_NAME.BMIDDLEPIC));
		int originaWidth = c.getInt(c.getColumnIndex(FEED_COLOUM_NAME.ORIGINAWIDTH));
		int originaHeight = c.getInt(c.getColumnIndex(FEED_COLOUM_NAME.ORIGINAHEIGHT));
		int bmWidth = c.getInt(c.getColumnIndex(FEED_COLOUM_NAME.BMWIDTH));
		int bmHeight = c.getInt(c.getColumnIndex(FEED_COLOUM_NAME.BMHEIGHT));
		String mediaJsonList = c.getString(c.getColumnIndex(FEED_COLOUM_NAME.MEDIAJSONLIST));
		long checkUpdateTime = c.getLong(c.getColumnIndex(FEED_COLOUM_NAME.CHECKUPDATETIME));
		String canSeeFriendListStr = c.getString(c.getColumnIndex(FEED_COLOUM_NAME.CANSEEFRIENDLIST));
		// isLike always starts false here. getFeedListCache sets it afterwards from the like rows.
		FeedBean fb = new FeedBean(isSend, feedId,createTime,rawText,false,privacy,voiceOriginal,voiceTime,originalPic,bmiddlePic,originaHeight,originaWidth,bmHeight,bmWidth,checkUpdateTime);
		// The author is resolved through UserInfoManager by id alone, since no other author data
		// is stored in the row.
		fb.authorUserBean = UserInfoManager.getSingleton().addUser(authorUid);
		FastJSONArray mediaListJSONArray = FastJSONArray.parseArray(mediaJsonList);
		for(int i=0;i<mediaListJSONArray.size();i++)
		{
			FastJSONObject obj = mediaListJSONArray.getJSONObject(i);
			int type = obj.getIntValue(TYPE);
			String hash_id = obj.getString(HASH_ID);
			int width = obj.getIntValue(WIDTH);
			int height = obj.getIntValue(HEIGHT);
			String dc = obj.getString(DC);
			double duration = obj.getDoubleValue(DURATION);
			int transpose = obj.getIntValue(TRANSPOSE);
			String localURI = obj.getString(LOCALURI);
			VideoAlbumUploadInfo vaui;
			// Type 1 entries are restored as video upload info, with duration and transpose. Any
			// other type value is treated as a picture.
			if(type==1)
			{
				vaui = VideoAlbumUploadManager.getInstance().getVideoVideoAlbumUploadInfo(
						hash_id, width, height, dc, duration, transpose);
			}
			else
			{
				vaui = VideoAlbumUploadManager.getInstance().getPictureVideoAlbumUploadInfo(
						hash_id, width, height, dc);
			}
			// Progress is reset to 0 and the state to Waiting, and the stored local URI is put
			// back. Reloaded media therefore show as pending uploads with their local files.
			vaui.setProgress(0);
			vaui.setState(VideoAlbumUploadInfo.UploadState.Waiting);
			vaui.getMetaData().setLocalURI(localURI);
			fb.mediaList.add(vaui);
		}
		// Reverses the encoding done in insertFeed, so "[3,7]" yields friend ids 3 and 7.
		FastJSONArray canSeeFriendListJSONArray = FastJSONArray.parseArray(canSeeFriendListStr);
		for(int i=0;i<canSeeFriendListJSONArray.size();i++)
		{
			int friendId = canSeeFriendListJSONArray.getIntValue(i);
			fb.canSeeFriendList.add(friendId);
		}
		return fb;
	}

	/**
	 * Loads up to ten sent feeds into resule, highest feed id first. With "pre" they are above the
	 * boundary; with any other request type, below it. Example: boundary 100 with sent feeds 101
	 * to 130 cached gives 130 down to 121 for "pre". Returns the running minimum of
	 * check_update_time, or 0 if nothing matched.
	 */
	public long getFeedListCache(String requestType,long boundaryFeedId, ArrayList<FeedBean> resule) {
		long min_check_update_time = 0;
		int userId = LoginInfo.getSingleton().getId();
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = null;
		// The two queries differ only in using > or < on feed_id. Both return the ten highest
		// matching ids, so "pre" skips the feeds nearest the boundary when more than ten exist.
		if( "pre".equals(requestType)){
			c = db.query(TABLE_NAME_FEED, 
					new String[] {
					FEED_COLOUM_NAME.ISSEND,
					FEED_COLOUM_NAME.FEEDID,
					FEED_COLOUM_NAME.CREATETIME,
					FEED_COLOUM_NAME.RAWTEXT,
					FEED_COLOUM_NAME.AUTHORUID,
					FEED_COLOUM_NAME.PRIVACY,
					FEED_COLOUM_NAME.VOICEORIGINAL,
					FEED_COLOUM_NAME.VOICETIME,
					FEED_COLOUM_NAME.ORIGINALPIC,
					FEED_COLOUM_NAME.BMIDDLEPIC,
					FEED_COLOUM_NAME.ORIGINAWIDTH,
					FEED_COLOUM_NAME.ORIGINAHEIGHT,
					FEED_COLOUM_NAME.BMWIDTH,
					FEED_COLOUM_NAME.BMHEIGHT,
					FEED_COLOUM_NAME.MEDIAJSONLIST,
					FEED_COLOUM_NAME.CHECKUPDATETIME,
					FEED_COLOUM_NAME.CANSEEFRIENDLIST
					}, 
					FEED_COLOUM_NAME.USERID + "=? and " + FEED_COLOUM_NAME.ISSEND + "=? and " + FEED_COLOUM_NAME.FEEDID + " >?",
					new String[] {userId+"", "1",boundaryFeedId+""}, 
					null, 
					null, 
					"feed_id desc", 
					"10");
		}else{
			c = db.query(TABLE_NAME_FEED, 
					new String[] {
					FEED_COLOUM_NAME.ISSEND,
					FEED_COLOUM_NAME.FEEDID,
					FEED_COLOUM_NAME.CREATETIME,
					FEED_COLOUM_NAME.RAWTEXT,
					FEED_COLOUM_NAME.AUTHORUID,
					FEED_COLOUM_NAME.PRIVACY,
					FEED_COLOUM_NAME.VOICEORIGINAL,
					FEED_COLOUM_NAME.VOICETIME,
					FEED_COLOUM_NAME.ORIGINALPIC,
					FEED_COLOUM_NAME.BMIDDLEPIC,
					FEED_COLOUM_NAME.ORIGINAWIDTH,
					FEED_COLOUM_NAME.ORIGINAHEIGHT,
					FEED_COLOUM_NAME.BMWIDTH,
					FEED_COLOUM_NAME.BMHEIGHT,
					FEED_COLOUM_NAME.MEDIAJSONLIST,
					FEED_COLOUM_NAME.CHECKUPDATETIME,
					FEED_COLOUM_NAME.CANSEEFRIENDLIST
					}, 
					FEED_COLOUM_NAME.USERID + "=? and " + FEED_COLOUM_NAME.ISSEND + "=? and " + FEED_COLOUM_NAME.FEEDID + " <?",
					new String[] {userId+"", "1",boundaryFeedId+""}, 
					null, 
					null, 
					"feed_id desc", 
					"10");
		}

		while (c.moveToNext()) {
			FeedBean fb = parseFeedCursor(c);
			// A current minimum of 0 is replaced by the next feed's value. Otherwise smaller
			// values win, so times 30, 20 and 40 give 20.
			if(min_check_update_time==0)
				min_check_update_time = fb.checkUpdateTime;
			else if(min_check_update_time>fb.checkUpdateTime)
				min_check_update_time = fb.checkUpdateTime;
			
			// Comments and likes are loaded with one query each per feed row, while the outer
			// cursor is still open.
			long feedId = fb.feedId;
			//Comment列表
			Cursor commentCursor = db.query(TABLE_NAME_COMMENT, 
					new String[] {COMMENT_COLOUM_NAME.ISSEND, 
					COMMENT_COLOUM_NAME.COMMENTID,
					COMMENT_COLOUM_NAME.CREATETIME,
					COMMENT_COLOUM_NAME.RAWTEXT,
					COMMENT_COLOUM_NAME.AUTHORUID,
					COMMENT_COLOUM_NAME.REPLYUID,
					COMMENT_COLOUM_NAME.REPLYCOMMENTID,
					}, 
					COMMENT_COLOUM_NAME.USERID + "=? and " + COMMENT_COLOUM_NAME.FEEDID + " =?",
					new String[] {userId+"", feedId+""}, 
					null, 
					null, 
					COMMENT_COLOUM_NAME.COMMENTID + " asc");
			while (commentCursor.moveToNext()) {
				boolean iscommentIsSend = commentCursor.getInt(commentCursor.getColumnIndex(COMMENT_COLOUM_NAME.ISSEND)) == 1;
				long commentId = commentCursor.getLong(commentCursor.getColumnIndex(COMMENT_COLOUM_NAME.COMMENTID));
				long commentcreateTime = commentCursor.getLong(commentCursor.getColumnIndex(COMMENT_COLOUM_NAME.CREATETIME));
				String commentRawText = commentCursor.getString(commentCursor.getColumnIndex(COMMENT_COLOUM_NAME.RAWTEXT));
				int commentAuthorUid = commentCursor.getInt(commentCursor.getColumnIndex(COMMENT_COLOUM_NAME.AUTHORUID));
				int commentReplyUid = commentCursor.getInt(commentCursor.getColumnIndex(COMMENT_COLOUM_NAME.REPLYUID));
				long replyCommentId = commentCursor.getLong(commentCursor.getColumnIndex(COMMENT_COLOUM_NAME.REPLYCOMMENTID));
				UserBean authorUserBean = UserInfoManager.getSingleton().addUser(commentAuthorUid);
				// A reply_uid left NULL by insertComment reads back as 0 through getInt, so no
				// reply user is attached in that case.
				UserBean replyUserBean = null;
				if(commentReplyUid!=0)
					replyUserBean = UserInfoManager.getSingleton().addUser(commentReplyUid);
				
				CommentBean cb =new CommentBean(iscommentIsSend, commentId, feedId, commentcreateTime, commentRawText, authorUserBean, replyUserBean, replyCommentId);
				
				fb.commentList.add(cb);
			}
			commentCursor.close();

			//like列表
			Cursor likeCursor = db.query(TABLE_NAME_LIKE, 
					new String[] {LIKE_COLOUM_NAME.ISSEND, 
					LIKE_COLOUM_NAME.LIKEUSERID
					}, 
					LIKE_COLOUM_NAME.USERID + "=? and " + LIKE_COLOUM_NAME.FEEDID + " =?",
					new String[] {userId+"", feedId+""}, 
					null, 
					null, 
					LIKE_COLOUM_NAME.ID + " asc");
			// Likes come back in row-id order, which is insertion order. A later replace of the
			// same like gives it a new id and moves it to the end.
			while (likeCursor.moveToNext()) {
				boolean islikeIsSend = likeCursor.getInt(likeCursor.getColumnIndex(LIKE_COLOUM_NAME.ISSEND)) == 1;
				int likeUserId = likeCursor.getInt(likeCursor.getColumnIndex(LIKE_COLOUM_NAME.LIKEUSERID));
				// The feed counts as liked by the viewer when any like row's liker is the current
				// user.
				if(likeUserId == userId )
					fb.isLike = true;
				UserBean ub = UserInfoManager.getSingleton().addUser(likeUserId);
				fb.addUserBeanToLikeList(ub);
			}
			likeCursor.close();

			// The feed is added to the caller's list only after its comments and likes are
			// attached.
			resule.add(fb);
		}
		c.close();
		return min_check_update_time;
	}

	/**
	 * Deletes the feed and its comments and likes for the current user in three separate
	 * statements. Deleting an id that is not cached changes nothing.
	 */
	public void deleteFeed(long feedId) {
		int userId = LoginInfo.getSingleton().getId();
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TABLE_NAME_FEED, "user_id=? and feed_id=?" , new String[]{""+userId, ""+feedId});
		db.delete(TABLE_NAME_COMMENT, "user_id=? and feed_id=?" , new String[]{""+userId, ""+feedId});
		db.delete(TABLE_NAME_LIKE, "user_id=? and feed_id=?" , new String[]{""+userId, ""+feedId});
	}
	/**
	 * Upserts one comment under the given feed id. authorUserBean must be non-null. A replace on
	 * (user_id, comment_id) can move an existing comment to a different feed id.
	 */
	public void insertComment(long feedId, CommentBean comment) {
		int userId = LoginInfo.getSingleton().getId();
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues(8);
		cv.put(COMMENT_COLOUM_NAME.USERID, userId);
		cv.put(COMMENT_COLOUM_NAME.ISSEND, comment.isSend);
		cv.put(COMMENT_COLOUM_NAME.FEEDID, feedId);
		cv.put(COMMENT_COLOUM_NAME.COMMENTID, comment.commentId);
		cv.put(COMMENT_COLOUM_NAME.CREATETIME, comment.createTime);
		cv.put(COMMENT_COLOUM_NAME.RAWTEXT, comment.rawText);
		cv.put(COMMENT_COLOUM_NAME.AUTHORUID, comment.authorUserBean.getId());
		// The reply columns are set only when there is a reply user. Otherwise both stay NULL and
		// read back as 0.
		if(comment.replyUserBean!=null)
		{
			cv.put(COMMENT_COLOUM_NAME.REPLYUID, comment.replyUserBean.getId());
			cv.put(COMMENT_COLOUM_NAME.REPLYCOMMENTID, comment.replyCommentID);
		}
		
		db.insertWithOnConflict( TABLE_NAME_COMMENT,null, cv, SQLiteDatabase.CONFLICT_REPLACE);

	}
	/**
	 * Works without a feed id because comment ids are unique per user.
	 */
	public void deleteComment(long commentId) {
		int userId = LoginInfo.getSingleton().getId();
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TABLE_NAME_COMMENT, "user_id=? and comment_id=?" , new String[]{""+userId, ""+commentId});
	}
	/**
	 * Upserts one like. A repeated call for the same feed and liker keeps a single row, carrying
	 * the latest isSend value.
	 */
	public void insertLike(boolean isSend,long feedId,int likeUserId) {
		int userId = LoginInfo.getSingleton().getId();
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues(4);
		cv.put(LIKE_COLOUM_NAME.USERID, userId);
		cv.put(LIKE_COLOUM_NAME.ISSEND, isSend);
		cv.put(LIKE_COLOUM_NAME.FEEDID, feedId);
		cv.put(LIKE_COLOUM_NAME.LIKEUSERID, likeUserId);
		db.insertWithOnConflict( TABLE_NAME_LIKE,null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	/**
	 * Removes only the like from that one liker on that one feed.
	 */
	public void deleteLike(long feedId,int likeUserId) {
		int userId = LoginInfo.getSingleton().getId();
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TABLE_NAME_LIKE, "user_id=? and feed_id=? and like_user_id=?" , new String[]{""+userId, ""+feedId,""+likeUserId});
	}
	
	/**
	 * Changes only the cached privacy value. If the feed is not cached for this user, no row
	 * changes.
	 */
	public void changePrivacy(long feedId, int privacy) {
		int userId = LoginInfo.getSingleton().getId();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues(1);
		cv.put(FEED_COLOUM_NAME.PRIVACY, privacy);
		db.update(TABLE_NAME_FEED, cv, FEED_COLOUM_NAME.USERID + "=? and " + FEED_COLOUM_NAME.FEEDID + "=?", new String[]{""+userId, "" + feedId});
	}
	/**
	 * After an unfriend, deletes the friend's feeds, the comments the friend wrote on any feed,
	 * and the friend's likes, all within the current user's rows.
	 */
	public void clearCacheForUnfriend(long friendUserId)
	{
		int userId = LoginInfo.getSingleton().getId();
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME_FEED, "user_id=? and author_uid=?" , new String[]{""+userId, ""+friendUserId});
		db.delete(TABLE_NAME_COMMENT, "user_id=? and author_uid=?" , new String[]{""+userId, ""+friendUserId});
		db.delete(TABLE_NAME_LIKE, "user_id=? and like_user_id=?" , new String[]{""+userId, ""+friendUserId});
	}

	
}
