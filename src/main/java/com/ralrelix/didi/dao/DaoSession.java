/*
 * Holds one ready DAO per entity table for a single session over the database passed in. The
 * constructor works in three passes. First it copies each table's DaoConfig from the map built by
 * DaoMaster, then it builds each DAO from its copy and this session, and finally it registers each
 * DAO under its entity class in the inherited registry. The getters return those same instances
 * for the life of the session. Because each session clones the configs, the DaoConfig objects of
 * one session are separate from those in the master's map and from those of any other session
 * built from it.
 */
package com.ralrelix.didi.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These are the session's own config copies, one for each of the 25 tables. Each is assigned
     * once in the constructor and handed to exactly one DAO below.
     */
    private final DaoConfig dbMyUserDaoConfig;
    private final DaoConfig dbUserDaoConfig;
    private final DaoConfig dbCommentDaoConfig;
    private final DaoConfig dbNotiFeedDaoConfig;
    private final DaoConfig dbGroupMemberListDaoConfig;
    private final DaoConfig dbChatSessionDaoConfig;
    private final DaoConfig dbChatSessionMsgDaoConfig;
    private final DaoConfig dbChatSessionMsgRangeDaoConfig;
    private final DaoConfig dbNotiDetailDaoConfig;
    private final DaoConfig dbNewsDaoConfig;
    private final DaoConfig dbProfileDaoConfig;
    private final DaoConfig dbFriendListDaoConfig;
    private final DaoConfig dbGroupListDaoConfig;
    private final DaoConfig dbHotListDaoConfig;
    private final DaoConfig dbTagDaoConfig;
    private final DaoConfig dbPostBeanDaoConfig;
    private final DaoConfig dbChatMsgDaoConfig;
    private final DaoConfig dbChatMsgRangeDaoConfig;
    private final DaoConfig dbNewFriendsDaoConfig;
    private final DaoConfig dbNewVersionDaoConfig;
    private final DaoConfig dbOauthStickerDaoConfig;
    private final DaoConfig dbEmocBarTabDaoConfig;
    private final DaoConfig dbConversationStatusDaoConfig;
    private final DaoConfig dbUploadedContactDaoConfig;
    private final DaoConfig dbCaAssetsDaoConfig;

    /**
     * The DAO instances are built once in the constructor and never replaced, because the fields
     * are final. Each one is bound both to this session and to its own config copy.
     */
    private final DbMyUserDao dbMyUserDao;
    private final DbUserDao dbUserDao;
    private final DbCommentDao dbCommentDao;
    private final DbNotiFeedDao dbNotiFeedDao;
    private final DbGroupMemberListDao dbGroupMemberListDao;
    private final DbChatSessionDao dbChatSessionDao;
    private final DbChatSessionMsgDao dbChatSessionMsgDao;
    private final DbChatSessionMsgRangeDao dbChatSessionMsgRangeDao;
    private final DbNotiDetailDao dbNotiDetailDao;
    private final DbNewsDao dbNewsDao;
    private final DbProfileDao dbProfileDao;
    private final DbFriendListDao dbFriendListDao;
    private final DbGroupListDao dbGroupListDao;
    private final DbHotListDao dbHotListDao;
    private final DbTagDao dbTagDao;
    private final DbPostBeanDao dbPostBeanDao;
    private final DbChatMsgDao dbChatMsgDao;
    private final DbChatMsgRangeDao dbChatMsgRangeDao;
    private final DbNewFriendsDao dbNewFriendsDao;
    private final DbNewVersionDao dbNewVersionDao;
    private final DbOauthStickerDao dbOauthStickerDao;
    private final DbEmocBarTabDao dbEmocBarTabDao;
    private final DbConversationStatusDao dbConversationStatusDao;
    private final DbUploadedContactDao dbUploadedContactDao;
    private final DbCaAssetsDao dbCaAssetsDao;

    /**
     * daoConfigMap must contain an entry for every DAO class used below, as DaoMaster's
     * constructor provides. A missing key makes get return null, and the clone call then throws
     * NullPointerException, so the session is never built.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // clone gives this session its own DaoConfig object rather than the instance held in the
        // master's map, which every other session also copies from.
        dbMyUserDaoConfig = daoConfigMap.get(DbMyUserDao.class).clone();
        dbUserDaoConfig = daoConfigMap.get(DbUserDao.class).clone();
        dbCommentDaoConfig = daoConfigMap.get(DbCommentDao.class).clone();
        dbNotiFeedDaoConfig = daoConfigMap.get(DbNotiFeedDao.class).clone();
        dbGroupMemberListDaoConfig = daoConfigMap.get(DbGroupMemberListDao.class).clone();
        dbChatSessionDaoConfig = daoConfigMap.get(DbChatSessionDao.class).clone();
        dbChatSessionMsgDaoConfig = daoConfigMap.get(DbChatSessionMsgDao.class).clone();
        dbChatSessionMsgRangeDaoConfig = daoConfigMap.get(DbChatSessionMsgRangeDao.class).clone();
        dbNotiDetailDaoConfig = daoConfigMap.get(DbNotiDetailDao.class).clone();
        dbNewsDaoConfig = daoConfigMap.get(DbNewsDao.class).clone();
        dbProfileDaoConfig = daoConfigMap.get(DbProfileDao.class).clone();
        dbFriendListDaoConfig = daoConfigMap.get(DbFriendListDao.class).clone();
        dbGroupListDaoConfig = daoConfigMap.get(DbGroupListDao.class).clone();
        dbHotListDaoConfig = daoConfigMap.get(DbHotListDao.class).clone();
        dbTagDaoConfig = daoConfigMap.get(DbTagDao.class).clone();
        dbPostBeanDaoConfig = daoConfigMap.get(DbPostBeanDao.class).clone();
        dbChatMsgDaoConfig = daoConfigMap.get(DbChatMsgDao.class).clone();
        dbChatMsgRangeDaoConfig = daoConfigMap.get(DbChatMsgRangeDao.class).clone();
        dbNewFriendsDaoConfig = daoConfigMap.get(DbNewFriendsDao.class).clone();
        dbNewVersionDaoConfig = daoConfigMap.get(DbNewVersionDao.class).clone();
        dbOauthStickerDaoConfig = daoConfigMap.get(DbOauthStickerDao.class).clone();
        dbEmocBarTabDaoConfig = daoConfigMap.get(DbEmocBarTabDao.class).clone();
        dbConversationStatusDaoConfig = daoConfigMap.get(DbConversationStatusDao.class).clone();
        dbUploadedContactDaoConfig = daoConfigMap.get(DbUploadedContactDao.class).clone();
        dbCaAssetsDaoConfig = daoConfigMap.get(DbCaAssetsDao.class).clone();

        // The DAOs are built only after all configs have been copied. Each one receives its own
        // copy together with this session.
        dbMyUserDao = new DbMyUserDao(dbMyUserDaoConfig, this);
        dbUserDao = new DbUserDao(dbUserDaoConfig, this);
        dbCommentDao = new DbCommentDao(dbCommentDaoConfig, this);
        dbNotiFeedDao = new DbNotiFeedDao(dbNotiFeedDaoConfig, this);
        dbGroupMemberListDao = new DbGroupMemberListDao(dbGroupMemberListDaoConfig, this);
        dbChatSessionDao = new DbChatSessionDao(dbChatSessionDaoConfig, this);
        dbChatSessionMsgDao = new DbChatSessionMsgDao(dbChatSessionMsgDaoConfig, this);
        dbChatSessionMsgRangeDao = new DbChatSessionMsgRangeDao(dbChatSessionMsgRangeDaoConfig, this);
        dbNotiDetailDao = new DbNotiDetailDao(dbNotiDetailDaoConfig, this);
        dbNewsDao = new DbNewsDao(dbNewsDaoConfig, this);
        dbProfileDao = new DbProfileDao(dbProfileDaoConfig, this);
        dbFriendListDao = new DbFriendListDao(dbFriendListDaoConfig, this);
        dbGroupListDao = new DbGroupListDao(dbGroupListDaoConfig, this);
        dbHotListDao = new DbHotListDao(dbHotListDaoConfig, this);
        dbTagDao = new DbTagDao(dbTagDaoConfig, this);
        dbPostBeanDao = new DbPostBeanDao(dbPostBeanDaoConfig, this);
        dbChatMsgDao = new DbChatMsgDao(dbChatMsgDaoConfig, this);
        dbChatMsgRangeDao = new DbChatMsgRangeDao(dbChatMsgRangeDaoConfig, this);
        dbNewFriendsDao = new DbNewFriendsDao(dbNewFriendsDaoConfig, this);
        dbNewVersionDao = new DbNewVersionDao(dbNewVersionDaoConfig, this);
        dbOauthStickerDao = new DbOauthStickerDao(dbOauthStickerDaoConfig, this);
        dbEmocBarTabDao = new DbEmocBarTabDao(dbEmocBarTabDaoConfig, this);
        dbConversationStatusDao = new DbConversationStatusDao(dbConversationStatusDaoConfig, this);
        dbUploadedContactDao = new DbUploadedContactDao(dbUploadedContactDaoConfig, this);
        dbCaAssetsDao = new DbCaAssetsDao(dbCaAssetsDaoConfig, this);

        // Maps each entity class to its DAO in the base class. Session-level calls that take an
        // entity object use this map to find the DAO to act on, so passing a DbCaAssets goes to
        // dbCaAssetsDao. An entity class left out here cannot be handled by those calls.
        registerDao(DbMyUser.class, dbMyUserDao);
        registerDao(DbUser.class, dbUserDao);
        registerDao(DbComment.class, dbCommentDao);
        registerDao(DbNotiFeed.class, dbNotiFeedDao);
        registerDao(DbGroupMemberList.class, dbGroupMemberListDao);
        registerDao(DbChatSession.class, dbChatSessionDao);
        registerDao(DbChatSessionMsg.class, dbChatSessionMsgDao);
        registerDao(DbChatSessionMsgRange.class, dbChatSessionMsgRangeDao);
        registerDao(DbNotiDetail.class, dbNotiDetailDao);
        registerDao(DbNews.class, dbNewsDao);
        registerDao(DbProfile.class, dbProfileDao);
        registerDao(DbFriendList.class, dbFriendListDao);
        registerDao(DbGroupList.class, dbGroupListDao);
        registerDao(DbHotList.class, dbHotListDao);
        registerDao(DbTag.class, dbTagDao);
        registerDao(DbPostBean.class, dbPostBeanDao);
        registerDao(DbChatMsg.class, dbChatMsgDao);
        registerDao(DbChatMsgRange.class, dbChatMsgRangeDao);
        registerDao(DbNewFriends.class, dbNewFriendsDao);
        registerDao(DbNewVersion.class, dbNewVersionDao);
        registerDao(DbOauthSticker.class, dbOauthStickerDao);
        registerDao(DbEmocBarTab.class, dbEmocBarTabDao);
        registerDao(DbConversationStatus.class, dbConversationStatusDao);
        registerDao(DbUploadedContact.class, dbUploadedContactDao);
        registerDao(DbCaAssets.class, dbCaAssetsDao);
    }
    
    public void clear() {
    }

    /**
     * Like every getter below, this returns the instance made in the constructor, so repeated
     * calls give the same DAO for as long as this session lives.
     */
    public DbMyUserDao getDbMyUserDao() {
        return dbMyUserDao;
    }

    public DbUserDao getDbUserDao() {
        return dbUserDao;
    }

    public DbCommentDao getDbCommentDao() {
        return dbCommentDao;
    }

    public DbNotiFeedDao getDbNotiFeedDao() {
        return dbNotiFeedDao;
    }

    public DbGroupMemberListDao getDbGroupMemberListDao() {
        return dbGroupMemberListDao;
    }

    public DbChatSessionDao getDbChatSessionDao() {
        return dbChatSessionDao;
    }

    public DbChatSessionMsgDao getDbChatSessionMsgDao() {
        return dbChatSessionMsgDao;
    }

    public DbChatSessionMsgRangeDao getDbChatSessionMsgRangeDao() {
        return dbChatSessionMsgRangeDao;
    }

    public DbNotiDetailDao getDbNotiDetailDao() {
        return dbNotiDetailDao;
    }

    public DbNewsDao getDbNewsDao() {
        return dbNewsDao;
    }

    public DbProfileDao getDbProfileDao() {
        return dbProfileDao;
    }

    public DbFriendListDao getDbFriendListDao() {
        return dbFriendListDao;
    }

    public DbGroupListDao getDbGroupListDao() {
        return dbGroupListDao;
    }

    public DbHotListDao getDbHotListDao() {
        return dbHotListDao;
    }

    public DbTagDao getDbTagDao() {
        return dbTagDao;
    }

    public DbPostBeanDao getDbPostBeanDao() {
        return dbPostBeanDao;
    }

    public DbChatMsgDao getDbChatMsgDao() {
        return dbChatMsgDao;
    }

    public DbChatMsgRangeDao getDbChatMsgRangeDao() {
        return dbChatMsgRangeDao;
    }

    public DbNewFriendsDao getDbNewFriendsDao() {
        return dbNewFriendsDao;
    }

    public DbNewVersionDao getDbNewVersionDao() {
        return dbNewVersionDao;
    }

    public DbOauthStickerDao getDbOauthStickerDao() {
        return dbOauthStickerDao;
    }

    public DbEmocBarTabDao getDbEmocBarTabDao() {
        return dbEmocBarTabDao;
    }

    public DbConversationStatusDao getDbConversationStatusDao() {
        return dbConversationStatusDao;
    }

    public DbUploadedContactDao getDbUploadedContactDao() {
        return dbUploadedContactDao;
    }

    /**
     * Returns the same DAO that registerDao mapped to DbCaAssets.class, so entity-level session
     * calls and callers of this getter work through one instance.
     */
    public DbCaAssetsDao getDbCaAssetsDao() {
        return dbCaAssetsDao;
    }

}
