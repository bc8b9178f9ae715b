/*
 * Maps DbNewVersion objects to the DB_NEW_VERSION SQLite table, keyed by an integer USER_ID with
 * nullable NAME and URL text columns. createTable and dropTable manage the schema. selectByKey and
 * deleteByKey run the base class's cached statements with the int user id. The bind methods write
 * entity fields into statement parameters in column order, and readEntity copies a cursor row
 * back. The three columns must keep the same order in Properties, the CREATE TABLE text, the bind
 * indexes and the cursor offsets.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class DbNewVersionDao extends AbstractDao<DbNewVersion> {

    public static final String TABLENAME = "DB_NEW_VERSION";

    /**
     * Properties of entity DbNewVersion.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * UserId is ordinal 0 and the primary key; Name and Url follow as ordinals 1 and 2,
         * matching the column order in createTable.
         */
        public final static Property UserId = new Property(0, int.class, "userId", true, false, "USER_ID");
        public final static Property Name = new Property(1, String.class, "name", false, false, "NAME");
        public final static Property Url = new Property(2, String.class, "url", false, false, "URL");
    };


    public DbNewVersionDao(DaoConfig config) {
        super(config);
    }
    
    public DbNewVersionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, IF NOT EXISTS is inserted so creating an existing table is not
        // an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DB_NEW_VERSION' (" + //
                "'USER_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: userId
                "'NAME' TEXT," + // 1: name
                "'URL' TEXT);"); // 2: url
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_NEW_VERSION'";
        db.execSQL(sql);
    }
    

    /**
     * Loads the entity with the given key.
     * The Cursor will be closed automatically.
     */
    public DbNewVersion selectByKey(int in_userId) {
        String sql = statements.getSelectByKey();
        // rawQuery needs String arguments, so the int user id is passed as text, e.g. 12 becomes
        // "12".
        String[] keyArray = {String.valueOf(in_userId)};
        Cursor cursor = db.rawQuery(sql, keyArray);
        return loadUniqueAndCloseCursor(cursor);
    }
    
    /**
     * Deletes the entity with the given key.
     */
    public void deleteByKey(int in_userId) {
        final SQLiteStatement stmt = statements.getDeleteStatement();
        // If this thread already holds the database lock, as inside a caller's transaction, the
        // delete runs within it; otherwise the delete gets its own transaction.
        if(db.isDbLockedByCurrentThread()) {
            // The cached delete statement is shared, so binding and executing under its monitor
            // stops another thread from replacing the bound key in between.
            synchronized (stmt) {
                bindPkValues(stmt, in_userId);
                stmt.execute();
            }
        } else {
            db.beginTransaction();
            try {
                synchronized (stmt) {
                    bindPkValues(stmt, in_userId);
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                // Always reached; if execute failed, the transaction is not marked successful and
                // is rolled back.
                db.endTransaction();
            }
        }
    }
    
    protected void bindPkValues(final SQLiteStatement stmt, int in_userId) {
        // The user id is the only parameter of the delete statement.
        stmt.bindLong(1, in_userId);
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    

    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbNewVersion entity) {
        // Clearing the reused statement first means a null name or url leaves its slot unbound,
        // which SQLite reads as NULL, rather than keeping a prior entity's value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
    }

    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbNewVersion entity) {
        // Each ++_i runs outside its null check, so NAME stays at 2 and URL at 3 even when a value
        // is null; e.g. null name and url "x" bind "x" at 3.
        stmt.clearBindings();
        int _i = 0;
        stmt.bindLong(++_i, entity.getUserId());
 
        String name = entity.getName();
        ++_i;
        if (name != null) {
            stmt.bindString(_i, name);
        }
 
        String url = entity.getUrl();
        ++_i;
        if (url != null) {
            stmt.bindString(_i, url);
        }
    }

	@Override
	protected void bindDeleteValues(SQLiteStatement stmt, DbNewVersion entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserId()); 
	}
	
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbNewVersion entity) {
        // Binds USER_ID, NAME and URL at 1 to 3 and the value from getBackupUserId at 4.
        stmt.clearBindings();
        int _i = 0;
        
        stmt.bindLong(++_i, entity.getUserId());
 
        String name = entity.getName();
        ++_i;
        if (name != null) {
            stmt.bindString(_i, name);
        }
 
        String url = entity.getUrl();
        // Advancing before the null check keeps URL at index 3 and the backup user id at 4 whether
        // or not name or url is null.
        ++_i;
        if (url != null) {
            stmt.bindString(_i, url);
        }
        stmt.bindLong(++_i, entity.getBackupUserId()); 
    }

    @Override
    public DbNewVersion readEntity(Cursor cursor, int offset) {
        // Reads three columns starting at offset; each text column is checked with isNull so SQL
        // NULL maps to a Java null.
        DbNewVersion entity = new DbNewVersion( //
            cursor.getInt(offset + 0), // userId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // url
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DbNewVersion entity, int offset) {
        // Refills an existing entity from the same column positions the constructor-based
        // readEntity reads.
        entity.setUserId(cursor.getInt(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    

}
