package com.fenlabex.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.InviteFriendsActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.activity.NewFriendsActivity;
import com.fenlabex.view.profile.ProfileCard;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * Refused requests: Bob, whom Ann blocked, finds her and asks to be her friend; then he adds Cid, a
 * match of his phone book who takes no requests, from the new friends. The app shows each refusal
 * and neither gets a request.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedRequestTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void refusedRequests() throws Exception {
        Store.User a, b, c;
        synchronized (server.store) {
            a = server.store.addUser("", MD5.compute("pass11"), "Ann");
            b = server.store.addUser("", MD5.compute("pass22"), "Bob");
            c = server.store.addUser("+12025551003", MD5.compute("pass33"), "Cid");
            a.blocked.add(b.id);
            c.allowFriend = "0";
        }
        talk.call(b, "uploadcontacts", "contacts=" + URLEncoder.encode("{\"contacts\":[{\"iphone\":\"+12025551003\",\"name\":\"Cid\"}]}", "UTF-8"));
        talk.launch();
        talk.logIn(b.id, "pass22");
        device.click(R.id.tab_friends);
        device.elapse(1000);
        Friends.tapRow(device, R.id.friend_lv, "Invite and find friends");
        device.waitForScreen(InviteFriendsActivity.class);
        device.click(R.id.search_friend);
        device.type(R.id.edit_findbyid, "" + a.id);
        device.click(R.id.search_btn);
        ProfileCard card = device.waitForScreen(ProfileCard.class);
        device.waitFor("the add button", () -> Talk.find(card.getWindow().getDecorView(), "Add friend") != null);
        Talk.find(card.getWindow().getDecorView(), "Add friend").performClick();
        device.settle();
        device.clickInDialog(R.id.sdl__positive_button);
        assertRefused(card);
        assertEquals(0, a.requests.size());
        card.finish();
        device.waitForScreen(InviteFriendsActivity.class).finish();
        device.waitForScreen(LaunchActivity.class);

        Friends.tapRow(device, R.id.friend_lv, "New friends");
        NewFriendsActivity list = device.waitForScreen(NewFriendsActivity.class);
        device.waitFor("Cid's match", () -> Talk.find(list.getWindow().getDecorView(), "Cid") != null);
        device.click(R.id.button_add);
        device.clickInDialog(R.id.sdl__positive_button);
        assertRefused(list);
        assertEquals(0, c.requests.size());
    }

    /** The refusal's alert shows the server's reason; the user closes it. */
    private void assertRefused(Activity screen) {
        device.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Device.texts(refusal.getWindow().getDecorView()).contains(screen.getString(R.string.ERROR_CODE_10005)));
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
    }
}
