package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table DB_OAUTH_STICKER, keyed by (STICKER_ID, USER_ID, TYPE). Column order must match
 * the Properties ordinals, the CREATE TABLE text and both readEntity methods.
 */
public class DbOauthStickerDao extends AbstractDao<DbOauthSticker> {

    public static final String TABLENAME = "DB_OAUTH_STICKER";

    /**
     * Properties of entity DbOauthSticker.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property StickerID = new Property(0, Integer.class, "stickerID", true, false, "STICKER_ID");
        public final static Property UserId = new Property(1, Integer.class, "userId", true, false, "USER_ID");
        public final static Property Type = new Property(2, String.class, "type", true, false, "TYPE");
        public final static Property StickerWidth = new Property(3, Integer.class, "stickerWidth", false, false, "STICKER_WIDTH");
        public final static Property StickerHigh = new Property(4, Integer.class, "stickerHigh", false, false, "STICKER_HIGH");
        public final static Property SmallUrl = new Property(5, String.class, "smallUrl", false, false, "SMALL_URL");
        public final static Property BigUrl = new Property(6, String.class, "bigUrl", false, false, "BIG_URL");
        public final static Property Name = new Property(7, String.class, "name", false, false, "NAME");
        public final static Property GroupName = new Property(8, String.class, "groupName", false, false, "GROUP_NAME");
        public final static Property Ori_url = new Property(9, String.class, "ori_url", false, false, "ORI_URL");
        public final static Property Sendtime = new Property(10, long.class, "sendtime", false, false, "SENDTIME");
    };


    public DbOauthStickerDao(DaoConfig config) {
        super(config);
    }

    public DbOauthStickerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DB_OAUTH_STICKER' (" + //
                "'STICKER_ID' INTEGER," + // 0: stickerID
                "'USER_ID' INTEGER," + // 1: userId
                "'TYPE' TEXT," + // 2: type
                "'STICKER_WIDTH' INTEGER," + // 3: stickerWidth
                "'STICKER_HIGH' INTEGER," + // 4: stickerHigh
                "'SMALL_URL' TEXT," + // 5: smallUrl
                "'BIG_URL' TEXT," + // 6: bigUrl
                "'NAME' TEXT," + // 7: name
                "'GROUP_NAME' TEXT," + // 8: groupName
                "'ORI_URL' TEXT," + // 9: ori_url
                "'SENDTIME' INTEGER NOT NULL ," + // 10: sendtime
                "CONSTRAINT pk_commentcache PRIMARY KEY (STICKER_ID, USER_ID, TYPE));");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_OAUTH_STICKER'";
        db.execSQL(sql);
    }

    /** Binds the eleven columns at positions 1 to 11; a null value stays NULL. */
    private static void bindColumns(SQLiteStatement stmt, DbOauthSticker entity) {
        stmt.clearBindings();
        bind(stmt, 1, entity.getStickerID());
        bind(stmt, 2, entity.getUserId());
        bind(stmt, 3, entity.getType());
        bind(stmt, 4, entity.getStickerWidth());
        bind(stmt, 5, entity.getStickerHigh());
        bind(stmt, 6, entity.getSmallUrl());
        bind(stmt, 7, entity.getBigUrl());
        bind(stmt, 8, entity.getName());
        bind(stmt, 9, entity.getGroupName());
        bind(stmt, 10, entity.getOri_url());
        stmt.bindLong(11, entity.getSendtime());
    }

    private static void bind(SQLiteStatement stmt, int index, Object value) {
        if (value instanceof Integer) {
            stmt.bindLong(index, (Integer) value);
        } else if (value != null) {
            stmt.bindString(index, (String) value);
        }
    }

    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbOauthSticker entity) {
        bindColumns(stmt, entity);
    }

    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbOauthSticker entity) {
        // The table has no autoincrement column, so all eleven positions are bound.
        bindColumns(stmt, entity);
    }

    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbOauthSticker entity) {
        stmt.clearBindings();
        bind(stmt, 1, entity.getStickerID());
        bind(stmt, 2, entity.getUserId());
        bind(stmt, 3, entity.getType());
    }

    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbOauthSticker entity) {
        // Positions 1 to 11 take the columns, 12 to 14 the backed-up key.
        bindColumns(stmt, entity);
        bind(stmt, 12, entity.getBackupStickerID());
        bind(stmt, 13, entity.getBackupUserId());
        bind(stmt, 14, entity.getBackupType());
    }

    @Override
    public DbOauthSticker readEntity(Cursor cursor, int offset) {
        DbOauthSticker entity = new DbOauthSticker( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // stickerID
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // stickerWidth
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // stickerHigh
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // smallUrl
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // bigUrl
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // name
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // groupName
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // ori_url
            cursor.getLong(offset + 10) // sendtime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DbOauthSticker entity, int offset) {
        entity.setStickerID(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStickerWidth(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setStickerHigh(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setSmallUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBigUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setGroupName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setOri_url(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSendtime(cursor.getLong(offset + 10));
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
