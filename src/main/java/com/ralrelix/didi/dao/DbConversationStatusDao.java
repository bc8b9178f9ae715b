/*
 * Maps DbConversationStatus objects to and from the DB_CONVERSATION_STATUS SQLite table on top of
 * greenDAO's AbstractDao. createTable and dropTable manage the schema. The bind methods copy an
 * entity's fields into the inherited prepared statements for insert, delete and update, and the
 * readEntity overloads turn cursor rows back into entities. selectByKey and deleteByKey work from
 * a bare int id and reuse the shared select and delete statements. Property ordinals, bind
 * parameter indexes and cursor offsets all follow the CREATE TABLE column order.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table DB_CONVERSATION_STATUS.
*/
public class DbConversationStatusDao extends AbstractDao<DbConversationStatus> {

    public static final String TABLENAME = "DB_CONVERSATION_STATUS";

    /**
     * Properties of entity DbConversationStatus.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, int.class, "id", true, true, "ID");
        public final static Property UserId = new Property(1, long.class, "userId", false, false, "USER_ID");
        public final static Property ConversionId = new Property(2, String.class, "conversionId", false, false, "CONVERSION_ID");
        public final static Property MaxBenReadId = new Property(3, Long.class, "maxBenReadId", false, false, "MAX_BEN_READ_ID");
        public final static Property MaxSendOkId = new Property(4, Long.class, "maxSendOkId", false, false, "MAX_SEND_OK_ID");
        public final static Property LastUpdateTime = new Property(5, Long.class, "lastUpdateTime", false, false, "LAST_UPDATE_TIME");
    };


    public DbConversationStatusDao(DaoConfig config) {
        super(config);
    }
    
    public DbConversationStatusDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the same prefix goes on the table and on both indexes, so running this
        // against an existing schema does not fail on any of the three statements.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DB_CONVERSATION_STATUS' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "'USER_ID' INTEGER NOT NULL ," + // 1: userId
                "'CONVERSION_ID' TEXT NOT NULL ," + // 2: conversionId
                "'MAX_BEN_READ_ID' INTEGER," + // 3: maxBenReadId
                "'MAX_SEND_OK_ID' INTEGER," + // 4: maxSendOkId
                "'LAST_UPDATE_TIME' INTEGER);"); // 5: lastUpdateTime
        // Indexes on USER_ID and CONVERSION_ID let lookups by either column avoid a full table
        // scan.
        db.execSQL("CREATE INDEX " + constraint + "IDX_DB_CONVERSATION_STATUS_USER_ID ON DB_CONVERSATION_STATUS" +
                " (USER_ID);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_DB_CONVERSATION_STATUS_CONVERSION_ID ON DB_CONVERSATION_STATUS" +
                " (CONVERSION_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite removes a table's indexes along with it, so no separate DROP INDEX is needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_CONVERSATION_STATUS'";
        db.execSQL(sql);
    }

    

/** 
	 * Selects the entity by its primary key.
	 */
public DbConversationStatus selectByKey(int in_id) {
		  String sql = statements.getSelectByKey();	
	    // The key is passed as a text selection argument, e.g. 42 becomes "42".
	    String[] keyArray = new String[] { "" + in_id };
	    Cursor cursor = db.rawQuery(sql, keyArray);	    		    		
	    return loadUniqueAndCloseCursor(cursor);
	}	

/** 
	 * Deletes the entity with the given primary key, inside a transaction unless the database is already locked by this thread.
	 */
public void deleteByKey(int in_id) {
		  SQLiteStatement stmt = statements.getDeleteStatement();
	    // If this thread already holds the database lock, for instance inside a caller's
	    // transaction, the delete runs directly within it. Otherwise it gets its own transaction.
	    if (db.isDbLockedByCurrentThread()) {
	      // The delete statement is a shared object, so binding and executing happen under its
	      // monitor. Without that, another thread could rebind the parameter between the two
	      // calls.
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
	            // If execute throws, this call is skipped and endTransaction rolls the delete
	            // back.
	            db.setTransactionSuccessful();
	        } finally {
	            db.endTransaction();
	        }
	    }
	}
	

	protected void bindPkValues(SQLiteStatement stmt, int in_id) {
	       // The id, widened to long, is the only parameter the delete statement receives.
	       stmt.bindLong(1, in_id);
	}
    
    /** @inheritdoc */
    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbConversationStatus entity) {
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getUserId());
        stmt.bindString(3, entity.getConversionId());
 
        // A null Long is left unbound. After clearBindings an unbound parameter is NULL in SQLite,
        // which matches the nullable column.
        Long maxBenReadId = entity.getMaxBenReadId();
        if (maxBenReadId != null) {
            stmt.bindLong(4, maxBenReadId);
        }
 
        Long maxSendOkId = entity.getMaxSendOkId();
        if (maxSendOkId != null) {
            stmt.bindLong(5, maxSendOkId);
        }
 
        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindLong(6, lastUpdateTime);
        }
    }

    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbConversationStatus entity) {
        stmt.clearBindings();
        // This variant leaves out the ID column, so parameters run from userId at 1 to
        // lastUpdateTime at 5.
        int i = 0; 
        stmt.bindLong(++i, entity.getUserId());
        stmt.bindString(++i, entity.getConversionId());
 
        Long maxBenReadId = entity.getMaxBenReadId();
        if (maxBenReadId != null) {
            stmt.bindLong(++i, maxBenReadId);
        }else{
          // Advancing i without binding keeps later values in their slots. With maxBenReadId null,
          // i moves from 2 to 3 and maxSendOkId binds at 4.
          ++i;  
        }
 
        Long maxSendOkId = entity.getMaxSendOkId();
        if (maxSendOkId != null) {
            stmt.bindLong(++i, maxSendOkId);
        }else{
          ++i;  
        }
 
        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindLong(++i, lastUpdateTime);
        }else{
          ++i;  
        }
    }
    
    /** @inheritdoc */
    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbConversationStatus entity) {
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getId());
    }
    
    /** @inheritdoc */
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbConversationStatus entity) {
        stmt.clearBindings();
        int i = 0; 
        // Parameters 1 to 6 carry the current values in column order.
        stmt.bindLong(++i, entity.getId());
        stmt.bindLong(++i, entity.getUserId());
        stmt.bindString(++i, entity.getConversionId());
 
        Long maxBenReadId = entity.getMaxBenReadId();
        if (maxBenReadId != null) {
            stmt.bindLong(++i, maxBenReadId);
        } else {
          ++i;  
        }
 
        Long maxSendOkId = entity.getMaxSendOkId();
        if (maxSendOkId != null) {
            stmt.bindLong(++i, maxSendOkId);
        } else {
          ++i;  
        }
 
        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindLong(++i, lastUpdateTime);
        } else {
          ++i;  
        }
        // Bound seventh, after the six column values. getBackupId returns 0 if backupBeforeUpdate
        // was never called. Example: an entity with id 5 is backed up and then given setId(9);
        // this binds 9 at parameter 1 and 5 at parameter 7.
        stmt.bindLong(++i, entity.getBackupId());
        
    }

    /** @inheritdoc */
    @Override    
    public DbConversationStatus readEntity(Cursor cursor, int offset) {
        // offset is the column where this entity's values begin, so with offset 2 the id is read
        // from column 2 and lastUpdateTime from column 7. The nullable columns are checked with
        // isNull first, so NULL comes back as null rather than a number.
        DbConversationStatus entity = new DbConversationStatus( //
            cursor.getInt(offset + 0), // id
            cursor.getLong(offset + 1), // userId
            cursor.getString(offset + 2), // conversionId
            
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // maxBenReadId
            
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // maxSendOkId
            
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // lastUpdateTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbConversationStatus entity, int offset) {
        // Fills an existing entity in place from the same column layout instead of allocating a
        // new one, and leaves backup_id untouched.
        entity.setId(cursor.getInt(offset + 0));
        entity.setUserId(cursor.getLong(offset + 1));
        entity.setConversionId(cursor.getString(offset + 2));
        entity.setMaxBenReadId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setMaxSendOkId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setLastUpdateTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
