package com.fenlabex.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;

import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FollowYouActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.notify.Notifications;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * A friend follows the user while the app runs: the friend space's notification zone counts it, its
 * list shows it (and opening it marks it read), and the user follows back; the next notice is counted
 * alone.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void followedNotificationAndFollowBack() throws Exception {
        Store.User ann = talk.user("pass11", "Ann");
        Store.User bob = talk.user("pass22", "Bob");
        talk.friends(ann, bob);
        Store.Post post;
        synchronized (server.store) {
            post = server.store.addPost(bob.id);
            post.text = "Hello";
        }
        talk.launch();
        LaunchActivity main = talk.logIn(bob.id, "pass22");
        talk.call(ann, "follow/add", "uid=" + bob.id);
        Zone.arrived(device, server, bob);
        assertEquals(1, FeedNotiInfo.getSingleton().getNotiFeedNum());
        ListView list = Zone.open(device, main);
        Notifications noti = device.waitForScreen(Notifications.class);
        device.waitFor("Ann's notification", () -> Talk.find(list, "Ann") != null);
        assertEquals(0, FeedNotiInfo.getSingleton().getNotiFeedNum());
        device.waitFor("the read mark", () -> {
            synchronized (server.store) {
                return server.store.noticesRead.getOrDefault(bob.id, 0L) == 1L;
            }
        });
        View zone = main.findViewById(R.id.zone_linear);
        assertEquals(View.GONE, zone.getVisibility());
        assertNotNull(Talk.find(list, noti.getString(R.string.followed_you)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        FollowYouActivity follow = device.waitForScreen(FollowYouActivity.class);
        device.waitFor("Ann's row", () -> Talk.find(follow.getWindow().getDecorView(), "Ann") != null);
        Talk.find(follow.getWindow().getDecorView(), follow.getString(R.string.follow)).performClick();
        device.waitFor("the follow back", () -> {
            synchronized (server.store) {
                return bob.follows.contains(ann.id);
            }
        });
        talk.call(ann, "statuses/like", "id=" + post.id + "&action=1");
        device.waitFor("the next notice", () -> zone.getVisibility() == View.VISIBLE);
        assertNotNull(Talk.find(zone, main.getString(R.string.feed_one_message, 1)));
        synchronized (server.store) {
            assertEquals(1L, (long) server.store.noticesRead.get(bob.id));
        }
    }
}
