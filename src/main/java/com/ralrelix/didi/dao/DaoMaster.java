/*
 * Defines the database schema at version 69 for 25 entity tables and opens sessions over it.
 * OpenHelper creates every table on a database that has no stored version. DevOpenHelper rebuilds
 * the tables when the stored version is older by dropping and recreating all of them. The
 * constructor registers each DAO class so that the inherited daoConfigMap holds one DaoConfig per
 * table, and newSession passes that map and the database to a DaoSession, which builds the DAOs
 * that callers use. The same 25 DAO classes appear in createAllTables, dropAllTables and the
 * constructor, so a table added to one list must be added to all three.
 */
package com.ralrelix.didi.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 69): knows all DAOs.
*/ 
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Given to SQLiteOpenHelper and to AbstractDaoMaster. Raising it, say from 69 to 70, makes
     * Android call onUpgrade on existing databases the next time they are opened, and with
     * DevOpenHelper that erases every stored row.
     */
    public static final int SCHEMA_VERSION = 69;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        DbMyUserDao.createTable(db, ifNotExists);
        DbUserDao.createTable(db, ifNotExists);
        DbCommentDao.createTable(db, ifNotExists);
        DbNotiFeedDao.createTable(db, ifNotExists);
        DbGroupMemberListDao.createTable(db, ifNotExists);
        DbChatSessionDao.createTable(db, ifNotExists);
        DbChatSessionMsgDao.createTable(db, ifNotExists);
        DbChatSessionMsgRangeDao.createTable(db, ifNotExists);
        DbNotiDetailDao.createTable(db, ifNotExists);
        DbNewsDao.createTable(db, ifNotExists);
        DbProfileDao.createTable(db, ifNotExists);
        DbFriendListDao.createTable(db, ifNotExists);
        DbGroupListDao.createTable(db, ifNotExists);
        DbHotListDao.createTable(db, ifNotExists);
        DbTagDao.createTable(db, ifNotExists);
        DbPostBeanDao.createTable(db, ifNotExists);
        DbChatMsgDao.createTable(db, ifNotExists);
        DbChatMsgRangeDao.createTable(db, ifNotExists);
        DbNewFriendsDao.createTable(db, ifNotExists);
        DbNewVersionDao.createTable(db, ifNotExists);
        DbOauthStickerDao.createTable(db, ifNotExists);
        DbEmocBarTabDao.createTable(db, ifNotExists);
        DbConversationStatusDao.createTable(db, ifNotExists);
        DbUploadedContactDao.createTable(db, ifNotExists);
        DbCaAssetsDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        DbMyUserDao.dropTable(db, ifExists);
        DbUserDao.dropTable(db, ifExists);
        DbCommentDao.dropTable(db, ifExists);
        DbNotiFeedDao.dropTable(db, ifExists);
        DbGroupMemberListDao.dropTable(db, ifExists);
        DbChatSessionDao.dropTable(db, ifExists);
        DbChatSessionMsgDao.dropTable(db, ifExists);
        DbChatSessionMsgRangeDao.dropTable(db, ifExists);
        DbNotiDetailDao.dropTable(db, ifExists);
        DbNewsDao.dropTable(db, ifExists);
        DbProfileDao.dropTable(db, ifExists);
        DbFriendListDao.dropTable(db, ifExists);
        DbGroupListDao.dropTable(db, ifExists);
        DbHotListDao.dropTable(db, ifExists);
        DbTagDao.dropTable(db, ifExists);
        DbPostBeanDao.dropTable(db, ifExists);
        DbChatMsgDao.dropTable(db, ifExists);
        DbChatMsgRangeDao.dropTable(db, ifExists);
        DbNewFriendsDao.dropTable(db, ifExists);
        DbNewVersionDao.dropTable(db, ifExists);
        DbOauthStickerDao.dropTable(db, ifExists);
        DbEmocBarTabDao.dropTable(db, ifExists);
        DbConversationStatusDao.dropTable(db, ifExists);
        DbUploadedContactDao.dropTable(db, ifExists);
        DbCaAssetsDao.dropTable(db, ifExists);
    }
    
    /**
     * Abstract because it leaves onUpgrade to subclasses. It fixes the version at SCHEMA_VERSION
     * so that Android compares it with the version stored in the database file.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Android calls onCreate only for a database with no stored version, so no table can
            // exist yet and plain creation with ifNotExists false is enough.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // The drop must come before onCreate, because onCreate creates tables without the
            // if-not-exists guard and would fail on any table left in place. Every row in all 25
            // tables is lost, so an upgrade from 68 to 69 ends with empty tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Each registration reads the DAO's properties into a DaoConfig kept in daoConfigMap.
     * DaoSession looks up each config by DAO class, so a class missing from this list makes
     * building a session fail.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DbMyUserDao.class);
        registerDaoClass(DbUserDao.class);
        registerDaoClass(DbCommentDao.class);
        registerDaoClass(DbNotiFeedDao.class);
        registerDaoClass(DbGroupMemberListDao.class);
        registerDaoClass(DbChatSessionDao.class);
        registerDaoClass(DbChatSessionMsgDao.class);
        registerDaoClass(DbChatSessionMsgRangeDao.class);
        registerDaoClass(DbNotiDetailDao.class);
        registerDaoClass(DbNewsDao.class);
        registerDaoClass(DbProfileDao.class);
        registerDaoClass(DbFriendListDao.class);
        registerDaoClass(DbGroupListDao.class);
        registerDaoClass(DbHotListDao.class);
        registerDaoClass(DbTagDao.class);
        registerDaoClass(DbPostBeanDao.class);
        registerDaoClass(DbChatMsgDao.class);
        registerDaoClass(DbChatMsgRangeDao.class);
        registerDaoClass(DbNewFriendsDao.class);
        registerDaoClass(DbNewVersionDao.class);
        registerDaoClass(DbOauthStickerDao.class);
        registerDaoClass(DbEmocBarTabDao.class);
        registerDaoClass(DbConversationStatusDao.class);
        registerDaoClass(DbUploadedContactDao.class);
        registerDaoClass(DbCaAssetsDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Uses the Session identity scope when the caller names none. Each call returns a new
        // DaoSession that shares this database and config map.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
