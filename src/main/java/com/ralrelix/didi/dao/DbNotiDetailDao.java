/*
 * Maps rows of the DB_NOTI_DETAIL table to DbNotiDetail objects for greenDAO and back; each row is
 * keyed by the pair of user id and notification id. createTable and dropTable manage the schema.
 * The bind methods fill prepared statements in the column order USER_ID, NOTI_ID, CACHE, and both
 * readEntity methods read that same order back from a cursor starting at an offset. selectByKey
 * and deleteByKey work from the two key values directly, so no entity object is needed.
 * deleteByKey binds through bindPkValues in the same key order that bindDeleteValues uses.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DB_NOTI_DETAIL".
*/
public class DbNotiDetailDao extends AbstractDao<DbNotiDetail> {

    public static final String TABLENAME = "DB_NOTI_DETAIL";

    /**
     * Properties of entity DbNotiDetail.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 2 match the cursor offsets used in readEntity and are one less than the
         * statement bind indices; the column names match those in createTable.
         */
        public final static Property UserId = new Property(0, int.class, "userId", true, false, "USER_ID");
        public final static Property NotiId = new Property(1, int.class, "notiId", true, false, "NOTI_ID");
        public final static Property Cache = new Property(2, String.class, "cache", false, false, "CACHE");
    };


    public DbNotiDetailDao(DaoConfig config) {
        super(config);
    }
    
    public DbNotiDetailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists instead
        // of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The composite primary key makes each (USER_ID, NOTI_ID) pair unique, so a plain insert
        // of a pair that is already stored fails with a constraint error; CACHE is the only column
        // that accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "'DB_NOTI_DETAIL' (" + //
                "'USER_ID' INTEGER NOT NULL ," + // 0: userId
                "'NOTI_ID' INTEGER NOT NULL ," + // 1: notiId
                "'CACHE' TEXT," + // 2: cache
                "CONSTRAINT pk_commentcache PRIMARY KEY (USER_ID, NOTI_ID));");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_NOTI_DETAIL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbNotiDetail entity) {
        // Clearing matters because the statement is reused: a null cache skips bindString, so the
        // cleared parameter 3 is written as SQL NULL rather than keeping the previous entity's
        // cache.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserId());
        stmt.bindLong(2, entity.getNotiId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(3, cache);
        }
    }

    /** @inheritdoc */
    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbNotiDetail entity) {
        // Same binding as bindInsertValues, because this table has no auto-increment column to
        // leave out.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserId());
        stmt.bindLong(2, entity.getNotiId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(3, cache);
        }
    }

    /** @inheritdoc */
    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbNotiDetail entity) {
        // The order userId then notiId must match the key columns in the delete statement's WHERE
        // clause.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserId());
        stmt.bindLong(2, entity.getNotiId());
    }

    /** Binds the new column values, then the backed-up key values for the WHERE clause. */
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbNotiDetail entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserId());
        stmt.bindLong(2, entity.getNotiId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(3, cache);
        }
        // Parameters 4 and 5 hold the key values saved before the change, so a row whose userId or
        // notiId was edited is still found under its old key.
        stmt.bindLong(4, entity.getBackupUserId());
        stmt.bindLong(5, entity.getBackupNotiId());
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public DbNotiDetail readEntity(Cursor cursor, int offset) {
        // Reads by offset so the entity can be built even when these columns do not start at index
        // 0; a NULL CACHE becomes null instead of going through getString.
        DbNotiDetail entity = new DbNotiDetail( //
            cursor.getInt(offset + 0), // userId
            cursor.getInt(offset + 1), // notiId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // cache
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DbNotiDetail entity, int offset) {
        // Refills an existing entity in place, using the same offset rules as the constructing
        // readEntity.
        entity.setUserId(cursor.getInt(offset + 0));
        entity.setNotiId(cursor.getInt(offset + 1));
        entity.setCache(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    public DbNotiDetail selectByKey(int in_userId, int in_notiId) {
        String sql = statements.getSelectByKey();
        // rawQuery takes only string arguments, so the keys are converted in primary-key order;
        // userId 42 and notiId 7 give {"42", "7"}.
        String[] keyArray = new String[2];
        keyArray[0] = in_userId+"";
        keyArray[1] = in_notiId+"";
        Cursor cursor = db.rawQuery(sql, keyArray);
        // Returns null when no row matches; the cursor is closed in either case.
        return loadUniqueAndCloseCursor(cursor);
    }

    public void deleteByKey(int in_userId, int in_notiId) {
    	// The delete statement is cached and shared, hence the lock on it while binding and
    	// executing, so two threads cannot interleave their bindings.
    	SQLiteStatement stmt = statements.getDeleteStatement();
    	
        // If this thread already holds the database lock, as inside an outer transaction, the
        // delete joins that work; otherwise it runs in its own transaction.
        if (db.isDbLockedByCurrentThread()) {
        	synchronized (stmt) {
        		bindPkValues(stmt,in_userId,in_notiId);
        		stmt.execute();			
        	}
        } else {
            db.beginTransaction();
            try {
            	synchronized (stmt) {
            		bindPkValues(stmt,in_userId,in_notiId);
            		stmt.execute();			
            	}
                // Marked successful only after execute returns; if execute throws, endTransaction
                // in the finally block rolls the delete back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }    	
    }

    /**
     * No clearBindings is needed here because both placeholders of the delete statement are
     * overwritten on every call.
     */
    protected void bindPkValues(SQLiteStatement stmt, int in_userId, int in_notiId) {
        stmt.bindLong(1, in_userId);
        stmt.bindLong(2, in_notiId);
    }

}
