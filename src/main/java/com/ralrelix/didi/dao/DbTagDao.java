/*
 * Persists DbTag objects in the DB_TAG table via greenDAO's AbstractDao, which supplies the cached
 * SQL statements and invokes the hooks here. Values go out by binding statement parameters and
 * come back by reading cursor columns. Both sides use the same order, id at position 0 and cache
 * at position 1, as do the Properties ordinals. An update writes the current id and cache to the
 * row that DbTag's backup id points at. Int-keyed selectByKey and deleteByKey sit beside the
 * inherited operations.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class DbTagDao extends AbstractDao<DbTag> {

    public static final String TABLENAME = "DB_TAG";

    public DbTagDao(DaoConfig config) {
        super(config);
    }
    
    public DbTagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The id column is an integer primary key and may not be null, while cache text may be
        // null.
        db.execSQL("CREATE TABLE " + constraint + "'DB_TAG' (" + //
                "'ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'CACHE' TEXT);"); // 1: cache
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_TAG'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbTag entity) {
        // Clearing matters because the statement is reused: a null cache must not inherit the
        // previous tag's bound text, and left unbound it is stored as NULL.
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(2, cache);
        }
    }

    /** @inheritdoc */
    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbTag entity) {
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(2, cache);
        }
    }

    /** @inheritdoc */
    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbTag entity) {
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getId());
    }

    /** @inheritdoc */
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbTag entity) {
        // getBackupId gives the row's old id only if DbTag.backupBeforeUpdate ran before the id
        // changed. Until then it is 0.
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(2, cache);
        }
 
        // the id the row had before the update selects the row to update
        stmt.bindLong(3, entity.getBackupId());
    }
    
    /** @inheritdoc */
    @Override
    public DbTag readEntity(Cursor cursor, int offset) {
        // Builds a new tag from the columns at offset and offset+1. A NULL cache column gives a
        // null cache instead of a string.
        DbTag entity = new DbTag( //
            cursor.getInt(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // cache
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbTag entity, int offset) {
        // Refills an existing tag in place, using the same column positions as the constructing
        // variant.
        entity.setId(cursor.getInt(offset + 0));
        entity.setCache(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    public DbTag selectByKey(int in_id) {
  		String sql = statements.getSelectByKey();
   		String[] keyArray = new String[1];
   		// The int key becomes its decimal text, so 5 gives "5", and fills the one placeholder in
   		// the select-by-key query.
   		keyArray[0] = (new StringBuilder(String.valueOf(in_id))).toString();

   		android.database.Cursor cursor = db.rawQuery(sql, keyArray);
   		// Returns null when nothing matches, and the cursor is closed either way.
   		return loadUniqueAndCloseCursor(cursor);
   	}
    
    public void deleteByKey(int in_id) {
  		android.database.sqlite.SQLiteStatement stmt = statements.getDeleteStatement();		
  		// A thread that already holds the lock is in the middle of database work, so the delete
  		// runs inside it. Other callers get a transaction around just this delete.
  		if (db.isDbLockedByCurrentThread()) {
  			synchronized (stmt) { 
   				this.bindPkValues(stmt, in_id);
  				stmt.execute(); 
  			} 
  		} 
  		else { 
  			db.beginTransaction(); 
  			try { 
  				// Locking the shared statement keeps the bind and the execute paired, so a
  				// concurrent caller cannot swap in its own key between them.
  				synchronized (stmt) {
  					this.bindPkValues(stmt, in_id);
  					stmt.execute(); 
  				} 
  				db.setTransactionSuccessful(); 
  			} 
  			finally { 
  			 // Runs even when execute throws. Without the success mark, the transaction is rolled
  			 // back rather than committed.
  			 db.endTransaction(); 
  			} 
  		} 
   	}
    
    protected void bindPkValues(
    		android.database.sqlite.SQLiteStatement stmt, int in_id) {
    	// Binds the key to the single placeholder of the delete-by-key statement, widening it from
    	// int to long.
    	stmt.bindLong(1, in_id);
    } 
    /**
     * Properties of entity DbTag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals match the table's column order, and only Id carries the primary-key flag.
         */
        public final static Property Id = new Property(0, int.class, "id", true, false, "ID");
        public final static Property Cache = new Property(1, String.class, "cache", false, false, "CACHE");
    };
}
