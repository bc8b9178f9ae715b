package com.fenlabex.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson2.JSONArray;
import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.notify.Notifications;
import com.fenlabex.view.profile.ProfileCard;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * What the notification list rests on: a notification that arrives on the channel counts for the
 * friend space, a friend request's row opens the asker's card, and a deleted notification stays
 * gone when the list is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void countFriendRowAndDelete() {
        Store.User bob = talk.user("pass22", "Bob");
        Store.User cid = talk.user("pass33", "Cid");
        Store.User dan = talk.user("pass44", "Dan");
        talk.launch();
        LaunchActivity main = talk.logIn(bob.id, "pass22");
        talk.call(dan, "follow/add", "uid=" + bob.id);
        device.waitFor("the count", () -> FeedNotiInfo.getSingleton().getNotiFeedNum() == 1);
        talk.call(cid, "friends/sayhi", "target=" + bob.id + "&msg=hello+bob");
        device.waitFor("the second", () -> FeedNotiInfo.getSingleton().getNotiFeedNum() == 2);

        ListView list = open(main);
        device.waitFor("Cid's request", () -> Talk.find(list, "hello bob") != null);
        assertNotNull(Talk.find(list, "Dan"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ProfileCard card = device.waitForScreen(ProfileCard.class);
        assertEquals(cid.id, card.getIntent().getIntExtra("USER_ID", 0));
        card.finish();
        device.waitForScreen(Notifications.class);

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        device.settle();
        device.choose(main.getString(R.string.delete));
        assertNull(Talk.find(list, "Dan"));
        JSONArray left = talk.call(bob, "notifications/list", "count=20").getJSONArray("list");
        assertEquals(1, left.size());
        assertEquals("noti_friend", left.getJSONObject(0).getString("type"));
        device.top().finish();
        device.settle();

        ListView again = open(main);
        device.waitFor("the list again", () -> Talk.find(again, "hello bob") != null);
        assertNull(Talk.find(again, "Dan"));
    }

    private ListView open(LaunchActivity main) {
        main.startActivity(new Intent(main, Notifications.class));
        Notifications noti = device.waitForScreen(Notifications.class);
        return (ListView) noti.findViewById(R.id.notification_list);
    }
}
