package com.fenlabex.friends;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.fenlabex.chat.Talk;
import com.fenlabex.notify.Zone;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FollowReqActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.notify.Notifications;
import com.fenlabex.view.profile.ProfileCard;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * Ann approves her followers: Bob asks to follow her, her notifications (opened as the friend
 * space's notification zone opens them) list his request, and she accepts it on his profile card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FollowRequestJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void acceptFollowRequest() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        synchronized (server.store) {
            a.allowFollow = "0";
        }
        talk.call(b, "follow/add", "uid=" + a.id);
        talk.launch();
        LaunchActivity main = talk.logIn(a.id, "pass11");
        Zone.arrived(device, server, a);
        main.startActivity(new Intent(main, Notifications.class).putExtra("type", "notifications"));
        Notifications noti = device.waitForScreen(Notifications.class);
        ListView list = (ListView) noti.findViewById(R.id.notification_list);
        device.waitFor("Bob's request", () -> Talk.find(list, "Bob") != null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        FollowReqActivity requests = device.waitForScreen(FollowReqActivity.class);
        device.waitFor("Bob's row", () -> Talk.find(requests.getWindow().getDecorView(), "Bob") != null);
        shot("followreq");
        requests.findViewById(R.id.layout_info).performClick();
        ProfileCard card = device.waitForScreen(ProfileCard.class);
        device.waitFor("the accept button", () -> Talk.find(card.getWindow().getDecorView(), "Accept") != null);
        shot("acceptfollow");
        Talk.find(card.getWindow().getDecorView(), "Accept").performClick();
        device.waitFor("Bob following Ann", () -> b.follows.contains(a.id));
        assertTrue(a.followRequests.isEmpty());
    }

    private void shot(String name) throws Exception {
        new File("target/friends").mkdirs();
        Device.savePng(device.top().getWindow().getDecorView(), "target/friends/" + name + ".png");
    }
}
