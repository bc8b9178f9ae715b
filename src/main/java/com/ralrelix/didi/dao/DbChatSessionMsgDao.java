/*
 * Maps chat message rows to the DB_CHAT_SESSION_MSG table for greenDAO, whose key is six columns
 * taken together: user, server session, client session, chat type, server message id and client
 * message id. AbstractDao prepares cached statements, calls the bind methods here to fill their
 * parameters in column order, and calls readEntity to turn cursor rows back into entities. An
 * update finds the stored row through the backup key values kept on the entity, so those must hold
 * the old key when the update runs. selectByKey and deleteByKey take the six key parts directly
 * instead of an entity.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table DB_CHAT_SESSION_MSG.
*/
public class DbChatSessionMsgDao extends AbstractDao<DbChatSessionMsg> {

    public static final String TABLENAME = "DB_CHAT_SESSION_MSG";

    /**
     * Properties of entity DbChatSessionMsg.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 9 follow the column order of createTable and the cursor offsets in
         * readEntity, so reordering one means reordering all three; the first boolean is true
         * exactly for the six primary key columns.
         */
        public final static Property UserId = new Property(0, int.class, "userId", true, false, "USER_ID");
        public final static Property ServerSessionId = new Property(1, int.class, "serverSessionId", true, false, "SERVER_SESSION_ID");
        public final static Property ClientSessionId = new Property(2, long.class, "clientSessionId", true, false, "CLIENT_SESSION_ID");
        public final static Property ChatType = new Property(3, int.class, "chatType", true, false, "CHAT_TYPE");
        public final static Property ServerMsgId = new Property(4, int.class, "serverMsgId", true, false, "SERVER_MSG_ID");
        public final static Property ClientMsgId = new Property(5, String.class, "clientMsgId", true, false, "CLIENT_MSG_ID");
        public final static Property ClientTime = new Property(6, long.class, "clientTime", false, false, "CLIENT_TIME");
        public final static Property SendState = new Property(7, int.class, "sendState", false, false, "SEND_STATE");
        public final static Property MsgType = new Property(8, int.class, "msgType", false, false, "MSG_TYPE");
        public final static Property Cache = new Property(9, String.class, "cache", false, false, "CACHE");
    };


    public DbChatSessionMsgDao(DaoConfig config) {
        super(config);
    }
    
    public DbChatSessionMsgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column but CACHE is NOT NULL, and the composite primary key makes a plain INSERT
        // of a second row with the same six key values fail with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "'DB_CHAT_SESSION_MSG' (" + //
                "'USER_ID' INTEGER NOT NULL ," + // 0: userId
                "'SERVER_SESSION_ID' INTEGER NOT NULL ," + // 1: serverSessionId
                "'CLIENT_SESSION_ID' INTEGER NOT NULL ," + // 2: clientSessionId
                "'CHAT_TYPE' INTEGER NOT NULL ," + // 3: chatType
                "'SERVER_MSG_ID' INTEGER NOT NULL ," + // 4: serverMsgId
                "'CLIENT_MSG_ID' TEXT NOT NULL ," + // 5: clientMsgId
                "'CLIENT_TIME' INTEGER NOT NULL ," + // 6: clientTime
                "'SEND_STATE' INTEGER NOT NULL ," + // 7: sendState
                "'MSG_TYPE' INTEGER NOT NULL ," + // 8: msgType
                "'CACHE' TEXT," + // 9: cache
                "CONSTRAINT pk_commentcache PRIMARY KEY (USER_ID, SERVER_SESSION_ID, CLIENT_SESSION_ID, CHAT_TYPE, SERVER_MSG_ID, CLIENT_MSG_ID));");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_CHAT_SESSION_MSG'";
        db.execSQL(sql);
    }

    /**
     * Key PRIMARY KEY (USER_ID, SERVER_SESSION_ID, CLIENT_SESSION_ID, CHAT_TYPE, SERVER_MSG_ID, CLIENT_MSG_ID)
     */
    public DbChatSessionMsg selectByKey(int in_userId, int in_serverSessionId, long in_clientSessionId, int in_chatType, int in_serverMsgId, String in_clientMsgId) {
        String sql = statements.getSelectByKey();
        String[] keyArray = new String[6];
                 // rawQuery accepts only strings, so each number is passed as text; e.g. userId 42
                 // becomes "42", and the INTEGER affinity of USER_ID turns it back into 42 for the
                 // comparison, so the row still matches.
                 keyArray[0] = String.valueOf(in_userId);
                 keyArray[1] = String.valueOf(in_serverSessionId);
                 keyArray[2] = String.valueOf(in_clientSessionId);
                 keyArray[3] = String.valueOf(in_chatType);
                 keyArray[4] = String.valueOf(in_serverMsgId);
                 // String.valueOf turns a null clientMsgId into the text "null", which matches
                 // only a row whose CLIENT_MSG_ID holds that word.
                 keyArray[5] = String.valueOf(in_clientMsgId);

        Cursor cursor = db.rawQuery(sql, keyArray);
        // Builds the entity from the matching row and closes the cursor; when no row matches, the
        // result is null.
        return loadUniqueAndCloseCursor(cursor);
    }

    /**
     * Key PRIMARY KEY (USER_ID, SERVER_SESSION_ID, CLIENT_SESSION_ID, CHAT_TYPE, SERVER_MSG_ID, CLIENT_MSG_ID)
     */
    public void deleteByKey(int in_userId, int in_serverSessionId, long in_clientSessionId, int in_chatType, int in_serverMsgId, String in_clientMsgId) {
        // The delete statement is cached and shared by every caller of this DAO, so binding and
        // executing happen under its monitor; another thread binding in between would make this
        // call delete a row other than the one asked for.
        SQLiteStatement stmt = statements.getDeleteStatement();
        // If this thread already holds the database lock, as inside a transaction it began, the
        // delete joins that work and commits or rolls back with it.
        if (db.isDbLockedByCurrentThread()) {
            synchronized (stmt) {
                bindPkValues(stmt, in_userId, in_serverSessionId, in_clientSessionId, in_chatType, in_serverMsgId, in_clientMsgId);
                stmt.execute();
            }
        } else {
            // Otherwise the delete gets a transaction of its own: setTransactionSuccessful is
            // reached only if execute did not throw, and endTransaction in finally commits or
            // rolls back either way.
            db.beginTransaction();
            try {
                synchronized (stmt) {
                    bindPkValues(stmt, in_userId, in_serverSessionId, in_clientSessionId, in_chatType, in_serverMsgId, in_clientMsgId);
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * external ColumnName "USER_ID"
     * external ColumnName "SERVER_SESSION_ID"
     * external ColumnName "CLIENT_SESSION_ID"
     * external ColumnName "CHAT_TYPE"
     * external ColumnName "SERVER_MSG_ID"
     * external ColumnName "CLIENT_MSG_ID"
     */
    protected void bindPkValues(final SQLiteStatement stmt, int in_userId, int in_serverSessionId, long in_clientSessionId, int in_chatType, int in_serverMsgId, String in_clientMsgId){
        // Slots 1 to 6 follow the key order of the delete statement; bindString rejects a null
        // clientMsgId with IllegalArgumentException.
        stmt.bindLong(1, (long)in_userId);
        stmt.bindLong(2, (long)in_serverSessionId);
        stmt.bindLong(3, (long)in_clientSessionId);
        stmt.bindLong(4, (long)in_chatType);
        stmt.bindLong(5, (long)in_serverMsgId);
        stmt.bindString(6, in_clientMsgId);
    }

    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbChatSessionMsg entity) {
        // The statement is reused for each insert, so old bindings are cleared first; otherwise an
        // entity with a null cache would be saved with the previous entity's cache text, because a
        // null cache is left unbound and so stored as NULL only after clearing.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserId());
        stmt.bindLong(2, entity.getServerSessionId());
        stmt.bindLong(3, entity.getClientSessionId());
        stmt.bindLong(4, entity.getChatType());
        stmt.bindLong(5, entity.getServerMsgId());
        stmt.bindString(6, entity.getClientMsgId());
        stmt.bindLong(7, entity.getClientTime());
        stmt.bindLong(8, entity.getSendState());
        stmt.bindLong(9, entity.getMsgType());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(10, cache);
        }
    }

    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbChatSessionMsg entity) {
        // The table has no autoincrement column, so this binds the same ten values in the same
        // slots as bindInsertValues.
        stmt.clearBindings();
        int idx = 0;
        stmt.bindLong(++idx, entity.getUserId());
        stmt.bindLong(++idx, entity.getServerSessionId());
        stmt.bindLong(++idx, entity.getClientSessionId());
        stmt.bindLong(++idx, entity.getChatType());
        stmt.bindLong(++idx, entity.getServerMsgId());
        stmt.bindString(++idx, entity.getClientMsgId());
        stmt.bindLong(++idx, entity.getClientTime());
        stmt.bindLong(++idx, entity.getSendState());
        stmt.bindLong(++idx, entity.getMsgType());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(++idx, cache);
        }
    }

    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbChatSessionMsg entity) {
        stmt.clearBindings();
        // Only the six key columns are bound, taken from the entity's current values, so a key
        // changed after loading deletes the row named by the new values, not the stored one.
        stmt.bindLong(1, entity.getUserId());
        stmt.bindLong(2, entity.getServerSessionId());
        stmt.bindLong(3, entity.getClientSessionId());
        stmt.bindLong(4, entity.getChatType());
        stmt.bindLong(5, entity.getServerMsgId());
        stmt.bindString(6, entity.getClientMsgId());
    }

    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbChatSessionMsg entity) {
        // Slots 1 to 10 carry the new values of all columns and slots 11 to 16 the old key; e.g.
        // an entity loaded with userId 5, backed up, then changed to 6 binds 6 in slot 1 and 5 in
        // slot 11, so the row stored under 5 is rewritten under 6.
        stmt.clearBindings();
        int idx = 0;
        stmt.bindLong(++idx, entity.getUserId());
        stmt.bindLong(++idx, entity.getServerSessionId());
        stmt.bindLong(++idx, entity.getClientSessionId());
        stmt.bindLong(++idx, entity.getChatType());
        stmt.bindLong(++idx, entity.getServerMsgId());
        stmt.bindString(++idx, entity.getClientMsgId());
        stmt.bindLong(++idx, entity.getClientTime());
        stmt.bindLong(++idx, entity.getSendState());
        stmt.bindLong(++idx, entity.getMsgType());
 
        // the cache slot is counted even when left unbound (NULL)
        idx++;
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(idx, cache);
        }
        // key values from before the update, used to find the row
        stmt.bindLong(++idx, entity.getBackupUserId());
        stmt.bindLong(++idx, entity.getBackupServerSessionId());
        stmt.bindLong(++idx, entity.getBackupClientSessionId());
        stmt.bindLong(++idx, entity.getBackupChatType());
        stmt.bindLong(++idx, entity.getBackupServerMsgId());
        stmt.bindString(++idx, entity.getBackupClientMsgId());
    }

    @Override
    public DbChatSessionMsg readEntity(Cursor cursor, int offset) {
        // Reads the ten columns at offset through offset+9 in createTable order; offset lets a
        // caller skip columns that come before them in the row, and CACHE is checked for NULL so
        // it comes back as null.
        DbChatSessionMsg entity = new DbChatSessionMsg( //
            cursor.getInt(offset + 0), // userId
            cursor.getInt(offset + 1), // serverSessionId
            cursor.getLong(offset + 2), // clientSessionId
            cursor.getInt(offset + 3), // chatType
            cursor.getInt(offset + 4), // serverMsgId
            cursor.getString(offset + 5), // clientMsgId
            cursor.getLong(offset + 6), // clientTime
            cursor.getInt(offset + 7), // sendState
            cursor.getInt(offset + 8), // msgType
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // cache
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DbChatSessionMsg entity, int offset) {
        // Fills an existing entity from the same ten columns instead of allocating a new one.
        entity.setUserId(cursor.getInt(offset + 0));
        entity.setServerSessionId(cursor.getInt(offset + 1));
        entity.setClientSessionId(cursor.getLong(offset + 2));
        entity.setChatType(cursor.getInt(offset + 3));
        entity.setServerMsgId(cursor.getInt(offset + 4));
        entity.setClientMsgId(cursor.getString(offset + 5));
        entity.setClientTime(cursor.getLong(offset + 6));
        entity.setSendState(cursor.getInt(offset + 7));
        entity.setMsgType(cursor.getInt(offset + 8));
        entity.setCache(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates on these entities through
        // bindUpdateValues.
        return true;
    }
     
}
