/*
 * Maps rows of DB_NOTI_FEED to DbNotiFeed objects for greenDAO, with ID as an auto-increment
 * primary key plus four data columns. The bind methods write entity fields into prepared
 * statements in the column order ID, MSG_ID, MSG_TIME, UID, CACHE, and the readEntity methods read
 * them back from a cursor at an offset. selectByKey and deleteByKey look up or remove a row by a
 * bare id. Updates find the row through the id saved by DbNotiFeed.backupBeforeUpdate, so that
 * call must come before any change to the id.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DB_NOTI_FEED".
*/
public class DbNotiFeedDao extends AbstractDao<DbNotiFeed> {

    public static final String TABLENAME = "DB_NOTI_FEED";

    /**
     * Properties of entity DbNotiFeed.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 are the cursor offsets readEntity uses, and each is one less than its
         * bind index in bindInsertValues.
         */
        public final static Property Id = new Property(0, int.class, "id", true, true, "ID");
        public final static Property MsgId = new Property(1, int.class, "msgId", false, false, "MSG_ID");
        public final static Property MsgTime = new Property(2, long.class, "msgTime", false, false, "MSG_TIME");
        public final static Property Uid = new Property(3, int.class, "uid", false, false, "UID");
        public final static Property Cache = new Property(4, String.class, "cache", false, false, "CACHE");
    };


    public DbNotiFeedDao(DaoConfig config) {
        super(config);
    }
    
    public DbNotiFeedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT lets SQLite choose ID when an insert leaves it out, as
        // bindInsertWithoutAutoIncColsValues does; CACHE is the only column that accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "'DB_NOTI_FEED' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "'MSG_ID' INTEGER NOT NULL ," + // 1: msgId
                "'MSG_TIME' INTEGER NOT NULL ," + // 2: msgTime
                "'UID' INTEGER NOT NULL ," + // 3: uid
                "'CACHE' TEXT);"); // 4: cache
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_NOTI_FEED'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbNotiFeed entity) {
        // Clearing keeps a null cache from inheriting the previous entity's value in parameter 5,
        // which stays SQL NULL.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getMsgId());
        stmt.bindLong(3, entity.getMsgTime());
        stmt.bindLong(4, entity.getUid());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(5, cache);
        }
    }

    /** Binds all columns except the auto-increment ID. */
    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbNotiFeed entity) {
        // Every index is one lower than in bindInsertValues (msgId goes to 1 instead of 2),
        // because this statement has no ID placeholder.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getMsgId());
        stmt.bindLong(2, entity.getMsgTime());
        stmt.bindLong(3, entity.getUid());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(4, cache);
        }
    }

    /** @inheritdoc */
    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbNotiFeed entity) {
        stmt.clearBindings();
        // Only the id is bound; the other columns play no part in finding the row to delete.
        stmt.bindLong(1, entity.getId());
    }

    /** Binds the new column values, then the backed-up ID for the WHERE clause. */
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbNotiFeed entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getMsgId());
        stmt.bindLong(3, entity.getMsgTime());
        stmt.bindLong(4, entity.getUid());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(5, cache);
        }
        // Parameter 6 is the saved id, so after backupBeforeUpdate, changing id and updating
        // rewrites the row found under the old id with the new id.
        stmt.bindLong(6, entity.getBackupId());
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public DbNotiFeed readEntity(Cursor cursor, int offset) {
        // A NULL CACHE maps to null, and MSG_TIME is read with getLong to keep the full 64-bit
        // value.
        DbNotiFeed entity = new DbNotiFeed( //
            cursor.getInt(offset + 0), // id
            cursor.getInt(offset + 1), // msgId
            cursor.getLong(offset + 2), // msgTime
            cursor.getInt(offset + 3), // uid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // cache
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DbNotiFeed entity, int offset) {
        // Overwrites every field of the given entity, including the id.
        entity.setId(cursor.getInt(offset + 0));
        entity.setMsgId(cursor.getInt(offset + 1));
        entity.setMsgTime(cursor.getLong(offset + 2));
        entity.setUid(cursor.getInt(offset + 3));
        entity.setCache(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }

    public DbNotiFeed selectByKey(int in_id) {
        String sql = statements.getSelectByKey();
        // The id is passed as text because rawQuery takes only string arguments; id 15 becomes
        // "15".
        String[] keyArray = new String[1];
        keyArray[0] = in_id+"";
        Cursor cursor = db.rawQuery(sql, keyArray);
        // Returns null when no row has this id.
        return loadUniqueAndCloseCursor(cursor);
    }

    public void deleteByKey(int in_id) {
    	// Locked on the shared cached statement, so concurrent deletes cannot mix their bound ids.
    	SQLiteStatement stmt = statements.getDeleteStatement();
    	
        // Runs directly inside a transaction this thread already holds; otherwise it wraps the
        // delete in its own transaction, committed only if execute returns normally.
        if (db.isDbLockedByCurrentThread()) {
        	synchronized (stmt) {
        		bindPkValues(stmt,in_id);
        		stmt.execute();			
        	}
        } else {
            db.beginTransaction();
            try {
            	synchronized (stmt) {
            		bindPkValues(stmt,in_id);
            		stmt.execute();			
            	}
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }    	
    }

    protected void bindPkValues(SQLiteStatement stmt, int in_id) {
        // The single placeholder is rebound on every call, so no clearBindings is needed.
        stmt.bindLong(1, in_id);
    }

}
