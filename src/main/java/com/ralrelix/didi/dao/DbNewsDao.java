/*
 * Maps DbNews objects to the DB_NEWS SQLite table, which has an integer ID primary key and a
 * nullable CACHE text column. The static methods create and drop the table. selectByKey and
 * deleteByKey use the base class's cached statements with an int key. The bind methods copy entity
 * fields into statement parameters in column order, and readEntity copies a cursor row back.
 * Properties, createTable, the bind indexes and the cursor offsets must keep the same column
 * positions.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class DbNewsDao extends AbstractDao<DbNews> {

    public static final String TABLENAME = "DB_NEWS";

    /**
     * Properties of entity DbNews.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 and 1 correspond to the ID and CACHE columns and to the offsets used in
         * readEntity.
         */
        public final static Property Id = new Property(0, int.class, "id", true, false, "ID");
        public final static Property Cache = new Property(1, String.class, "cache", false, false, "CACHE");
    };


    public DbNewsDao(DaoConfig config) {
        super(config);
    }
    
    public DbNewsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement includes IF NOT EXISTS, so an existing table is left
        // as is instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DB_NEWS' (" + //
                "'ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'CACHE' TEXT);"); // 1: cache
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_NEWS'";
        db.execSQL(sql);
    }
    

    /**
     * Loads the entity with the given key.
     * The Cursor will be closed automatically.
     */
    public DbNews selectByKey(int in_id) {
        String sql = statements.getSelectByKey();
        // The int key is converted to a string for rawQuery, e.g. 9 becomes "9".
        String[] keyArray = {String.valueOf(in_id)};
        Cursor cursor = db.rawQuery(sql, keyArray);
        return loadUniqueAndCloseCursor(cursor);
    }
    
    /**
     * Deletes the entity with the given key.
     */
    public void deleteByKey(int in_id) {
        final SQLiteStatement stmt = statements.getDeleteStatement();
        // Inside a transaction already held by this thread the delete simply runs; otherwise it is
        // wrapped in its own transaction.
        if(db.isDbLockedByCurrentThread()) {
            // The delete statement is cached and can be reached from several threads, so the bind
            // and the execute happen under one lock.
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
                // Ends the transaction in every case; when execute throws, the missing success
                // mark makes it roll back.
                db.endTransaction();
            }
        }
    }
    
    protected void bindPkValues(final SQLiteStatement stmt, int in_id) {
        stmt.bindLong(1, in_id);
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    

    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbNews entity) {
        // Clearing the reused statement means a null cache leaves index 2 unbound, read by SQLite
        // as NULL, instead of holding an earlier value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(2, cache);
        }
    }

    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbNews entity) {
        stmt.clearBindings();
        int _i = 0;
        stmt.bindLong(++_i, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(++_i, cache);
        }
    }

	@Override
	protected void bindDeleteValues(SQLiteStatement stmt, DbNews entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId()); 
	}
	
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbNews entity) {
        stmt.clearBindings();
        int _i = 0;
        
        stmt.bindLong(++_i, entity.getId());
 
        String cache = entity.getCache();
        // Moving the index before the null check keeps the backup id at 3 even when cache is null.
        ++_i;
        if (cache != null) {
            stmt.bindString(_i, cache);
        }
        stmt.bindLong(++_i, entity.getBackupId()); 
    }

    @Override
    public DbNews readEntity(Cursor cursor, int offset) {
        // Reads from offset onward; a NULL CACHE column yields null instead of a getString call.
        DbNews entity = new DbNews( //
            cursor.getInt(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // cache
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DbNews entity, int offset) {
        // Overwrites an existing entity's fields from the same positions the constructor-based
        // readEntity reads.
        entity.setId(cursor.getInt(offset + 0));
        entity.setCache(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    

}
