package com.fenlabex.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FollowYouActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.notify.Notifications;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/** A friend follows the user: the friend space's notifications list it, and the user follows back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        Store.User ann, bob;
        synchronized (server.store) {
            ann = server.store.addUser("", MD5.compute("pass11"), "Ann");
            bob = server.store.addUser("", MD5.compute("pass22"), "Bob");
            ann.friends.add(bob.id);
            bob.friends.add(ann.id);
        }
        talk.call(ann, "follow/add", "uid=" + bob.id);
        talk.launch();
        LaunchActivity main = talk.logIn(bob.id, "pass22");
        main.startActivity(new Intent(main, Notifications.class).putExtra("type", "notifications"));
        Notifications noti = device.waitForScreen(Notifications.class);
        ListView list = (ListView) noti.findViewById(R.id.notification_list);
        device.waitFor("Ann's notification", () -> Talk.find(list, "Ann") != null);
        Device.savePng(noti.getWindow().getDecorView(), "target/notifications.png");
        assertNotNull(Talk.find(list, noti.getString(R.string.followed_you)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        FollowYouActivity follow = device.waitForScreen(FollowYouActivity.class);
        device.waitFor("Ann's row", () -> Talk.find(follow.getWindow().getDecorView(), "Ann") != null);
        Device.savePng(follow.getWindow().getDecorView(), "target/followyou.png");
        Talk.find(follow.getWindow().getDecorView(), follow.getString(R.string.follow)).performClick();
        device.waitFor("the follow back", () -> {
            synchronized (server.store) {
                return bob.follows.contains(ann.id);
            }
        });
    }
}
