package com.ralrelix.didi.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The DAOs on Robolectric's SQLite, opened as DataHelper opens them (DaoMaster, then a session). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoSessionTest {
    private DaoSession session;

    @Before
    public void setUp() {
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "digisocial.db", null)
                .getWritableDatabase();
        session = new DaoMaster(db).newSession();
    }

    @Test
    public void cacheRowIsWrittenReadReplacedAndDeletedByKey() {
        DbNewsDao dao = session.getDbNewsDao();
        dao.insertOrReplace(new DbNews(7, "first"));
        dao.insertOrReplace(new DbNews(7, "second"));
        assertEquals("second", dao.selectByKey(7).getCache());
        dao.deleteByKey(7);
        assertNull(dao.selectByKey(7));
    }

    @Test
    public void stickersByCompositeKeyConditionsOrderAndDeleteIn() {
        DbOauthStickerDao dao = session.getDbOauthStickerDao();
        dao.insertOrReplace(new DbOauthSticker(1, 5, "gif", 10, 10, "s", "b", "one", "g1", "o", 100L));
        dao.insertOrReplace(new DbOauthSticker(2, 5, "gif", 10, 10, "s", "b", "two", "g1", "o", 300L));
        dao.insertOrReplace(new DbOauthSticker(1, 5, "png", 10, 10, "s", "b", "three", "g2", "o", 200L));
        // Same (stickerID, userId, type): replaces the first row.
        dao.insertOrReplace(new DbOauthSticker(1, 5, "gif", 10, 10, "s", "b", "one'", "g1", "o", 400L));

        List<DbOauthSticker> gifs = dao.queryBuilder().orderDesc(DbOauthStickerDao.Properties.Sendtime)
                .where(DbOauthStickerDao.Properties.UserId.eq(5))
                .where(DbOauthStickerDao.Properties.Type.eq("gif")).list();
        assertEquals("one', two", gifs.get(0).getName() + ", " + gifs.get(1).getName());
        assertEquals(2, gifs.size());

        dao.queryBuilder().where(DbOauthStickerDao.Properties.UserId.eq(5),
                DbOauthStickerDao.Properties.GroupName.in(Arrays.asList("g1", "x"))).buildDelete()
                .executeDeleteWithoutDetachingEntities();
        List<DbOauthSticker> left = dao.queryBuilder().list();
        assertEquals(1, left.size());
        assertEquals("three", left.get(0).getName());
    }

    @Test
    public void booleanAndRangeConditionsWithLimit() {
        DbChatMsgDao dao = session.getDbChatMsgDao();
        for (int i = 1; i <= 5; i++) {
            dao.insertOrReplace(new DbChatMsg(5, i, i * 10, i == 2, "m" + i));
        }
        List<DbChatMsg> list = dao.queryBuilder().orderAsc(DbChatMsgDao.Properties.MsgId).limit(2)
                .where(DbChatMsgDao.Properties.UserId.eq(5), DbChatMsgDao.Properties.IsDelete.eq(false),
                        DbChatMsgDao.Properties.MsgId.ge(20), DbChatMsgDao.Properties.MsgId.le(50)).list();
        assertEquals(Arrays.asList(30, 40), Arrays.asList(list.get(0).getMsgId(), list.get(1).getMsgId()));
        assertEquals(2, list.size());
    }

    @Test
    public void autoIncrementKeyIsAssignedKeptOnReplaceAndIgnoredOnConflict() {
        DbConversationStatusDao dao = session.getDbConversationStatusDao();
        DbConversationStatus status = new DbConversationStatus();
        status.setUserId(5);
        status.setConversionId("c");
        status.setMaxBenReadId(1L);
        dao.insertWithoutAutoIncCols(status);
        dao.insertWithoutAutoIncCols(status);

        DbConversationStatus stored = dao.selectByKey(2);
        stored.setMaxBenReadId(9L);
        dao.insertOrReplace(stored);
        DbConversationStatus other = new DbConversationStatus(2, 5, "other", 0L, 0L, 0L);
        dao.insertOrIgnoreInTx(Arrays.asList(other));

        assertEquals(Long.valueOf(9L), dao.selectByKey(2).getMaxBenReadId());
        assertEquals("c", dao.selectByKey(2).getConversionId());
        assertEquals(2, dao.queryBuilder().list().size());
    }
}
