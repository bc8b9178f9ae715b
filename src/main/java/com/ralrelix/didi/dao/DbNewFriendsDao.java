/*
 * Maps DbNewFriends objects to the DB_NEW_FRIENDS SQLite table, which has an integer ID primary
 * key and a nullable CACHE text column. The static methods create and drop the table. selectByKey
 * and deleteByKey use the base class's cached statements with an int key. The bind methods fill
 * statement parameters from the entity in column order, and readEntity rebuilds or refills an
 * entity from a cursor row. Column positions must match across Properties, createTable, the bind
 * indexes and the read offsets.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class DbNewFriendsDao extends AbstractDao<DbNewFriends> {

    public static final String TABLENAME = "DB_NEW_FRIENDS";

    /**
     * Properties of entity DbNewFriends.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the ID column and ordinal 1 the CACHE column, matching createTable and the
         * readEntity offsets.
         */
        public final static Property Id = new Property(0, int.class, "id", true, false, "ID");
        public final static Property Cache = new Property(1, String.class, "cache", false, false, "CACHE");
    };


    public DbNewFriendsDao(DaoConfig config) {
        super(config);
    }
    
    public DbNewFriendsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The optional IF NOT EXISTS prefix lets this run safely against a database that already
        // has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DB_NEW_FRIENDS' (" + //
                "'ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'CACHE' TEXT);"); // 1: cache
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_NEW_FRIENDS'";
        db.execSQL(sql);
    }
    

    /**
     * Loads the entity with the given key.
     * The Cursor will be closed automatically.
     */
    public DbNewFriends selectByKey(int in_id) {
        String sql = statements.getSelectByKey();
        // The int key is turned into a string argument for rawQuery, e.g. 7 becomes "7".
        String[] keyArray = {String.valueOf(in_id)};
        Cursor cursor = db.rawQuery(sql, keyArray);
        return loadUniqueAndCloseCursor(cursor);
    }
    
    /**
     * Deletes the entity with the given key.
     */
    public void deleteByKey(int in_id) {
        final SQLiteStatement stmt = statements.getDeleteStatement();
        // When the current thread already holds the lock, such as inside a caller's transaction,
        // the delete runs directly; otherwise it is wrapped in a transaction of its own.
        if(db.isDbLockedByCurrentThread()) {
            // The cached delete statement can be shared between threads, so its bind and execute
            // are kept together under its lock.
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
                // Always ends the transaction; if execute threw, setTransactionSuccessful was
                // skipped and the delete is rolled back.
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
    protected void bindInsertValues(SQLiteStatement stmt, DbNewFriends entity) {
        // Clearing the reused statement means a null cache leaves parameter 2 unbound, which
        // SQLite treats as NULL, instead of carrying over an earlier value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(2, cache);
        }
    }

    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbNewFriends entity) {
        stmt.clearBindings();
        int _i = 0;
        stmt.bindLong(++_i, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(++_i, cache);
        }
    }

	@Override
	protected void bindDeleteValues(SQLiteStatement stmt, DbNewFriends entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId()); 
	}
	
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbNewFriends entity) {
        // Binds ID at 1, CACHE at 2 and the backup id at 3. The backup id is whatever
        // backupBeforeUpdate last copied, so if setId changed the id after that call, slot 3 still
        // holds the earlier id.
        stmt.clearBindings();
        int _i = 0;
        
        stmt.bindLong(++_i, entity.getId());
 
        String cache = entity.getCache();
        // The index moves on even when cache is null, so the backup id always lands at index 3.
        ++_i;
        if (cache != null) {
            stmt.bindString(_i, cache);
        }
        stmt.bindLong(++_i, entity.getBackupId()); 
    }

    @Override
    public DbNewFriends readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward; a NULL CACHE column becomes null rather than going
        // through getString.
        DbNewFriends entity = new DbNewFriends( //
            cursor.getInt(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // cache
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DbNewFriends entity, int offset) {
        // Refills an existing entity from the same positions the constructor-based readEntity
        // reads.
        entity.setId(cursor.getInt(offset + 0));
        entity.setCache(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    

}
