package com.fenlabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.alibaba.fastjson2.JSONArray;
import com.fenlabex.baseinfo.CacheChatBubbleInfo;
import com.fenlabex.baseinfo.ChatBubbleInfoManager;
import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ChatBubbleSettingActivity;
import com.fenlabex.view.activity.LaunchActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * Chat bubbles from the settings tab: the bubbles the server lists are downloaded, checked and
 * unzipped; Ann picks one, and her next message carries its name and shows in it at Bob's.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void chooseBubbleAndWrite() {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        talk.friends(a, b);
        talk.send(b, a, "hi Ann");
        talk.launch();
        LaunchActivity main = talk.logIn(a.id, "pass11");
        device.click(R.id.tab_settings);
        device.click(R.id.chat_pops);
        ChatBubbleSettingActivity bubbles = device.waitForScreen(ChatBubbleSettingActivity.class);
        ListView list = (ListView) bubbles.findViewById(R.id.list);
        device.waitFor("the two bubbles downloaded", () -> list.getAdapter().getCount() == 2);
        list.getChildAt(0).findViewById(R.id.second).findViewById(R.id.image).performClick();
        device.settle();
        assertEquals("sun", ChatBubbleInfoManager.getSingleton().getCurInfo().getType());
        assertTrue(ChatBubbleInfoManager.getSingleton().getCurInfo() instanceof CacheChatBubbleInfo);
        bubbles.finish();
        device.waitForScreen(LaunchActivity.class);
        device.click(R.id.tab_chat_messages);
        talk.openChat("Bob");
        talk.sendText("in the sun");
        device.waitFor("the text at Bob", () -> last(b, a).getString("text").equals("in the sun"));
        assertEquals("sun", last(b, a).getString("bubbleName"));

        LaunchActivity.logout(main);
        talk.logIn(b.id, "pass22");
        talk.openChat("Ann");
        device.waitFor("Ann's text", () -> Talk.find(talk.chat().getView(), "in the sun") != null);
        ListView messages = talk.messages();
        ChatItem item = (ChatItem) messages.getItemAtPosition(messages.getCount() - 1);
        assertEquals("sun", item.getBubbleType());
        assertEquals("sun", ChatBubbleInfoManager.getSingleton().getInfoByType(item.getBubbleType(), true).getType());
    }

    private com.alibaba.fastjson2.JSONObject last(Store.User u, Store.User other) {
        JSONArray h = talk.history(u, other);
        return h.getJSONObject(h.size() - 1).getJSONObject("msg");
    }
}
