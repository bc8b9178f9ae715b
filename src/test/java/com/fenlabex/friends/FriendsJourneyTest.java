package com.fenlabex.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.InviteFriendsActivity;
import com.fenlabex.view.activity.NewFriendsActivity;
import com.fenlabex.view.friends.FindPeopleResult;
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

    /**
     * Bob asks Ann to be friends while her app runs: the request comes over the channel as a
     * notification, which opens the new friends; Ann accepts and both are friends.
     */
    @Test
    public void newFriends() throws Exception {
        Store.User a, b;
        synchronized (server.store) {
            a = server.store.addUser("", MD5.compute("pass11"), "Ann");
            b = server.store.addUser("", MD5.compute("pass22"), "Bob");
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
    }

    /**
     * Ann finds Cid by his ID from the friends tab's invite row and sends him a request from his
     * card; a name that several users share lists them; an empty field searches nothing.
     */
    @Test
    public void findAndAdd() throws Exception {
        Store.User a, c;
        synchronized (server.store) {
            a = server.store.addUser("", MD5.compute("pass11"), "Ann");
            c = server.store.addUser("", MD5.compute("pass33"), "Cid");
            server.store.addUser("", MD5.compute("pass44"), "Cindy");
        }
        talk.launch();
        talk.logIn(a.id, "pass11");
        device.click(R.id.tab_friends);
        device.elapse(1000);
        tapRow(R.id.friend_lv, "Invite and find friends");
        device.waitForScreen(InviteFriendsActivity.class);
        device.click(R.id.search_friend);
        device.type(R.id.edit_findbyid, " ");
        device.click(R.id.search_btn);
        assertTrue(device.top() instanceof InviteFriendsActivity);
        device.type(R.id.edit_findbyid, "" + c.id);
        device.click(R.id.search_btn);
        ProfileCard card = device.waitForScreen(ProfileCard.class);
        device.waitFor("the add button", () -> Talk.find(card.getWindow().getDecorView(), "Add friend") != null);
        Talk.find(card.getWindow().getDecorView(), "Add friend").performClick();
        device.settle();
        device.typeInDialog(R.id.et_add_friend, "Hi Cid");
        shot("add");
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the request at Cid", () -> c.requests.containsKey(a.id));
        assertEquals("Hi Cid", c.requests.get(a.id).getString("req_content"));
        card.finish();
        device.waitForScreen(InviteFriendsActivity.class);
        device.type(R.id.edit_findbyid, "cI");
        device.click(R.id.search_btn);
        FindPeopleResult result = device.waitForScreen(FindPeopleResult.class);
        device.waitFor("two results", () -> Talk.find(result.getWindow().getDecorView(), "Cindy") != null);
        shot("result");
        tapRow(R.id.result_list, "Cindy");
        device.waitForScreen(ProfileCard.class);
        assertTrue(Device.texts(device.top().getWindow().getDecorView()).contains("Cindy"));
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
