/*
 * Maps DbEmocBarTab objects to and from the DB_EMOC_BAR_TAB SQLite table on greenDAO's
 * AbstractDao, keyed by USER_ID, TYPE and TAB_NAME together. createTable and dropTable handle the
 * schema. The bind methods fill the inherited prepared insert, delete and update statements from
 * an entity, and readEntity turns cursor rows back into entities. selectByKey and deleteByKey take
 * the three key parts directly and reuse the shared statements. Parameter indexes and cursor
 * offsets follow the CREATE TABLE column order, and the update binding appends the entity's
 * backed-up key values after the six columns.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table DB_EMOC_BAR_TAB.
*/
public class DbEmocBarTabDao extends AbstractDao<DbEmocBarTab> {

    public static final String TABLENAME = "DB_EMOC_BAR_TAB";

    /**
     * Properties of entity DbEmocBarTab.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The three properties marked true in the fourth argument form the composite key, and
         * ordinals 0 to 5 match the offsets readEntity adds.
         */
        public final static Property UserId = new Property(0, Integer.class, "userId", true, false, "USER_ID");
        public final static Property Type = new Property(1, String.class, "type", true, false, "TYPE");
        public final static Property TabName = new Property(2, String.class, "tabName", true, false, "TAB_NAME");
        public final static Property TabTime = new Property(3, Long.class, "tabTime", false, false, "TAB_TIME");
        public final static Property TabCoverUrl = new Property(4, String.class, "tabCoverUrl", false, false, "TAB_COVER_URL");
        public final static Property TabCoverHighlightUrl = new Property(5, String.class, "tabCoverHighlightUrl", false, false, "TAB_COVER_HIGHLIGHT_URL");
    };


    public DbEmocBarTabDao(DaoConfig config) {
        super(config);
    }
    
    public DbEmocBarTabDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The composite PRIMARY KEY makes each USER_ID, TYPE and TAB_NAME combination unique. Both
        // cover-URL columns are NOT NULL, while USER_ID and TAB_TIME accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "'DB_EMOC_BAR_TAB' (" + //
                "'USER_ID' INTEGER," + // 0: userId
                "'TYPE' TEXT NOT NULL ," + // 1: type
                "'TAB_NAME' TEXT NOT NULL ," + // 2: tabName
                "'TAB_TIME' INTEGER," + // 3: tabTime
                "'TAB_COVER_URL' TEXT NOT NULL ," + // 4: tabCoverUrl
                "'TAB_COVER_HIGHLIGHT_URL' TEXT NOT NULL ," + // 5: tabCoverHighlightUrl
                "CONSTRAINT pk_commentcache PRIMARY KEY (USER_ID, TYPE, TAB_NAME));");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_EMOC_BAR_TAB'";
        db.execSQL(sql);
    }

    

/** 
	 * Selects the entity by its composite primary key.
	 */
public DbEmocBarTab selectByKey(Integer in_userId, String in_type, String in_tabName) {
		  String sql = statements.getSelectByKey();	
	    // Key parts go in as text selection arguments in USER_ID, TYPE, TAB_NAME order, e.g. 5,
	    // "a", "b" becomes {"5", "a", "b"}.
	    String[] keyArray = new String[] { "" + in_userId, "" + in_type, "" + in_tabName };
	    Cursor cursor = db.rawQuery(sql, keyArray);	    		    		
	    return loadUniqueAndCloseCursor(cursor);
	}	

/** 
	 * Deletes the entity with the given composite primary key, inside a transaction unless the database is already locked by this thread.
	 */
