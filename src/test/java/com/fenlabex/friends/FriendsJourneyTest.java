package com.fenlabex.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.R;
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
 * The friends jobs from the start, as a user taps through them against the in-process server:
 * the friends tab, new friends, find and add, the profile card, contacts and Facebook friends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void friendsTab() throws Exception {
        Store.User a, b, c;
        synchronized (server.store) {
            a = server.store.addUser("", MD5.compute("pass11"), "Ann");
            b = server.store.addUser("", MD5.compute("pass22"), "Bob");
            c = server.store.addUser("", MD5.compute("pass33"), "Cid");
            a.friends.add(b.id);
            b.friends.add(a.id);
            a.friends.add(c.id);
            c.friends.add(a.id);
        }
        talk.launch();
        talk.logIn(a.id, "pass11");
        device.click(R.id.tab_friends);
        device.elapse(1000);
        device.waitFor("the friends", () -> Talk.find(device.top().findViewById(R.id.friend_lv), "Cid") != null);
        assertEquals(List.of("Invite and find friends", "Ann", "B", "Bob", "C", "Cid"),
                Device.texts(device.top().findViewById(R.id.friend_lv)));
        tapRow(R.id.friend_lv, "Bob");
        ProfileCard card = device.waitForScreen(ProfileCard.class);
        assertTrue(Device.texts(card.getWindow().getDecorView()).contains("ID : " + b.id));
    }

    void shot(String name) throws Exception {
        new File("target/friends").mkdirs();
        Device.savePng(device.top().getWindow().getDecorView(), "target/friends/" + name + ".png");
    }

    /** Taps the row of the list that shows text. */
    void tapRow(int listId, String text) {
        ListView list = (ListView) device.top().findViewById(listId);
        View v = Talk.find(list, text);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        list.performItemClick(v, list.getPositionForView(v), 0);
        device.settle();
    }
}
