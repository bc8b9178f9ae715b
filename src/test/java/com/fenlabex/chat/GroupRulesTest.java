package com.fenlabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.ChatSessionSettingInfoManager;
import com.fenlabex.start.Device;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The rules under the group chat and its options: another's message is notified unless its chat's
 * push is off; a member who left gets no more of the group's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    private Store.User[] users(String... names) {
        Store.User[] out = new Store.User[names.length];
        synchronized (server.store) {
            for (int i = 0; i < names.length; i++) {
                out[i] = server.store.addUser("", MD5.compute("pass11"), names[i]);
            }
            out[0].friends.add(out[1].id);
            out[1].friends.add(out[0].id);
        }
        return out;
    }

    private int group(Store.User by, Store.User with, String name) {
        return talk.call(by, "group/updateDiscName", "discId=clientSessionId:1&client_time=1&message_id=m1&discName="
                + name + "&discussUids=" + with.id).getIntValue("discId");
    }

    private void write(Store.User from, int gid, String text) {
        talk.call(from, "chat/sendBin&type=discuss&has_picture=0&has_voice=0&msg_id=s" + System.nanoTime()
                + "&to=" + gid, "msg_text=" + text);
    }

    @Test
    public void mutedChatIsNotNotifiedAndWhoLeftGetsNoMore() {
        Store.User[] u = users("Ann", "Bob");
        int gid = group(u[1], u[0], "Trip");
        talk.launch();
        talk.logIn(u[0].id, "pass11");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notes = shadowOf(manager);
        write(u[1], gid, "one");
        device.waitFor("the notice of one", () -> notes.getNotification(R.id.chat_noti) != null);
        assertEquals("one", notes.getNotification(R.id.chat_noti).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        manager.cancelAll();
        ChatSessionSettingInfoManager.getSingleton().setPushOpen(gid, false);
        write(u[1], gid, "two");
        device.waitFor("two in the list", () -> "two".equals(ChatMsgInfoManager.getSingleton().findMsgBySessionId(gid).getLastText()));
        assertEquals(0, notes.size());

        talk.send(u[0], u[1], "hi Bob");
        device.waitFor("Bob's row", () -> ChatMsgInfoManager.getSingleton().findMsgBySessionId(u[1].id) != null);
        ChatSessionInfo session = ChatSessionInfoManager.getSingleton().createOrGetSessionByServerId(gid, ChatSessionInfo.Type.Discuss);
        session.exitDisc();
        device.waitFor("Ann out", () -> !server.store.group(gid).members.contains(u[0].id));
        write(u[1], gid, "three");
        talk.send(u[1], u[0], "after");
        device.waitFor("after from Bob", () -> "after".equals(ChatMsgInfoManager.getSingleton().findMsgBySessionId(u[1].id).getLastText()));
        assertFalse("three".equals(ChatMsgInfoManager.getSingleton().findMsgBySessionId(gid) == null ? null
                : ChatMsgInfoManager.getSingleton().findMsgBySessionId(gid).getLastText()));
        assertTrue(talk.call(u[1], "chat/history", "id=" + gid + "&type=discuss&prev_id=0&count=50").toString().contains("three"));
    }
}
