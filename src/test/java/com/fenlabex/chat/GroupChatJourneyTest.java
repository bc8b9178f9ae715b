package com.fenlabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.alibaba.fastjson2.JSONArray;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.CreateTempChatActivity;
import com.fenlabex.view.activity.InviteFriendsToChatActivity;
import com.fenlabex.view.activity.LaunchActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * A group chat from the start: Ann, in her chat with Bob, invites Cid from the "+" panel, names
 * the new group, and writes to it; Bob and Cid have the message, and Cid's list and chat show the
 * group with it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void createGroupAndWrite() {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        Store.User c = talk.user("pass33", "Cid");
        talk.friends(a, b, c);
        talk.send(b, a, "hi Ann");
        talk.launch();
        talk.logIn(a.id, "pass11");
        talk.openChat("Bob");
        plus(R.string.group_chat);
        InviteFriendsToChatActivity invite = device.waitForScreen(InviteFriendsToChatActivity.class);
        device.waitFor("Cid to pick", () -> Talk.find(invite.getWindow().getDecorView(), "Cid") != null);
        Talk.find(invite.getWindow().getDecorView(), "Cid").performClick();
        shadowOf(invite).clickMenuItem(R.id.ok);
        CreateTempChatActivity name = device.waitForScreen(CreateTempChatActivity.class);
        device.type(R.id.text, "Trip");
        shadowOf(name).clickMenuItem(R.id.ok);
        device.waitFor("the group's chat", () -> device.top() instanceof LaunchActivity && talk.chat() != null
                && talk.chat().isResumed() && "Trip".equals(String.valueOf(
                ((LaunchActivity) device.top()).getSupportActionBar().getTitle())));
        Store.Group g;
        synchronized (server.store) {
            g = server.store.groups().iterator().next();
        }
        assertEquals("Trip", g.name);
        assertEquals(java.util.Set.of(a.id, b.id, c.id), g.members);
        talk.sendText("hello all");
        device.waitFor("the text in the group", () -> last(b, g).equals("hello all") && last(c, g).equals("hello all"));

        LaunchActivity.logout(device.top());
        LaunchActivity main = talk.logIn(c.id, "pass33");
        device.waitFor("the group's row", () -> Talk.find(main.getWindow().getDecorView(), "hello all") != null);
        talk.openChat("Trip");
        device.waitFor("the text in Cid's chat", () -> Talk.find(talk.chat().getView(), "hello all") != null);
        assertEquals(ChatSessionInfo.Type.Discuss, talk.chat().getInfo().getType());
        assertNotNull(Talk.find(talk.chat().getView(), "Ann"));
    }

    /** Taps an item of the chat's "+" panel. */
    private void plus(int label) {
        talk.tap(R.id.btn_more);
        GridView menu = (GridView) talk.chat().getView().findViewById(R.id.menu_panel);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).equals(label)) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        device.settle();
    }

    /** The text of the group's last message as member u has it. */
    private String last(Store.User u, Store.Group g) {
        JSONArray h = talk.call(u, "chat/history", "id=" + g.id + "&type=discuss&prev_id=0&count=50").getJSONArray("history");
        return h.isEmpty() ? "" : h.getJSONObject(h.size() - 1).getJSONObject("msg").getString("text");
    }
}
