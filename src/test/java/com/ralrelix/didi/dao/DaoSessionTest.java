package com.ralrelix.didi.dao;

import static org.junit.Assert.assertEquals;

import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.data.db.DataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DAOs on Robolectric's SQLite through DataHelper, under the manifest's Application. */
@RunWith(RobolectricTestRunner.class)
public class DaoSessionTest {

    @Before
    public void setUp() {
        LoginInfo.getSingleton().setId(5);
        DataHelper.deleteTable();
    }

    /** The job: chat messages are stored as the chat screen stores them and read back as it pages. */
    @Test
    public void chatItemsAreWrittenAndReadBackForTheSession() {
        List<ChatItem> sent = new ArrayList<ChatItem>();
        for (int id = 1; id <= 3; id++) {
            sent.add(item(id, "c" + id, "text " + id));
        }
        DataHelper.insertOrUpdateChatItems(sent);
        ChatItem failed = item(0, "c9", "unsent");
        failed.setSendState(ChatItem.SendState.SendFailed);
        DataHelper.insertOrUpdateChatItem(failed);

        assertEquals(Arrays.asList("text 3", "text 2"), texts(DataHelper.getSendChatItemList(7, 3, 2)));
        assertEquals(Arrays.asList("unsent"),
                texts(DataHelper.getChatItemListByMsgState(7, ChatItem.SendState.SendFailed)));

        DataHelper.delChatItems(7, Arrays.asList(3, 8));
        assertEquals(Arrays.asList("text 2", "text 1"), texts(DataHelper.getSendChatItemList(7, 9, 20)));
    }

    /** The chat list: one row per user and session, hidden rows left out, each user sees only his own. */
    @Test
    public void chatListRowsAreKeyedByUserAndSession() {
        DataHelper.InsertChatMsgCache(10, 1, false, "old");
        DataHelper.InsertChatMsgCache(30, 1, false, "new");
        DataHelper.InsertChatMsgCache(20, 2, true, "hidden");

        assertEquals(Arrays.asList("new"), DataHelper.GetChatMsgsCache(false, 500));
        assertEquals(20, DataHelper.GetChatMsgCache(2).getMsgId());
        LoginInfo.getSingleton().setId(6);
        assertEquals(0, DataHelper.GetChatMsgsCache(false, 500).size());
    }

    /** Read and send marks only rise; the auto-increment row is updated in place. */
    @Test
    public void conversationStatusCountersOnlyRise() {
        DataHelper.updateConverastionStatus(new DbConversationStatus(0, 0, "c", 10L, 5L, 1L));
        DataHelper.updateConverastionStatus(new DbConversationStatus(0, 0, "c", 8L, 7L, 2L));
        DataHelper.updateConverastionStatus(new DbConversationStatus(0, 0, "c", 8L, 7L, 3L));

        List<DbConversationStatus> all = DataHelper.getAllConversationStatus();
        assertEquals(1, all.size());
        DbConversationStatus st = all.get(0);
        assertEquals(Arrays.asList(10L, 7L, 2L), Arrays.asList(st.getMaxBenReadId(), st.getMaxSendOkId(),
                st.getLastUpdateTime()));
    }

    private static ChatItem item(int serverMsgId, String clientMsgId, String text) {
        ChatItem item = ChatItem.createChatItemByMsgType(ChatItem.MsgType.Text);
        item.setServerSessionId(7);
        item.setChatType(ChatSessionInfo.Type.Single);
        item.setServerMsgId(serverMsgId);
        item.setClientMsgId(clientMsgId);
        item.setOwner_uid(5);
        item.setMsg_text(text);
        return item;
    }

    private static List<String> texts(List<ChatItem> items) {
        List<String> texts = new ArrayList<String>();
        for (ChatItem item : items) {
            texts.add(item.getMsgText());
        }
        return texts;
    }
}
