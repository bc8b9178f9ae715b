/*
 * Maps DbChatSession objects to the DB_CHAT_SESSION SQLite table through greenDAO's AbstractDao,
 * with a four-column composite key (user id, server session id, client session id, type).
 * createTable and dropTable manage the schema, the bind methods fill prepared statements from an
 * entity, and readEntity turns a cursor row back into one. Column positions 0–7 follow the same
 * order in Properties, the CREATE statement, every bind method and readEntity, so a new column has
 * to go into the same slot in all of them. selectByKey and deleteByKey work on the four raw key
 * values without needing an entity.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class DbChatSessionDao extends AbstractDao<DbChatSession> {

    public static final String TABLENAME = "DB_CHAT_SESSION";

    /**
     * Ordinals match the cursor offsets used by readEntity; only the four key properties pass true
     * as the first flag, the same four that form the primary key in createTable.
     */
    public static class Properties {
        public final static Property UserId = new Property(0, int.class, "userId", true, false, "USER_ID");
        public final static Property ServerSessionId = new Property(1, int.class, "serverSessionId", true, false, "SERVER_SESSION_ID");
        public final static Property ClientSessionId = new Property(2, long.class, "clientSessionId", true, false, "CLIENT_SESSION_ID");
        public final static Property Type = new Property(3, int.class, "type", true, false, "TYPE");
        public final static Property Name = new Property(4, String.class, "name", false, false, "NAME");
        public final static Property IconUrl = new Property(5, String.class, "iconUrl", false, false, "ICON_URL");
        public final static Property AppSource = new Property(6, int.class, "appSource", false, false, "APP_SOURCE");
        public final static Property UserIdList = new Property(7, String.class, "userIdList", false, false, "USER_ID_LIST");
    };


    public DbChatSessionDao(DaoConfig config) {
        super(config);
    }
    
    public DbChatSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because the primary key spans four columns, two rows may share any three key values but
        // not all four; SQLite rejects a plain INSERT of a row whose four key values all match an
        // existing one.
        db.execSQL("CREATE TABLE " + constraint + "'DB_CHAT_SESSION' (" + //
                "'USER_ID' INTEGER NOT NULL ," + // 0: userId
                "'SERVER_SESSION_ID' INTEGER NOT NULL ," + // 1: serverSessionId
                "'CLIENT_SESSION_ID' INTEGER NOT NULL ," + // 2: clientSessionId
                "'TYPE' INTEGER NOT NULL ," + // 3: type
                "'NAME' TEXT," + // 4: name
                "'ICON_URL' TEXT," + // 5: iconUrl
                "'APP_SOURCE' INTEGER NOT NULL ," + // 6: appSource
                "'USER_ID_LIST' TEXT," + // 7: userIdList
                "CONSTRAINT pk_commentcache PRIMARY KEY (USER_ID, SERVER_SESSION_ID, CLIENT_SESSION_ID, TYPE));");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_CHAT_SESSION'";
        db.execSQL(sql);
    }

    public DbChatSession selectByKey(int in_userId, int in_serverSessionId, long in_clientSessionId, int in_type)
    {
    	
    	// The query's placeholders are filled by position, so the array must follow key order;
    	// rawQuery takes strings, e.g. user 7, server session 3, client session 1001, type 2
    	// becomes {"7", "3", "1001", "2"}.
    	String sql = statements.getSelectByKey();
    	String[] keyArray = new String[4];
    	keyArray[0] = "" + in_userId;
    	keyArray[1] = "" + in_serverSessionId;
    	keyArray[2] = "" + in_clientSessionId;
    	keyArray[3] = "" + in_type;
    	Cursor cursor = db.rawQuery(sql, keyArray);
    	// greenDAO's loadUniqueAndCloseCursor returns null when no row matches and closes the
    	// cursor in either case.
    	return loadUniqueAndCloseCursor(cursor);
    }
    public void deleteByKey(int in_userId, int in_serverSessionId, long in_clientSessionId, int in_type)
    {
        // The delete statement is shared by the DAO, so binding and executing stay inside one
        // synchronized block; otherwise another thread could rebind it between the two steps.
        SQLiteStatement stmt = statements.getDeleteStatement();
        if (db.isDbLockedByCurrentThread()) {
            synchronized (stmt) {
                bindPkValues(stmt, in_userId, in_serverSessionId, in_clientSessionId, in_type);
                stmt.execute();
            }
        } else {
            // Do TX to acquire a connection before locking the stmt to avoid deadlocks
            db.beginTransaction();
            try {
                synchronized (stmt) {
                	bindPkValues(stmt, in_userId, in_serverSessionId, in_clientSessionId, in_type);
                    stmt.execute();
                }
                // Reached only if execute does not throw; otherwise endTransaction in the finally
                // block ends the transaction without committing the delete.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
    /**
     * Binds the key into parameters 1–4 in key order; earlier bindings are not cleared, but all
     * four are overwritten on every call.
     */
    protected void bindPkValues(SQLiteStatement stmt, int in_userId, int in_serverSessionId, long in_clientSessionId, int in_type)
    {
        stmt.bindLong(1, in_userId);
        stmt.bindLong(2, in_serverSessionId);
        stmt.bindLong(3, in_clientSessionId);
        stmt.bindLong(4, in_type);
    }
    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbChatSession entity) {
        // Clearing first matters for the nullable text columns: a null name, icon URL or user-id
        // list is simply not bound, so that parameter must already be NULL rather than left over
        // from the previous entity.
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getUserId());
        stmt.bindLong(2, entity.getServerSessionId());
        stmt.bindLong(3, entity.getClientSessionId());
        stmt.bindLong(4, entity.getType());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String iconUrl = entity.getIconUrl();
        if (iconUrl != null) {
            stmt.bindString(6, iconUrl);
        }
        // appSource is a primitive and its column is NOT NULL, so it is always bound, as 0 when
        // never set.
        stmt.bindLong(7, entity.getAppSource());
 
        String userIdList = entity.getUserIdList();
        if (userIdList != null) {
            stmt.bindString(8, userIdList);
        }
    }



    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbChatSession entity) {
        stmt.clearBindings();
        // With no auto-increment column this binds the same eight values as bindInsertValues; i
        // advances even when a string is skipped, so later columns keep their slot, e.g. a null
        // name leaves parameter 5 NULL and iconUrl still goes to 6.
        int i = 0;
        ++i; stmt.bindLong(i, entity.getUserId());
        ++i; stmt.bindLong(i, entity.getServerSessionId());
        ++i; stmt.bindLong(i, entity.getClientSessionId());
        ++i; stmt.bindLong(i, entity.getType());
 
        ++i; 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(i, name);
        }
 
        ++i; 
        String iconUrl = entity.getIconUrl();
        if (iconUrl != null) {
            stmt.bindString(i, iconUrl);
        }
        ++i; stmt.bindLong(i, entity.getAppSource());
 
        ++i; 
        String userIdList = entity.getUserIdList();
        if (userIdList != null) {
            stmt.bindString(i, userIdList);
        }
    }
    
    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbChatSession entity) {
        stmt.clearBindings();
        
        stmt.bindLong(1, entity.getUserId());
        stmt.bindLong(2, entity.getServerSessionId());
        stmt.bindLong(3, entity.getClientSessionId());
        stmt.bindLong(4, entity.getType());
    }
   /**
    * Returning true lets greenDAO run updates for this entity through bindUpdateValues.
    */
   @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbChatSession entity) {
        stmt.clearBindings();
        
        // Parameters 1–8 take the current column values in the same layout as insert.
        int i = 0;
        
        ++i; 
        stmt.bindLong(i, entity.getUserId());
        ++i; 
        stmt.bindLong(i, entity.getServerSessionId());
        ++i; 
        stmt.bindLong(i, entity.getClientSessionId());
        ++i; 
        stmt.bindLong(i, entity.getType());
 
        ++i; 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(i, name);
        }
 
        ++i; 
        String iconUrl = entity.getIconUrl();
        if (iconUrl != null) {
            stmt.bindString(i, iconUrl);
        }
        ++i; 
        stmt.bindLong(i, entity.getAppSource());
 
        ++i; 
        String userIdList = entity.getUserIdList();
        if (userIdList != null) {
            stmt.bindString(i, userIdList);
        }
        
        // Parameters 9–12 take the key snapshot from backupBeforeUpdate rather than the current
        // key, so the old key is still supplied after the entity's key fields change; if that
        // method was never called these are all 0.
        ++i; 
        stmt.bindLong(i, entity.getBackupUserId());
        ++i; 
        stmt.bindLong(i, entity.getBackupServerSessionId());
        ++i; 
        stmt.bindLong(i, entity.getBackupClientSessionId());
        ++i; 
        stmt.bindLong(i, entity.getBackupType());
    }
    
    @Override
    public DbChatSession readEntity(Cursor cursor, int offset) {
    	// Reads column offset+i for property ordinal i, so with offset 0 name comes from column 4
    	// and userIdList from column 7; offset lets the entity start partway through a wider row.
    	// Text columns are checked with isNull so SQL NULL comes back as null.
    	DbChatSession entity = new DbChatSession( //
            cursor.getInt(offset + 0), // userId
            cursor.getInt(offset + 1), // serverSessionId
            cursor.getLong(offset + 2), // clientSessionId
            cursor.getInt(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // iconUrl
            cursor.getInt(offset + 6), // appSource
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // userIdList
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DbChatSession entity, int offset) {
        // Refills an existing object in place; its backup fields are left as they were.
        entity.setUserId(cursor.getInt(offset + 0));
        entity.setServerSessionId(cursor.getInt(offset + 1));
        entity.setClientSessionId(cursor.getLong(offset + 2));
        entity.setType(cursor.getInt(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIconUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAppSource(cursor.getInt(offset + 6));
        entity.setUserIdList(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
 
}
