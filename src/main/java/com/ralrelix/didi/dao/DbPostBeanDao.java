/*
 * Maps rows of DB_POST_BEAN, each an id and a nullable cache string, to DbPostBean objects for
 * greenDAO. The id is a plain primary key that callers supply, so both insert binders write it.
 * The bind methods, the readEntity methods, selectByKey and deleteByKey all follow the column
 * order ID, CACHE. Updates find the row through the id saved by DbPostBean.backupBeforeUpdate.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DB_POST_BEAN".
*/
public class DbPostBeanDao extends AbstractDao<DbPostBean> {

    public static final String TABLENAME = "DB_POST_BEAN";

    /**
     * Properties of entity DbPostBean.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals match readEntity's cursor offsets, and each is one below its bind index.
         */
        public final static Property Id = new Property(0, int.class, "id", true, false, "ID");
        public final static Property Cache = new Property(1, String.class, "cache", false, false, "CACHE");
    };


    public DbPostBeanDao(DaoConfig config) {
        super(config);
    }
    
    public DbPostBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Without AUTOINCREMENT the caller's id is stored as given, and a plain insert of an id
        // that already exists fails on the primary key.
        db.execSQL("CREATE TABLE " + constraint + "'DB_POST_BEAN' (" + //
                "'ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'CACHE' TEXT);"); // 1: cache
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_POST_BEAN'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbPostBean entity) {
        // Clearing makes a null cache land as SQL NULL in parameter 2, instead of keeping the last
        // value bound there.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(2, cache);
        }
    }

    /** @inheritdoc */
    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbPostBean entity) {
        // Identical to bindInsertValues because no column is auto-increment, so the id is bound
        // here too.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(2, cache);
        }
    }

    /** @inheritdoc */
    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbPostBean entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
    }

    /** Binds the new column values, then the backed-up ID for the WHERE clause. */
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbPostBean entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(2, cache);
        }
        // Parameter 3 is the saved id, which lets an update change ID itself; a saved id of 4 with
        // a new id of 9 rewrites row 4 as row 9.
        stmt.bindLong(3, entity.getBackupId());
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public DbPostBean readEntity(Cursor cursor, int offset) {
        // A NULL CACHE maps to null rather than going through getString.
        DbPostBean entity = new DbPostBean( //
            cursor.getInt(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // cache
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DbPostBean entity, int offset) {
        entity.setId(cursor.getInt(offset + 0));
        entity.setCache(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }

    public DbPostBean selectByKey(int in_id) {
        String sql = statements.getSelectByKey();
        String[] keyArray = new String[1];
        // rawQuery accepts only strings, so id 4 is passed as "4"; null comes back when no row
        // matches.
        keyArray[0] = in_id+"";
        Cursor cursor = db.rawQuery(sql, keyArray);
        return loadUniqueAndCloseCursor(cursor);
    }

    public void deleteByKey(int in_id) {
    	// The statement is cached and shared, so it is locked to stop concurrent callers from
    	// overwriting each other's id binding.
    	SQLiteStatement stmt = statements.getDeleteStatement();
    	
        // Joins a transaction this thread already holds; otherwise it opens one, marks it
        // successful only after execute, and ends it in finally, so a failure rolls back.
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
        stmt.bindLong(1, in_id);
    }

}
