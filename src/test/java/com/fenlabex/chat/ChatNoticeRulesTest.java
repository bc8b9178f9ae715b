package com.fenlabex.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlabex.baseinfo.ChatSessionSettingInfoManager;
import com.fenlabex.start.Device;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;
import stubserver.Store;

/** The notice choices made on another phone are read back at login (ChatSessionSettingInfoManager). */
@RunWith(RobolectricTestRunner.class)
public class ChatNoticeRulesTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void noticeChoicesAreReadBackAtLogin() {
        Store.User cat = talk.user("pass11", "Cat");
        Store.User dan = talk.user("pass11", "Dan");
        synchronized (server.store) {
            cat.friends.add(dan.id);
        }
        Store.User[] u = {cat, dan};
        int gid = talk.call(dan, "group/updateDiscName", "discId=clientSessionId:1&client_time=1&message_id=m1"
                + "&discName=Band&discussUids=" + cat.id).getIntValue("discId");
        talk.call(u[0], "friends/setFriendsNotification", "friend_uid=" + u[1].id + "&isReceive=0");
        talk.call(u[0], "chat/setRecvPushInApp", "gid=" + gid + "&type=discuss&state=1");
        talk.launch();
        talk.logIn(u[0].id, "pass11");
        ChatSessionSettingInfoManager settings = ChatSessionSettingInfoManager.getSingleton();
        device.waitFor("the choices read", settings::isNewest);
        assertFalse(settings.isPushOpen(u[1].id));
        assertFalse(settings.isInappOpen(gid));
        assertTrue(settings.isInappOpen(u[1].id));
    }
}
