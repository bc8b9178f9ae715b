/*
 * Maps DbMyUser objects to the DB_MY_USER SQLite table on top of the AbstractDao base class; the
 * table has an integer ID primary key and a nullable CACHE text column. The static createTable and
 * dropTable manage the schema. selectByKey and deleteByKey run the base class's cached statements
 * with an int key. The bind methods copy entity fields into statement parameters in column order,
 * and the two readEntity methods copy a cursor row back. Properties ordinals, the CREATE TABLE
 * column list, the bind indexes and the cursor offsets must all agree on column positions.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class DbMyUserDao extends AbstractDao<DbMyUser> {

    public static final String TABLENAME = "DB_MY_USER";

    /**
     * Properties of entity DbMyUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 and 1 match the column order in createTable and the offsets read in
         * readEntity; Id is the only property flagged as primary key.
         */
        public final static Property Id = new Property(0, int.class, "id", true, false, "ID");
        public final static Property Cache = new Property(1, String.class, "cache", false, false, "CACHE");
    };


    public DbMyUserDao(DaoConfig config) {
        super(config);
    }
    
    public DbMyUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // a database that already has the table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DB_MY_USER' (" + //
                "'ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'CACHE' TEXT);"); // 1: cache
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_MY_USER'";
        db.execSQL(sql);
    }
    

    /**
     * Loads the entity with the given key.
     * The Cursor will be closed automatically.
     */
    public DbMyUser selectByKey(int in_id) {
        String sql = statements.getSelectByKey();
        // rawQuery takes only String arguments, so the int key is passed as text, e.g. 42 becomes
        // "42".
        String[] keyArray = {String.valueOf(in_id)};
        Cursor cursor = db.rawQuery(sql, keyArray);
        return loadUniqueAndCloseCursor(cursor);
    }
    
    /**
     * Deletes the entity with the given key.
     */
    public void deleteByKey(int in_id) {
        final SQLiteStatement stmt = statements.getDeleteStatement();
        // If this thread already holds the database lock, for example inside a caller's
        // transaction, the delete runs as part of that work; otherwise it opens its own
        // transaction around the single delete.
        if(db.isDbLockedByCurrentThread()) {
            // The delete statement comes from a shared cache, so binding and executing happen
            // under its monitor; this keeps another thread from rebinding the key between the two
            // steps.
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
                // Runs even if execute throws, and setTransactionSuccessful is then never reached,
                // so the transaction rolls back.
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
    protected void bindInsertValues(SQLiteStatement stmt, DbMyUser entity) {
        // The statement is reused, so clearing comes first: a null cache then leaves index 2
        // unbound, which SQLite reads as NULL, rather than keeping the previous entity's value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(2, cache);
        }
    }

    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbMyUser entity) {
        stmt.clearBindings();
        int _i = 0;
        stmt.bindLong(++_i, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(++_i, cache);
        }
    }

	@Override
	protected void bindDeleteValues(SQLiteStatement stmt, DbMyUser entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId()); 
	}
	
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbMyUser entity) {
        // Binds ID and CACHE in column order, then the value from getBackupId in the last slot,
        // index 3.
        stmt.clearBindings();
        int _i = 0;
        
        stmt.bindLong(++_i, entity.getId());
 
        String cache = entity.getCache();
        // Advanced outside the null check so that a null cache still leaves the backup id at index
        // 3.
        ++_i;
        if (cache != null) {
            stmt.bindString(_i, cache);
        }
        stmt.bindLong(++_i, entity.getBackupId()); 
    }

    @Override
    public DbMyUser readEntity(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin; CACHE goes through isNull
        // so an SQL NULL becomes a Java null.
        DbMyUser entity = new DbMyUser( //
            cursor.getInt(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // cache
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DbMyUser entity, int offset) {
        // Fills an existing instance from the same column positions the constructor-based
        // readEntity uses.
        entity.setId(cursor.getInt(offset + 0));
        entity.setCache(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    

}
