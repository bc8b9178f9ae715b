package com.fenlabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import com.fenlabex.baseinfo.ChatBubbleInfoManager;
import com.fenlabex.start.Device;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ChatBubbleSettingActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;
import stubserver.Store;

/** A downloaded bubble whose zip does not match the md5 its list gives is dropped and not offered. */
@RunWith(RobolectricTestRunner.class)
public class BubbleRulesTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void wrongMd5IsNotOffered() {
        Store.User a;
        Store.Bubble sea;
        a = talk.user("pass11", "Ann");
        synchronized (server.store) {
            server.store.bubbles.remove("sun");
            sea = server.store.bubbles.get("sea");
            sea.md5 = MD5.compute("something else");
        }
        talk.launch();
        talk.logIn(a.id, "pass11");
        device.waitFor("the sea zip fetched", () -> sea.downloads == 1);
        device.click(R.id.tab_settings);
        device.click(R.id.chat_pops);
        ChatBubbleSettingActivity bubbles = device.waitForScreen(ChatBubbleSettingActivity.class);
        ListView list = (ListView) bubbles.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, ChatBubbleInfoManager.getSingleton().getInfos().size());
        assertNull(ChatBubbleInfoManager.getSingleton().getInfoByType("sea", false));
    }
}
