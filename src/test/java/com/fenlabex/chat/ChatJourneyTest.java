package com.fenlabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson2.JSONArray;
import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.multiplemedia.image.gallery.ImageGalleryActivity;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ChatListForForwardMsgActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.activity.WelcomeActivity;
import com.fenlabex.view.modules.LoadBarImageView;
import com.fenlabex.view.post.VoicePhotoMaker;

import net.frakbot.imageviewex.ImageViewNext;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The chat jobs from the start, as users go through them against the in-process server: A sends
 * B a text, a picture from the album and a voice message; B's chat list shows the conversation
 * with its unread count, B's chat shows all three and plays the voice, and A typing only until her
 * next message (no typing from before B logged in); B forwards the text to a
 * third account; A deletes a message and it goes from A's chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void sendForwardAndDelete() {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        Store.User c = talk.user("pass33", "Cid");
        talk.friends(a, b);
        talk.send(b, a, "hi Ann");
        talk.send(c, b, "hi Bob");
        talk.launch();

        LaunchActivity main = talk.logIn(a.id, "pass11");
        talk.openChat("Bob");
        talk.sendText("hello Bob");
        talk.tap(R.id.btn_more);
        GridView menu = (GridView) talk.chat().getView().findViewById(R.id.menu_panel);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).equals(R.string.photos)) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        device.settle();
        shadowOf(main).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(Talk.picture(main))));
        device.waitForScreen(VoicePhotoMaker.class);
        device.click(R.id.btn_done);
        talk.tap(R.id.btn_speak);
        hold(talk.chat().getView().findViewById(R.id.press_to_speak_btn), 200); // too short: not sent
        hold(talk.chat().getView().findViewById(R.id.press_to_speak_btn), 1000);
        device.waitFor("three messages on the server", () -> talk.history(b, a).size() == 4);
        JSONArray sent = talk.history(b, a);
        assertEquals("hello Bob", sent.getJSONObject(1).getJSONObject("msg").getString("text"));
        assertEquals(320, sent.getJSONObject(2).getJSONObject("msg").getJSONObject("images")
                .getJSONObject("original_size").getIntValue("width"));
        assertEquals(1, sent.getJSONObject(3).getJSONObject("msg").getJSONObject("voice").getIntValue("voice_time"));
        assertTrue(Device.texts(talk.messages()).contains("1\""));

        LaunchActivity.logout(main);
        LaunchActivity mainB = talk.logIn(b.id, "pass22");
        device.waitFor("Ann's row", () -> Talk.find(mainB.getWindow().getDecorView(), "Ann") != null);
        assertEquals(3, ChatMsgInfoManager.getSingleton().findMsgBySessionId(a.id).getUnreadCount());
        assertTrue(Device.texts(mainB.getWindow().getDecorView()).contains("3"));
        talk.openChat("Ann");
        device.waitFor("Ann's three messages", () -> types().size() == 4);
        assertEquals(List.of(ChatItem.MsgType.Text, ChatItem.MsgType.Text, ChatItem.MsgType.Picture,
                ChatItem.MsgType.Voice), types());
        assertEquals(0, ChatMsgInfoManager.getSingleton().findMsgBySessionId(a.id).getUnreadCount());
        ListView list = talk.messages();
        ImageViewNext picture = ((LoadBarImageView) list.getChildAt(list.getChildCount() - 2)
                .findViewById(R.id.chatting_content_image)).getImageView();
        device.waitFor("the picture", picture::isLoadFinish);
        assertEquals(160, picture.getDrawable().getIntrinsicWidth()); // 320 wide, halved for its 180-pixel box
        list.getChildAt(list.getChildCount() - 2).findViewById(R.id.chatting_content_image).performClick();
        device.waitForScreen(ImageGalleryActivity.class).finish();
        device.waitForScreen(LaunchActivity.class);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.chat_item_background_ll).performClick();
        device.waitFor("the voice played", () -> talk.history(a, b).getJSONObject(3).getJSONObject("msg")
                .getJSONObject("voice").getIntValue("is_voice_played") == 1);
        assertNull(mainB.getSupportActionBar().getSubtitle()); // no typing note left from before Bob came
        talk.call(a, "chat/setTyping", "conversationId=" + b.id + "&typeId=0");
        device.waitFor("Ann typing", () -> mainB.getSupportActionBar().getSubtitle() != null);
        talk.send(a, b, "bye");
        device.waitFor("the typing note gone", () -> mainB.getSupportActionBar().getSubtitle() == null);

        Talk.find(talk.chat().getView(), "hello Bob").performLongClick();
        device.choose(mainB.getString(R.string.forward));
        ChatListForForwardMsgActivity forward = device.waitForScreen(ChatListForForwardMsgActivity.class);
        device.waitFor("Cid's row", () -> Talk.find(forward.getWindow().getDecorView(), "Cid") != null);
        View cid = Talk.find(forward.getWindow().getDecorView(), "Cid");
        ListView rows = (ListView) forward.findViewById(R.id.main_chatting_lv);
        while (cid.getParent() != rows) {
            cid = (View) cid.getParent();
        }
        rows.performItemClick(cid, rows.getPositionForView(cid), 0);
        device.settle();
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the text at Cid", () -> {
            JSONArray h = talk.history(c, b);
            return h.size() == 2 && "hello Bob".equals(h.getJSONObject(1).getJSONObject("msg").getString("text"));
        });

        LaunchActivity.logout(device.top());
        device.waitForScreen(WelcomeActivity.class);
        main = talk.logIn(a.id, "pass11");
        talk.openChat("Bob");
        device.waitFor("the text", () -> Talk.find(talk.chat().getView(), "hello Bob") != null);
        Talk.find(talk.chat().getView(), "hello Bob").performLongClick();
        device.choose(main.getString(R.string.delete));
        assertNull(Talk.find(talk.chat().getView(), "hello Bob"));
        device.waitFor("the text deleted on the server", () -> talk.history(a, b).getJSONObject(1)
                .getJSONObject("msg").getIntValue("msg_status") == 1);
    }

    private List<ChatItem.MsgType> types() {
        List<ChatItem.MsgType> out = new ArrayList<>();
        ListView list = talk.messages();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            out.add(((ChatItem) list.getItemAtPosition(i)).getMsgType());
        }
        return out;
    }

    /** Holds a finger on the view for ms. */
    private void hold(View v, long ms) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            device.settle();
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        device.settle();
    }
}
