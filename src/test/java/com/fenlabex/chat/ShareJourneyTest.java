package com.fenlabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson2.JSONArray;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ChatListForShareActivity;
import com.fenlabex.view.activity.CreateChatForShareActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * Sharing into a chat from another app: a text goes to the conversation picked in the chat list,
 * a picture to a friend picked for a new chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void shareTextAndPicture() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        Store.User c = talk.user("pass33", "Cid");
        synchronized (server.store) {
            a.friends.add(b.id);
            a.friends.add(c.id);
        }
        talk.send(b, a, "hi Ann");
        talk.launch();
        talk.logIn(a.id, "pass11");

        device.deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
        ChatListForShareActivity pick = device.waitForScreen(ChatListForShareActivity.class);
        ListView rows = (ListView) pick.findViewById(R.id.main_chatting_lv);
        device.waitFor("Bob's row", () -> Talk.find(rows, "Bob") != null);
        View bob = Talk.find(rows, "Bob");
        while (bob.getParent() != rows) {
            bob = (View) bob.getParent();
        }
        rows.performItemClick(bob, rows.getPositionForView(bob), 0);
        device.settle();
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the text at Bob", () -> last(b, a).getString("text").equals("look at this"));
        device.waitFor("Bob's chat", () -> talk.chat() != null && talk.chat().isResumed());

        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg");
        picture.getParentFile().mkdirs();
        Files.move(Talk.picture(device.top()).toPath(), picture.toPath());
        device.deliver(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
        ChatListForShareActivity again = device.waitForScreen(ChatListForShareActivity.class);
        ListView list = (ListView) again.findViewById(R.id.main_chatting_lv);
        device.waitFor("the new chat row", () -> Talk.find(list, again.getString(R.string.new_chat)) != null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        CreateChatForShareActivity friends = device.waitForScreen(CreateChatForShareActivity.class);
        device.waitFor("Cid to pick", () -> Talk.find(friends.getWindow().getDecorView(), "Cid") != null);
        Talk.find(friends.getWindow().getDecorView(), "Cid").performClick();
        shadowOf(friends).clickMenuItem(R.id.ok);
        device.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitFor("the picture at Cid", () -> talk.history(c, a).size() == 1 && last(c, a).getJSONObject("images") != null);
        assertEquals(320, last(c, a).getJSONObject("images").getJSONObject("original_size").getIntValue("width"));
        assertTrue(talk.history(b, a).size() == 2);
    }

    private com.alibaba.fastjson2.JSONObject last(Store.User u, Store.User other) {
        JSONArray h = talk.history(u, other);
        return h.getJSONObject(h.size() - 1).getJSONObject("msg");
    }
}
