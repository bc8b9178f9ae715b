package com.fenlabex.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.InviteFriendsActivity;
import com.fenlabex.view.profile.ProfileCard;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;
import stubserver.Store;

/** A user whom Ann blocked finds her and asks to be her friend: the app shows the refusal and Ann gets nothing. */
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
    public void blockedUsersRequestIsRefused() {
        Store.User a, b;
        synchronized (server.store) {
            a = server.store.addUser("", MD5.compute("pass11"), "Ann");
            b = server.store.addUser("", MD5.compute("pass22"), "Bob");
            a.blocked.add(b.id);
        }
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
        device.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Device.texts(refusal.getWindow().getDecorView()).contains(card.getString(R.string.ERROR_CODE_10005)));
        assertEquals(0, a.requests.size());
    }
}
