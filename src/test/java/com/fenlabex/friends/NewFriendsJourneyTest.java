package com.fenlabex.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.NewFriendsActivity;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewFriendsJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    /**
     * Bob asks Ann to be friends while her app runs: the request comes over the channel as a
     * notification, which opens the new friends; Ann accepts and both are friends. Her phone book
     * also suggests Cid: she turns the phone while greeting him, and the greeting still goes.
     */
    @Test
    public void newFriends() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        Store.User c = talk.user("pass33", "Cid");
        synchronized (server.store) {
            a.suggested.put(c.id, new JSONObject().fluentPut("time", System.currentTimeMillis() / 1000 - 60)
                    .fluentPut("req_content", "").fluentPut("from_type", 6).fluentPut("suggest_type", 0));
        }
        talk.launch();
        talk.logIn(a.id, "pass11");
        talk.call(b, "friends/sayhi", "target=" + a.id + "&msg=Hi+Ann&type=search");
        NotificationManager notifications = (NotificationManager) device.top().getSystemService(Context.NOTIFICATION_SERVICE);
        device.waitFor("the request's notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bob wants to be your friend", shadowOf(n).getContentText().toString());
        n.contentIntent.send();
        NewFriendsActivity list = device.waitForScreen(NewFriendsActivity.class);
        device.waitFor("Bob's request", () -> Talk.find(list.getWindow().getDecorView(), "Hi Ann") != null);
        shot("newfriends");
        device.click(R.id.button_accept);
        device.waitFor("Ann and Bob friends", () -> a.friends.contains(b.id) && b.friends.contains(a.id));
        assertTrue(FriendInfoManager.getSingleton().isFriend(b.id));

        View row = Talk.find(list.getWindow().getDecorView(), "Cid");
        while (row.findViewById(R.id.button_add) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.button_add).performClick();
        device.settle();
        list.recreate();
        device.settle();
        ((TextView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.sdl__customPanel)).getChildAt(0)).setText("Hi Cid");
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("Ann's greeting", () -> c.requests.containsKey(a.id));
        assertEquals("Hi Cid", c.requests.get(a.id).getString("req_content"));
    }

    private void shot(String name) throws Exception {
        new File("target/friends").mkdirs();
        Device.savePng(device.top().getWindow().getDecorView(), "target/friends/" + name + ".png");
    }

    private void tapRow(int listId, String text) {
        Friends.tapRow(device, listId, text);
    }
}
