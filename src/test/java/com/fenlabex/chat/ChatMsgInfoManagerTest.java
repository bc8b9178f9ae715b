package com.fenlabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatMsgInfoManager.ItemListType;
import com.fenlabex.baseinfo.ChatMsgInfoManager.ItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat list's rules for unread counts, order and a login's rows. */
@RunWith(RobolectricTestRunner.class)
public class ChatMsgInfoManagerTest {
    private final ChatMsgInfoManager manager = ChatMsgInfoManager.getSingleton();

    private static ItemType row(int session, int lastId, long time, int unread) {
        ItemType item = new ItemType();
        item.setSessionId(session);
        item.setType("pvp_chat");
        item.setId(lastId);
        item.setTime(time);
        item.setUnreadCount(unread);
        return item;
    }

    @Test
    public void unreadCountsFollowTheSessionsRowAndTheReadMark() {
        ItemListType cache = new ItemListType();
        cache.add(row(7, 5, 100, 2));
        manager.onGetDataCache(cache);

        ItemType incoming = row(7, 6, 200, 0);
        manager.setUnreadCount(incoming, true);
        assertEquals(3, incoming.getUnreadCount());
        manager.setUnreadCount(incoming, false);
        assertEquals(2, incoming.getUnreadCount());
        ItemType other = row(8, 1, 50, 0);
        manager.setUnreadCount(other, true);
        assertEquals(1, other.getUnreadCount());

        manager.updateUnreadCount(7, 4);
        assertEquals(2, manager.findMsgBySessionId(7).getUnreadCount());
        manager.updateUnreadCount(7, 5);
        assertEquals(0, manager.findMsgBySessionId(7).getUnreadCount());

        manager.addNotiChatMsg(other);
        assertEquals(8, manager.getDataList().get(1).getSessionId());
        manager.addNotiChatMsg(incoming);
        assertEquals(7, manager.getDataList().get(0).getSessionId());
        assertEquals(3, manager.getUnreadNum());

        manager.onGetDataCache(new ItemListType());
        assertNull(manager.findMsgBySessionId(7));
    }
}
