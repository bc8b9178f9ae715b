/*
 * Maps DbGroupMemberList objects to DB_GROUP_MEMBER_LIST, whose primary key is the pair of ID and
 * GROUP_ID, with a nullable CACHE text column. The greenDAO AbstractDao base runs the cached
 * insert, update and delete statements and calls the bind methods here to fill their parameters in
 * column order. readEntity turns cursor rows back into objects. Key lookups and deletes take both
 * key parts in ID-then-GROUP_ID order. Updates bind the entity's backed-up key pair after its
 * columns, so the backups must hold the stored key when update runs.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DB_GROUP_MEMBER_LIST".
*/
public class DbGroupMemberListDao extends AbstractDao<DbGroupMemberList> {

    public static final String TABLENAME = "DB_GROUP_MEMBER_LIST";

    /** Properties of entity DbGroupMemberList.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, int.class, "id", true, false, "ID");
        /**
         * GroupId is the second key column; its ordinal of 1 moves Cache to ordinal 2, matching
         * the offsets in readEntity.
         */
        public final static Property GroupId = new Property(1, int.class, "groupId", true, false, "GROUP_ID");
        public final static Property Cache = new Property(2, String.class, "cache", false, false, "CACHE");
    };


    public DbGroupMemberListDao(DaoConfig config) {
        super(config);
    }
    
    public DbGroupMemberListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing true makes repeated table creation on an existing database a no-op instead of an
        // SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The composite key lets one id appear in many groups while each ID and GROUP_ID pair can
        // be stored at most once.
        db.execSQL("CREATE TABLE " + constraint + "'DB_GROUP_MEMBER_LIST' (" + //
                "'ID' INTEGER NOT NULL ," + // 0: id
                "'GROUP_ID' INTEGER NOT NULL ," + // 1: groupId
                "'CACHE' TEXT," + // 2: cache
                "CONSTRAINT pk_commentcache PRIMARY KEY (ID, GROUP_ID));"); // composite key
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_GROUP_MEMBER_LIST'";
        db.execSQL(sql);
    }

    /**
     * Binds the key pair at parameters 1 and 2 in ID-then-GROUP_ID order, the order deleteByKey
     * uses, without clearing earlier bindings.
     */
    protected void bindPkValues(SQLiteStatement stmt, int in_id, int in_groupId) {
    	int	index	= 1;
    	
    	stmt.bindLong(index++, in_id);
    	stmt.bindLong(index++, in_groupId);
    }

    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbGroupMemberList entity) {
        // Clearing is needed because a null cache leaves parameter 3 unbound, and it must read as
        // NULL rather than the prior entity's text.
        stmt.clearBindings();
    	
        int	index	= 1;
        
    	stmt.bindLong(index++, entity.getId());
    	stmt.bindLong(index++, entity.getGroupId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(index++, cache);
        }
    }

    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbGroupMemberList entity) {
        // Same bindings as bindInsertValues, because both key parts always come from the entity.
        stmt.clearBindings();
    	
        int	index	= 1;
        
    	stmt.bindLong(index++, entity.getId());
    	stmt.bindLong(index++, entity.getGroupId());

        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(index++, cache);
        }
    }
    
    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbGroupMemberList entity) {
        // Both current key values are bound, so the delete targets the pair the entity holds now.
        stmt.clearBindings();
    	
        int	index	= 1;
        
    	stmt.bindLong(index++, entity.getId());
    	stmt.bindLong(index++, entity.getGroupId());
    }
    
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbGroupMemberList entity) {
        stmt.clearBindings();
        
        int	index	= 1;
        
    	stmt.bindLong(index++, entity.getId());
    	stmt.bindLong(index++, entity.getGroupId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(index, cache);
        }
        // Advancing index unconditionally fixes the backup pair at parameters 4 and 5. For
        // example, id 4, group 9, cache "x" and backups 4 and 2 bind 4, 9, "x", 4, 2.
        index++;
        
        // The backed-up id and group id, bound after the column values, form the stored key the
        // update uses to locate the row.
        stmt.bindLong(index++, entity.getBackupId());
        stmt.bindLong(index++, entity.getBackupGroupId());
    }
    
    @Override
    public DbGroupMemberList readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward in ID, GROUP_ID, CACHE order, so this also works
        // when the entity's columns are not first in the row.
        DbGroupMemberList entity = new DbGroupMemberList( //
            cursor.getInt(offset + 0), // id
            cursor.getInt(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // cache
        );
        return entity;
    }


    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbGroupMemberList entity, int offset) {
    	// Fills an existing instance with the same mapping, turning a NULL CACHE into a null
    	// cache.
    	entity.setId(cursor.getInt(offset + 0));
        entity.setGroupId(cursor.getInt(offset + 1));
        entity.setCache(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }


    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    public DbGroupMemberList	selectByKey(int	in_id, int	in_groupId)
    {
    	final String		sql			= statements.getSelectByKey();
    	// Both key parts become string arguments in ID, GROUP_ID order; for example, (4, 9) gives
    	// {"4", "9"}.
    	final String []		keyArray	= { in_id + "", in_groupId + "" };
    	final Cursor		cursor		= db.rawQuery(sql	, keyArray);
    	
    	// Returns the member for that pair, or null when none is stored, and closes the cursor.
    	return loadUniqueAndCloseCursor(cursor);
    }
    
    public void	deleteByKey(int	in_id, int	in_groupId)
    {
    	SQLiteStatement	stmt	= statements.getDeleteStatement();
  
    	// A thread that already holds the database lock, for example inside its own transaction,
    	// runs the delete directly within that work.
    	if (db.isDbLockedByCurrentThread())
    	{
    		// The shared delete statement is locked so that both key bindings and the execute
    		// happen without another thread rebinding it.
    		synchronized (stmt) {
    			bindPkValues(stmt, in_id, in_groupId);
    			stmt.execute();
    		}
    	} 
    	else 
    	{
    		// Otherwise the delete runs in a private transaction, which is rolled back by
    		// endTransaction if execute throws before it is marked successful.
    		db.beginTransaction();
    		try {
    			synchronized (stmt) {
    				bindPkValues(stmt, in_id, in_groupId);
    				stmt.execute();
    			}
    			db.setTransactionSuccessful();
    		} finally {
    			db.endTransaction();
    		}
    	}
    }

}
