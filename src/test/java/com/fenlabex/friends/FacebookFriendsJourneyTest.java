package com.fenlabex.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.InviteFriendsActivity;
import com.fenlabex.view.profile.ProfileCard;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The Facebook tab of the invite screen: with no sign-in service, Connect ends in the app's own
 * Facebook error; the tab keeps its connect button and the screen's other tabs still work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookFriendsJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void connectWithoutSignIn() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        talk.launch();
        talk.logIn(a.id, "pass11");
        device.click(R.id.tab_friends);
        device.elapse(1000);
        Friends.tapRow(device, R.id.friend_lv, "Invite and find friends");
        InviteFriendsActivity invite = device.waitForScreen(InviteFriendsActivity.class);
        device.click(R.id.facebook_friends);
        device.elapse(1000);
        device.click(R.id.button_connect);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Facebook", Device.texts(error.getWindow().getDecorView()).get(0));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        shot("facebook");
        assertEquals(View.VISIBLE, invite.findViewById(R.id.layout_connect).getVisibility());

        device.click(R.id.search_friend);
        device.type(R.id.edit_findbyid, "" + b.id);
        device.click(R.id.search_btn);
        device.waitForScreen(ProfileCard.class);
    }

    private void shot(String name) throws Exception {
        new File("target/friends").mkdirs();
        Device.savePng(device.top().getWindow().getDecorView(), "target/friends/" + name + ".png");
    }
}
