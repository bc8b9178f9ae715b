/*
 * Maps DB_CHAT_MSG_RANGE rows to DbChatMsgRange objects through greenDAO's AbstractDao, whose
 * cached statements the bind methods fill in the Properties column order. The table has an int ID
 * key that is not autoincrement, plus a nullable CACHE text column. selectByKey and deleteByKey
 * take the id directly, and readEntity maps the two columns back by ordinal.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DB_CHAT_MSG_RANGE".
*/
public class DbChatMsgRangeDao extends AbstractDao<DbChatMsgRange> {

    public static final String TABLENAME = "DB_CHAT_MSG_RANGE";

    /**
     * Properties of entity DbChatMsgRange.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the primary key but is not autoincrement, so every insert binds the caller's id.
         */
        public final static Property Id = new Property(0, int.class, "id", true, false, "ID");
        public final static Property Cache = new Property(1, String.class, "cache", false, false, "CACHE");
    };


    public DbChatMsgRangeDao(DaoConfig config) {
        super(config);
    }
    
    public DbChatMsgRangeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is declared INTEGER PRIMARY KEY, so a plain insert of an id that already exists
        // fails.
        db.execSQL("CREATE TABLE " + constraint + "'DB_CHAT_MSG_RANGE' (" + //
                "'ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'CACHE' TEXT);"); // 1: cache
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_CHAT_MSG_RANGE'";
        db.execSQL(sql);
    }

	public DbChatMsgRange selectByKey(int in_id) {
        String sql = statements.getSelectByKey();
		// The id is passed to the query as text, so 12 becomes "12". The closing call returns null
		// when no row has that id.
		String[] keyArray = {new StringBuilder().append(in_id).toString()};
		Cursor cursor = db.rawQuery(sql,keyArray);
		return loadUniqueAndCloseCursor(cursor);
    }

	public void deleteByKey(int in_id) {
		SQLiteStatement stmt = statements.getDeleteStatement();
		// Inside the current thread's lock, the delete runs as part of that work. Otherwise it
		// gets its own transaction, which rolls back if execute throws.
		if (db.isDbLockedByCurrentThread()) {
			// The shared cached statement is locked so that no other thread can rebind it between
			// bind and execute.
			synchronized (stmt) {
				bindPkValues(stmt, in_id);
				stmt.execute();
			}
		} else {
			db.beginTransaction();
			try {
				synchronized (stmt) {
					bindPkValues(stmt, in_id);
					stmt.execute();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	protected void bindPkValues(SQLiteStatement stmt, int in_id) {
		stmt.bindLong(1, in_id);
	}

    /** @inheritdoc */
    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbChatMsgRange entity) {
        // Cleared first so that a null cache leaves placeholder 2 NULL instead of an earlier
        // entity's text.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(2, cache);
        }
    }

    /** @inheritdoc */
    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbChatMsgRange entity) {
        stmt.clearBindings();
        int index = 1;
        // Although the method skips autoincrement columns, the id is still bound because it is not
        // one, giving the same values as bindInsertValues.
        stmt.bindLong(index++, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(index, cache);
        }
    }

    /** @inheritdoc */
    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbChatMsgRange entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
    }

    /** @inheritdoc */
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbChatMsgRange entity) {
        stmt.clearBindings();
        int index = 1;
        stmt.bindLong(index++, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(index, cache);
        }
        // Advanced even when cache is null, so the backup id always lands at placeholder 3 after
        // the id and cache.
        index++;
        stmt.bindLong(index++, entity.getBackupId());
    }

    /** @inheritdoc */
    @Override
    public DbChatMsgRange readEntity(Cursor cursor, int offset) {
        // Reads the id at offset and the cache at offset + 1, mapping SQL NULL to null.
        DbChatMsgRange entity = new DbChatMsgRange( //
            cursor.getInt(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // cache
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbChatMsgRange entity, int offset) {
        entity.setId(cursor.getInt(offset + 0));
        entity.setCache(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Permits the inherited update methods for this entity.
        return true;
    }
    
}
