/*
 * Maps DbChatSessionMsgRange entities to the DB_CHAT_SESSION_MSG_RANGE table for greenDAO, with a
 * two-column key of user id and client session id plus an optional cache text. AbstractDao fills
 * its cached insert, update and delete statements through the bind methods here and turns cursor
 * rows into entities through readEntity. Updates locate the stored row by the backup key the
 * entity saved in backupBeforeUpdate. selectByKey and deleteByKey work on the two key values
 * directly.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table DB_CHAT_SESSION_MSG_RANGE.
*/
public class DbChatSessionMsgRangeDao extends AbstractDao<DbChatSessionMsgRange> {

    public static final String TABLENAME = "DB_CHAT_SESSION_MSG_RANGE";

    /**
     * Properties of entity DbChatSessionMsgRange.<br/>
     * Can be used for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 2 match the createTable column order and the readEntity offsets; the first
         * boolean is true for the two key columns only.
         */
        public final static Property UserId = new Property(0, int.class, "userId", true, false, "USER_ID");
        public final static Property ClientSessionId = new Property(1, long.class, "clientSessionId", true, false, "CLIENT_SESSION_ID");
        public final static Property Cache = new Property(2, String.class, "cache", false, false, "CACHE");
    };


    public DbChatSessionMsgRangeDao(DaoConfig config) {
        super(config);
    }
    
    public DbChatSessionMsgRangeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USER_ID and CLIENT_SESSION_ID form the key, so at most one row exists per user and
        // client session; CACHE is the only nullable column.
        db.execSQL("CREATE TABLE " + constraint + "'DB_CHAT_SESSION_MSG_RANGE' (" + //
                "'USER_ID' INTEGER NOT NULL ," + // 0: userId
                "'CLIENT_SESSION_ID' INTEGER NOT NULL ," + // 1: clientSessionId
                "'CACHE' TEXT," + // 2: cache
                "CONSTRAINT pk_commentcache PRIMARY KEY (USER_ID, CLIENT_SESSION_ID));");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_CHAT_SESSION_MSG_RANGE'";
        db.execSQL(sql);
    }

    /**
     * Key PRIMARY KEY (USER_ID, CLIENT_SESSION_ID)
     */
    public DbChatSessionMsgRange selectByKey(int in_userId, long in_clientSessionId) {
        String sql = statements.getSelectByKey();
        String[] keyArray = new String[2];
                 // Both numbers go to rawQuery as text, e.g. clientSessionId 9 as "9", and the
                 // columns' INTEGER affinity turns them back into numbers for the comparison.
                 keyArray[0] = String.valueOf(in_userId);
                 keyArray[1] = String.valueOf(in_clientSessionId);

        Cursor cursor = db.rawQuery(sql, keyArray);
        // Returns the entity for the matching row, or null when none matches, and closes the
        // cursor.
        return loadUniqueAndCloseCursor(cursor);
    }

    /**
     * Key PRIMARY KEY (USER_ID, CLIENT_SESSION_ID)
     */
    public void deleteByKey(int in_userId, long in_clientSessionId) {
        // The cached delete statement is shared across callers, so binding and executing stay
        // under its monitor so that two threads cannot mix their key values.
        SQLiteStatement stmt = statements.getDeleteStatement();
        // Inside a transaction this thread already holds, the delete runs as part of it; otherwise
        // it is wrapped in its own transaction that commits only if execute returns normally.
        if (db.isDbLockedByCurrentThread()) {
            synchronized (stmt) {
                bindPkValues(stmt, in_userId, in_clientSessionId);
                stmt.execute();
            }
        } else {
            db.beginTransaction();
            try {
                synchronized (stmt) {
                    bindPkValues(stmt, in_userId, in_clientSessionId);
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
     * external ColumnName "CLIENT_SESSION_ID"
     */
    protected void bindPkValues(final SQLiteStatement stmt, int in_userId, long in_clientSessionId){
        // Slot 1 is the user id and slot 2 the client session id, the same order as the key.
        stmt.bindLong(1, (long)in_userId);
        stmt.bindLong(2, (long)in_clientSessionId);
    }

    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbChatSessionMsgRange entity) {
        // Clearing first stops a null cache from inheriting the cache text bound for the previous
        // entity on this reused statement; left unbound, slot 3 is stored as NULL.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserId());
        stmt.bindLong(2, entity.getClientSessionId());
 
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(3, cache);
        }
    }

    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbChatSessionMsgRange entity) {
        stmt.clearBindings();
        int idx = 0;
        stmt.bindLong(++idx, entity.getUserId());
        stmt.bindLong(++idx, entity.getClientSessionId());
 
        String cache = entity.getCache();
        if (cache != null) {
            // With no autoincrement column the slots match bindInsertValues, so the cache always
            // lands in slot 3.
            stmt.bindString(++idx, cache);
        }
    }

    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbChatSessionMsgRange entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserId());
        stmt.bindLong(2, entity.getClientSessionId());
    }

    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbChatSessionMsgRange entity) {
        // Example: current key (5, 9), cache null, backup (5, 8) binds slot 1 = 5, slot 2 = 9,
        // slot 3 left NULL, slot 4 = 5 and slot 5 = 8, so the row stored under (5, 8) is rewritten
        // with key (5, 9).
        stmt.clearBindings();
        int idx = 0;
        stmt.bindLong(++idx, entity.getUserId());
        stmt.bindLong(++idx, entity.getClientSessionId());
 
        // the cache slot is counted even when left unbound (NULL)
        idx++;
        String cache = entity.getCache();
        if (cache != null) {
            stmt.bindString(idx, cache);
        }
        // key values from before the update, used to find the row
        stmt.bindLong(++idx, entity.getBackupUserId());
        stmt.bindLong(++idx, entity.getBackupClientSessionId());
    }

    @Override
    public DbChatSessionMsgRange readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward in table order; CACHE is checked for NULL so a
        // missing cache stays null.
        DbChatSessionMsgRange entity = new DbChatSessionMsgRange( //
            cursor.getInt(offset + 0), // userId
            cursor.getLong(offset + 1), // clientSessionId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // cache
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DbChatSessionMsgRange entity, int offset) {
        // Refreshes an existing entity from the same three columns; its backup fields are left
        // unchanged.
        entity.setUserId(cursor.getInt(offset + 0));
        entity.setClientSessionId(cursor.getLong(offset + 1));
        entity.setCache(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
     
}
