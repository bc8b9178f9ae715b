package com.fenlabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.cooliris.media.CropImage;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ChatListForForwardMsgActivity;
import com.fenlabex.view.activity.CreateChatForForwardMsgActivity;
import com.fenlabex.view.activity.LaunchActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * Messages of another user arriving on the channel, with the chat list's rows and hide, history
 * paging, typing and read marks, a face and a built-in sticker sent from the emoticon panel, and a
 * forward to a friend picked for a new chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatChannelTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void channelListPagingAndEmoticons() {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        Store.User c = talk.user("pass33", "Cid");
        talk.friends(a, b);
        synchronized (server.store) {
            b.friends.add(c.id);
        }
        for (int i = 1; i <= 25; i++) {
            talk.send(a, b, "m" + i);
        }
        talk.launch();
        LaunchActivity main = talk.logIn(b.id, "pass22");
        View list = main.findViewById(R.id.main_chatting_lv);
        device.waitFor("Ann's row", () -> Talk.find(list, "Ann") != null);
        assertNotNull(Talk.find(list, main.getString(R.string.chat_msg_set_avatar)));
        assertNotNull(Talk.find(list, main.getString(R.string.chat_msg_mobile_contacts)));
        assertEquals(25, ChatMsgInfoManager.getSingleton().findMsgBySessionId(a.id).getUnreadCount());

        row(list, main.getString(R.string.chat_msg_set_avatar)).performClick();
        device.settle();
        device.choose(main.getString(R.string.choose_from_album));
        shadowOf(main).receiveResult(new Intent(Intent.ACTION_PICK).setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(Talk.picture(main))));
        device.waitForScreen(CropImage.class);
        device.click(R.id.save);
        device.waitFor("the set avatar row gone", () -> Talk.find(list, main.getString(R.string.chat_msg_set_avatar)) == null);
        assertTrue(b.avatar.startsWith("http://127.0.0.1"));

        row(list, "Ann").performLongClick();
        device.settle();
        device.choose(main.getString(R.string.hide));
        device.waitFor("Ann's row hidden", () -> Talk.find(list, "Ann") == null);
        talk.send(a, b, "m26");
        device.waitFor("Ann's row back", () -> Talk.find(list, "m26") != null);
        assertEquals(1, ChatMsgInfoManager.getSingleton().findMsgBySessionId(a.id).getUnreadCount());

        talk.openChat("Ann");
        ListView messages = talk.messages();
        device.waitFor("the newest page", () -> count(messages) == 21);
        messages.performItemClick(messages.getChildAt(0), 0, 0);
        device.waitFor("the older page", () -> count(messages) == 26);
        talk.send(a, b, "m27");
        device.waitFor("m27 in the chat", () -> Talk.find(talk.chat().getView(), "m27") != null);
        device.waitFor("the read mark", () -> talk.call(a, "chat/history", "id=" + b.id + "&type=friend&prev_id=0&count=1")
                .getIntValue("max_been_read_id") == lastId(a, b));

        talk.call(a, "chat/setTyping", "conversationId=" + b.id + "&typeId=0");
        device.waitFor("Ann typing", () -> String.valueOf(main.getSupportActionBar().getSubtitle())
                .equals(main.getString(R.string.chat_typing)));

        talk.tap(R.id.btn_face);
        View faces = talk.chat().getView().findViewById(R.id.face_panel);
        ((ViewGroup) grid(faces, 7).getChildAt(0)).findViewById(R.id.image).performClick();
        String face = ((android.widget.TextView) talk.chat().getView().findViewById(R.id.input_txt)).getText().toString();
        talk.tap(R.id.btn_send);
        device.waitFor("the face at Ann", () -> face.equals(last(a, b).getString("text")));

        GridView tabs = (GridView) faces.findViewById(R.id.gridView);
        tabs.performItemClick(tabs.getChildAt(2), 2, 2);
        device.settle();
        grid(faces, 4).getChildAt(0).findViewById(R.id.imageView1).performClick();
        device.waitFor("the sticker at Ann", () -> last(a, b).getJSONObject("images") != null);
        assertEquals("cat_01.gif", last(a, b).getJSONObject("images").getString("sticker"));

        talk.tap(R.id.btn_face);
        messages.setSelection(27);
        device.settle();
        Talk.find(talk.chat().getView(), "m27").performLongClick();
        device.choose(main.getString(R.string.forward));
        ChatListForForwardMsgActivity forward = device.waitForScreen(ChatListForForwardMsgActivity.class);
        ListView rows = (ListView) forward.findViewById(R.id.main_chatting_lv);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        CreateChatForForwardMsgActivity pick = device.waitForScreen(CreateChatForForwardMsgActivity.class);
        device.waitFor("Cid to pick", () -> Talk.find(pick.getWindow().getDecorView(), "Cid") != null);
        Talk.find(pick.getWindow().getDecorView(), "Cid").performClick();
        shadowOf(pick).clickMenuItem(R.id.ok);
        device.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitFor("m27 at Cid", () -> talk.history(c, b).size() == 1);
        assertEquals("m27", last(c, b).getString("text"));
    }

    private static int count(ListView list) {
        return list.getCount() - list.getHeaderViewsCount();
    }

    private JSONObject last(Store.User a, Store.User b) {
        JSONArray h = talk.history(a, b);
        return h.getJSONObject(h.size() - 1).getJSONObject("msg");
    }

    private int lastId(Store.User a, Store.User b) {
        JSONArray h = talk.history(a, b);
        return h.getJSONObject(h.size() - 1).getJSONObject("msg").getIntValue("messageId");
    }

    /** The row of the chat list that shows text. */
    private static View row(View list, String text) {
        View v = Talk.find(list, text);
        while (v.getId() != R.id.content) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The shown grid of columns columns under v. */
    private static GridView grid(View v, int columns) {
        if (v instanceof GridView && v.isShown() && ((GridView) v).getNumColumns() == columns) {
            return (GridView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = grid(((ViewGroup) v).getChildAt(i), columns);
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }
}
