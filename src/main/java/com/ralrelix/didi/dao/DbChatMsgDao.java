/*
 * Reads and writes DB_CHAT_MSG rows for DbChatMsg through greenDAO's AbstractDao, using a
 * composite primary key of USER_ID and SESSION_ID and no autoincrement column. The bind methods
 * fill the library's cached statements in the column order of Properties, and the readEntity
 * methods map cursor columns back by the same ordinals. selectByKey and deleteByKey take the two
 * key parts directly, userId first and sessionId second. isDelete is stored as an INTEGER, 0 or 1.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DB_CHAT_MSG".
*/
public class DbChatMsgDao extends AbstractDao<DbChatMsg> {

    public static final String TABLENAME = "DB_CHAT_MSG";

    /**
     * Properties of entity DbChatMsg.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * UserId and SessionId are both flagged as primary key without autoincrement, so callers
         * must supply the whole key.
         */
        public final static Property UserId = new Property(0, int.class, "userId", true, false, "USER_ID");
        public final static Property SessionId = new Property(1, int.class, "sessionId", true, false, "SESSION_ID");
        public final static Property MsgId = new Property(2, int.class, "msgId", false, false, "MSG_ID");
        public final static Property IsDelete = new Property(3, boolean.class, "isDelete", false, false, "IS_DELETE");
        public final static Property Cache = new Property(4, String.class, "cache", false, false, "CACHE");
    };


    public DbChatMsgDao(DaoConfig config) {
        super(config);
    }
    
    public DbChatMsgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The named table constraint declares the two-column key, so an insert that repeats an
        // existing (userId, sessionId) pair violates it.
        db.execSQL("CREATE TABLE " + constraint + "'DB_CHAT_MSG' (" + //
                "'USER_ID' INTEGER NOT NULL ," + // 0: userId
                "'SESSION_ID' INTEGER NOT NULL ," + // 1: sessionId
                "'MSG_ID' INTEGER NOT NULL ," + // 2: msgId
                "'IS_DELETE' INTEGER NOT NULL ," + // 3: isDelete
                "'CACHE' TEXT," + // 4: cache
                "CONSTRAINT pk_commentcache PRIMARY KEY (USER_ID, SESSION_ID));");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_CHAT_MSG'";
        db.execSQL(sql);
    }

	public DbChatMsg selectByKey(int in_userId,int in_sessionId) {
        String sql = statements.getSelectByKey();
		// Selection arguments follow the key order with userId first; for example, user 5 and
		// session 9 give {"5", "9"}.
		String[] keyArray = {new StringBuilder().append(in_userId).toString(),new StringBuilder().append(in_sessionId).toString()};
		Cursor cursor = db.rawQuery(sql,keyArray);
		return loadUniqueAndCloseCursor(cursor);
    }

	public void deleteByKey(int in_userId,int in_sessionId) {
		SQLiteStatement stmt = statements.getDeleteStatement();
		// If this thread already holds the lock, the delete joins its transaction. Otherwise the
		// delete gets a new transaction that rolls back if execute throws.
		if (db.isDbLockedByCurrentThread()) {
			synchronized (stmt) {
				bindPkValues(stmt, in_userId,in_sessionId);
				stmt.execute();
			}
		} else {
			db.beginTransaction();
			try {
				synchronized (stmt) {
					bindPkValues(stmt, in_userId,in_sessionId);
					stmt.execute();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Placeholder 1 is the user id and placeholder 2 the session id. Swapping the arguments
	 * deletes a different row, or none.
	 */
	protected void bindPkValues(SQLiteStatement stmt, int in_userId,int in_sessionId) {
		stmt.bindLong(1, in_userId);
		stmt.bindLong(2, in_sessionId);
	}

    /** @inheritdoc */
    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbChatMsg entity) {
        // Clearing first keeps a null cache as NULL instead of the text bound for an earlier
        // entity.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserId());
        stmt.bindLong(2, entity.getSessionId());
        stmt.bindLong(3, entity.getMsgId());
        // true is stored as 1 and false as 0.
        stmt.bindLong(4, entity.getIsDelete() ? 1L: 0L);
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(5, cache);
        }
    }

    /** @inheritdoc */
    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbChatMsg entity) {
        stmt.clearBindings();
        int index = 1;
        // With no autoincrement column, this binds the same five values as bindInsertValues.
        stmt.bindLong(index++, entity.getUserId());
        stmt.bindLong(index++, entity.getSessionId());
        stmt.bindLong(index++, entity.getMsgId());
        stmt.bindLong(index++, entity.getIsDelete() ? 1L: 0L);
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(index, cache);
        }
    }

    /** @inheritdoc */
    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbChatMsg entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserId());
        stmt.bindLong(2, entity.getSessionId());
    }

    /** @inheritdoc */
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbChatMsg entity) {
        stmt.clearBindings();
        int index = 1;
        stmt.bindLong(index++, entity.getUserId());
        stmt.bindLong(index++, entity.getSessionId());
        stmt.bindLong(index++, entity.getMsgId());
        stmt.bindLong(index++, entity.getIsDelete() ? 1L: 0L);
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(index, cache);
        }
        index++;
        // Positions 6 and 7 take the pair saved by backupBeforeUpdate, bound after the five column
        // values. An entity whose key changed without that call carries stale or zero backups
        // here.
        stmt.bindLong(index++, entity.getBackupUserId());
        stmt.bindLong(index++, entity.getBackupSessionId());
    }

    /** @inheritdoc */
    @Override
    public DbChatMsg readEntity(Cursor cursor, int offset) {
        // Any nonzero stored flag reads back as true, and a SQL NULL cache becomes null.
        DbChatMsg entity = new DbChatMsg( //
            cursor.getInt(offset + 0), // userId
            cursor.getInt(offset + 1), // sessionId
            cursor.getInt(offset + 2), // msgId
            cursor.getShort(offset + 3) != 0, // isDelete
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // cache
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbChatMsg entity, int offset) {
        // Overwrites every column-backed field of the given entity but leaves its backup pair
        // unchanged.
        entity.setUserId(cursor.getInt(offset + 0));
        entity.setSessionId(cursor.getInt(offset + 1));
        entity.setMsgId(cursor.getInt(offset + 2));
        entity.setIsDelete(cursor.getShort(offset + 3) != 0);
        entity.setCache(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Allows the inherited update calls for this DAO.
        return true;
    }
    
}