public void deleteByKey(Integer in_userId, String in_type, String in_tabName) {
		  SQLiteStatement stmt = statements.getDeleteStatement();
	    // Runs directly when this thread already holds the database lock. Otherwise the delete
	    // gets its own transaction, which commits only if execute returns normally.
	    if (db.isDbLockedByCurrentThread()) {
	      // The shared statement is bound and executed under its own monitor, so another thread
	      // cannot rebind it in between.
	      synchronized (stmt) {
	        bindPkValues(stmt, in_userId, in_type, in_tabName);	        
	        stmt.execute();
	      }
	    } else {
	      db.beginTransaction();            
	        try {
	            synchronized (stmt) {
	                bindPkValues(stmt, in_userId, in_type, in_tabName);	                
	                stmt.execute();
	            }
	            db.setTransactionSuccessful();
	        } finally {
	            db.endTransaction();
	        }
	    }
	}
	

	protected void bindPkValues(SQLiteStatement stmt, Integer in_userId, String in_type, String in_tabName) {
	       // in_userId is unboxed to long here, so a null userId throws NullPointerException
	       // before anything executes.
	       stmt.bindLong(1, in_userId);
	       stmt.bindString(2, in_type);
	       stmt.bindString(3, in_tabName);
	}
    
    /** @inheritdoc */
    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbEmocBarTab entity) {
        stmt.clearBindings();
 
        // A null key part is left unbound, and after clearBindings SQLite reads it as NULL.
        Integer userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(1, userId);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        String tabName = entity.getTabName();
        if (tabName != null) {
            stmt.bindString(3, tabName);
        }
 
        Long tabTime = entity.getTabTime();
        if (tabTime != null) {
            stmt.bindLong(4, tabTime);
        }
        // Bound without a null check, matching the NOT NULL columns; Android's bindString rejects
        // null with IllegalArgumentException.
        stmt.bindString(5, entity.getTabCoverUrl());
        stmt.bindString(6, entity.getTabCoverHighlightUrl());
    }

    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbEmocBarTab entity) {
        stmt.clearBindings();
        // Produces the same values and positions as bindInsertValues, since the table has no
        // autoincrement column. i advances on null so later fields keep their slots up to 6.
        int i = 0; 
        Integer userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(++i, userId);
        }else{
          ++i;  
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(++i, type);
        }else{
          ++i;  
        }
 
        String tabName = entity.getTabName();
        if (tabName != null) {
            stmt.bindString(++i, tabName);
        }else{
          ++i;  
        }
 
        Long tabTime = entity.getTabTime();
        if (tabTime != null) {
            stmt.bindLong(++i, tabTime);
        }else{
          ++i;  
        }
        stmt.bindString(++i, entity.getTabCoverUrl());
        stmt.bindString(++i, entity.getTabCoverHighlightUrl());
    }
    
    /** @inheritdoc */
    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbEmocBarTab entity) {
        stmt.clearBindings();
 
        // Binds the three current key fields, not the backed-up ones.
        Integer userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(1, userId);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }
 
        String tabName = entity.getTabName();
        if (tabName != null) {
            stmt.bindString(3, tabName);
        }
    }
    
    /** @inheritdoc */
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbEmocBarTab entity) {
        stmt.clearBindings();
        // Parameters 1 to 6 hold the current column values, and 7 to 9 hold the key copied by
        // backupBeforeUpdate.
        int i = 0; 
        Integer userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(++i, userId);
        } else {
          ++i;  
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(++i, type);
        } else {
          ++i;  
        }
 
        String tabName = entity.getTabName();
        if (tabName != null) {
            stmt.bindString(++i, tabName);
        } else {
          ++i;  
        }
 
        Long tabTime = entity.getTabTime();
        if (tabTime != null) {
            stmt.bindLong(++i, tabTime);
        } else {
          ++i;  
        }
        stmt.bindString(++i, entity.getTabCoverUrl());
        stmt.bindString(++i, entity.getTabCoverHighlightUrl());
        // Example: an entity read as 5, "a", "b", then backed up and given setTabName("c"), binds
        // 5, "a", "c" at 1 to 3 and 5, "a", "b" at 7 to 9. Without a backupBeforeUpdate call, 7 to
        // 9 stay unbound.
        Integer compositepk_userId = entity.getBackupUserId();
        if (compositepk_userId != null) {
            stmt.bindLong(++i, compositepk_userId);
        } else {
          ++i;  
        }
 
        String compositepk_type = entity.getBackupType();
        if (compositepk_type != null) {
            stmt.bindString(++i, compositepk_type);
        } else {
          ++i;  
        }
 
        String compositepk_tabName = entity.getBackupTabName();
        if (compositepk_tabName != null) {
            stmt.bindString(++i, compositepk_tabName);
        } else {
          ++i;  
        }
 
        
    }

    /** @inheritdoc */
    @Override    
    public DbEmocBarTab readEntity(Cursor cursor, int offset) {
        // The key columns and TAB_TIME are checked with isNull so that NULL becomes null, while
        // the cover URLs are read with getString directly. offset shifts all six reads, e.g.
        // offset 3 reads userId from column 3.
        DbEmocBarTab entity = new DbEmocBarTab( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // userId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // tabName
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // tabTime
            cursor.getString(offset + 4), // tabCoverUrl
            cursor.getString(offset + 5) // tabCoverHighlightUrl
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbEmocBarTab entity, int offset) {
        // Refills an existing entity in place and leaves its backup_ fields as they were.
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTabName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTabTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setTabCoverUrl(cursor.getString(offset + 4));
        entity.setTabCoverHighlightUrl(cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
