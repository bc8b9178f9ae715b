/*
 * Maps DbFriendList objects to the two-column DB_FRIEND_LIST table, which holds an integer ID key
 * and nullable CACHE text, on top of the greenDAO AbstractDao base. The base class runs inserts,
 * updates and deletes and calls the bind methods here to fill statement parameters in column
 * order. It calls readEntity to turn cursor rows back into objects. selectByKey and deleteByKey
 * add plain integer-key lookups that reuse the base class's cached select and delete statements.
 * Updates bind the entity's backup id as well as its current id, so that backup must hold the
 * stored key when an update runs.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DB_FRIEND_LIST".
*/
public class DbFriendListDao extends AbstractDao<DbFriendList> {

    public static final String TABLENAME = "DB_FRIEND_LIST";

    /** Properties of entity DbFriendList.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 and 1 follow the column order used by createTable and by the cursor offsets
         * in readEntity.
         */
        public final static Property Id = new Property(0, int.class, "id", true, false, "ID");
        public final static Property Cache = new Property(1, String.class, "cache", false, false, "CACHE");
    };


    public DbFriendListDao(DaoConfig config) {
        super(config);
    }
    
    public DbFriendListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the call can be repeated on a database that already has the table
        // without raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DB_FRIEND_LIST' (" + //
                "'ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'CACHE' TEXT);"); // 1: cache
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_FRIEND_LIST'";
        db.execSQL(sql);
    }

    /**
     * Fills only parameter 1 with the key for deleteByKey, and does not clear earlier bindings
     * first.
     */
    protected void bindPkValues(SQLiteStatement stmt, int in_id) {
    	int	index	= 1;
    	
    	stmt.bindLong(index++, in_id);
    }
    
    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbFriendList entity) {
        // The statement is reused across entities, and a null cache binds nothing at parameter 2,
        // so clearing first makes that slot NULL instead of the previous entity's text.
        stmt.clearBindings();
    	
        int	index	= 1;
        
    	stmt.bindLong(index++, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(index++, cache);
        }
    }
    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbFriendList entity) {
        // Binds the same values as bindInsertValues, because the ID column is always supplied by
        // the entity rather than generated.
        stmt.clearBindings();
    	
        int	index	= 1;
        
    	stmt.bindLong(index++, entity.getId());

        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(index++, cache);
        }
    }
    
    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbFriendList entity) {
        // Deleting by entity binds the id the entity holds now, not its backup id.
        stmt.clearBindings();
 
        int	index	= 1;
        
        stmt.bindLong(index++, entity.getId());
    }
    
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbFriendList entity) {
        stmt.clearBindings();

        int	index	= 1;
        
    	stmt.bindLong(index++, entity.getId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(index, cache);
        }
        // index moves past the cache slot even when nothing was bound, so the backup id always
        // lands at parameter 3. For example, id 7, a null cache and backup 5 bind 7, NULL, 5.
        index++;
        
        // The backup id is bound last, after the column values, as the key the update uses to
        // locate the stored row.
        stmt.bindLong(index++, entity.getBackupId());
    }
    
    @Override
    public DbFriendList readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, so the same mapping serves plain
        // queries at offset 0 and rows where these columns follow others.
        DbFriendList entity = new DbFriendList( //
            cursor.getInt(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // cache
        );
        return entity;
    }


    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbFriendList entity, int offset) {
    	// Refills an existing instance with the same column mapping that the constructor path
    	// above uses.
    	entity.setId(cursor.getInt(offset + 0));
        entity.setCache(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    public DbFriendList	selectByKey(int	in_id)
    {
    	// The cached select-by-key statement takes its key as a string argument, so the int is
    	// turned into text; for example, 42 becomes "42".
    	final String		sql			= statements.getSelectByKey();
    	final String []		keyArray	= { in_id + "" };
    	final Cursor		cursor		= db.rawQuery(sql	, keyArray);
    	
    	// Yields the single matching entity, or null when no row has that ID, and the cursor is
    	// closed in both cases.
    	return loadUniqueAndCloseCursor(cursor);
    }
    
    public void	deleteByKey(int	in_id)
    {
    	SQLiteStatement	stmt	= statements.getDeleteStatement();
  
    	// If this thread already holds the database lock, for example inside a caller's
    	// transaction, the delete runs directly as part of that work.
    	if (db.isDbLockedByCurrentThread())
    	{
    		// The delete statement object is shared by the DAO, so binding and executing under its
    		// lock stops another thread from rebinding it between the two steps.
    		synchronized (stmt) {
    			bindPkValues(stmt, in_id);
    			stmt.execute();
    		}
    	} 
    	else 
    	{
    		// Otherwise the delete gets its own transaction. If execute throws,
    		// setTransactionSuccessful is skipped and endTransaction rolls the work back.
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
    
}
