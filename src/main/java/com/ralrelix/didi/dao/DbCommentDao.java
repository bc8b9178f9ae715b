/*
 * Maps DbComment entities to the DB_COMMENT table for greenDAO, keyed by comment id and feed id
 * together, with an optional cache text. AbstractDao calls the bind methods here to fill its
 * cached statements in column order and readEntity to rebuild entities from cursor rows. Updates
 * match the stored row through the entity's backup key, and selectByKey and deleteByKey take the
 * two key values directly.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table DB_COMMENT.
*/
public class DbCommentDao extends AbstractDao<DbComment> {

    public static final String TABLENAME = "DB_COMMENT";

    /**
     * Properties of entity DbComment.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 2 follow the createTable column order and the readEntity offsets; the
         * first boolean is true only for ID and FEED_ID, the key columns.
         */
        public final static Property Id = new Property(0, int.class, "id", true, false, "ID");
        public final static Property FeedId = new Property(1, int.class, "feedId", true, false, "FEED_ID");
        public final static Property Cache = new Property(2, String.class, "cache", false, false, "CACHE");
    };


    public DbCommentDao(DaoConfig config) {
        super(config);
    }
    
    public DbCommentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The key spans both ID and FEED_ID, so the same id may appear under different feed ids,
        // but a repeated pair fails a plain INSERT.
        db.execSQL("CREATE TABLE " + constraint + "'DB_COMMENT' (" + //
                "'ID' INTEGER NOT NULL ," + // 0: id
                "'FEED_ID' INTEGER NOT NULL ," + // 1: feedId
                "'CACHE' TEXT," + // 2: cache
                "CONSTRAINT pk_commentcache PRIMARY KEY (ID, FEED_ID));");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_COMMENT'";
        db.execSQL(sql);
    }

    /**
     * Key PRIMARY KEY (ID, FEED_ID)
     */
    public DbComment selectByKey(int in_id, int in_feedId) {
        String sql = statements.getSelectByKey();
        String[] keyArray = new String[2];
                 // The ids are passed to rawQuery as text, e.g. 7 as "7"; INTEGER affinity on the
                 // key columns turns them back into numbers so the comparison still matches.
                 keyArray[0] = String.valueOf(in_id);
                 keyArray[1] = String.valueOf(in_feedId);

        Cursor cursor = db.rawQuery(sql, keyArray);
        // Returns null when no row has this id and feed id; the cursor is closed either way.
        return loadUniqueAndCloseCursor(cursor);
    }

    /**
     * Key PRIMARY KEY (ID, FEED_ID)
     */
    public void deleteByKey(int in_id, int in_feedId) {
        // The delete statement is cached and shared, so binding and executing run under its
        // monitor to keep another thread's keys out of this call.
        SQLiteStatement stmt = statements.getDeleteStatement();
        // If this thread already holds the database lock, the delete runs within that transaction;
        // otherwise a new transaction wraps it and rolls back if execute throws.
        if (db.isDbLockedByCurrentThread()) {
            synchronized (stmt) {
                bindPkValues(stmt, in_id, in_feedId);
                stmt.execute();
            }
        } else {
            db.beginTransaction();
            try {
                synchronized (stmt) {
                    bindPkValues(stmt, in_id, in_feedId);
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * external ColumnName "ID"
     * external ColumnName "FEED_ID"
     */
    protected void bindPkValues(final SQLiteStatement stmt, int in_id, int in_feedId){
        // Id goes to slot 1 and feed id to slot 2, matching the key order.
        stmt.bindLong(1, (long)in_id);
        stmt.bindLong(2, (long)in_feedId);
    }

    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbComment entity) {
        // The statement is reused, so bindings are cleared first; a null cache then stays unbound
        // and is stored as NULL instead of the previous entity's cache text.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getFeedId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(3, cache);
        }
    }

    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbComment entity) {
        stmt.clearBindings();
        int idx = 0;
        stmt.bindLong(++idx, entity.getId());
        stmt.bindLong(++idx, entity.getFeedId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(++idx, cache);
        }
    }

    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbComment entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getFeedId());
    }

    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbComment entity) {
        stmt.clearBindings();
        int idx = 0;
        stmt.bindLong(++idx, entity.getId());
        stmt.bindLong(++idx, entity.getFeedId());
 
        // the cache slot is counted even when left unbound (NULL)
        idx++;
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(idx, cache);
        }
        // key values from before the update, used to find the row
        stmt.bindLong(++idx, entity.getBackupId());
        stmt.bindLong(++idx, entity.getBackupFeedId());
    }

    @Override
    public DbComment readEntity(Cursor cursor, int offset) {
        // Reads ID, FEED_ID and CACHE starting at offset, keeping a NULL cache as null.
        DbComment entity = new DbComment( //
            cursor.getInt(offset + 0), // id
            cursor.getInt(offset + 1), // feedId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // cache
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DbComment entity, int offset) {
        entity.setId(cursor.getInt(offset + 0));
        entity.setFeedId(cursor.getInt(offset + 1));
        entity.setCache(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
     
}
