package com.fenlabex.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.activity.NewFriendsActivity;
import com.fenlabex.view.profile.ProfileCard;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The friends tab from the start: the new friends row while a request waits, the user, his friends
 * by letter; a friend's row opens his profile card, the new friends row the requests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsTabJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void friendsTab() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        Store.User c = talk.user("pass33", "Cid");
        Store.User d = talk.user("pass44", "Dan");
        talk.friends(a, b, c);
        talk.call(d, "friends/sayhi", "target=" + a.id + "&msg=Hi+Ann&type=search");
        talk.launch();
        talk.logIn(a.id, "pass11");
        device.click(R.id.tab_friends);
        device.elapse(1000);
        device.waitFor("the friends", () -> Talk.find(device.top().findViewById(R.id.friend_lv), "Cid") != null);
        assertEquals(List.of("Invite and find friends", "New friends", "1", "Ann", "B", "Bob", "C", "Cid"),
                Device.texts(device.top().findViewById(R.id.friend_lv)));
        tapRow(R.id.friend_lv, "Bob");
        ProfileCard card = device.waitForScreen(ProfileCard.class);
        assertTrue(Device.texts(card.getWindow().getDecorView()).contains("ID : " + b.id));
        card.finish();
        device.waitForScreen(LaunchActivity.class);
        tapRow(R.id.friend_lv, "New friends");
        NewFriendsActivity requests = device.waitForScreen(NewFriendsActivity.class);
        assertTrue(Device.texts(requests.getWindow().getDecorView()).contains("Dan"));
    }

    private void shot(String name) throws Exception {
        new File("target/friends").mkdirs();
        Device.savePng(device.top().getWindow().getDecorView(), "target/friends/" + name + ".png");
    }

    private void tapRow(int listId, String text) {
        Friends.tapRow(device, listId, text);
    }
}
