package com.fenlabex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenlabex.start.Device;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.InviteFriendsToChatActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.post.VoicePhotoMaker;
import com.fenlabex.ui.more.ChatBackground;
import com.fenlabex.ui.more.ChatBackgroundChoose;
import com.fenlabex.ui.more.ChatOption;

import java.io.File;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The chat options of a group from the start: Bob made a group with Ann; Ann, from the chat's
 * action bar, turns its push and in-app notices off, renames it, picks a preset background that
 * the chat then shows and then one from the album, invites Dan through the "+" cell, and leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatOptionJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void groupOptions() {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        Store.User d = talk.user("pass44", "Dan");
        synchronized (server.store) {
            a.friends.add(b.id);
            a.friends.add(d.id);
        }
        int gid = talk.call(b, "group/updateDiscName", "discId=clientSessionId:1&client_time=1&message_id=m1"
                + "&discName=Trip&discussUids=" + a.id).getIntValue("discId");
        Store.Group g = server.store.group(gid);
        talk.call(b, "chat/sendBin&type=discuss&has_picture=0&has_voice=0&msg_id=s1&to=" + gid, "msg_text=see+you");
        talk.launch();
        talk.logIn(a.id, "pass11");
        talk.openChat("Trip");

        ChatOption option = options();
        device.waitFor("the members", () -> Talk.find(option.getWindow().getDecorView(), "Bob") != null);
        option.findViewById(R.id.chat_option_push).performClick();
        option.findViewById(R.id.chat_option_inapp).performClick();
        device.waitFor("the notices off on the server", () -> inAppOff(a, gid) && !pushOn(a, gid));

        device.click(R.id.chat_option_edit_topic);
        android.app.AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Beach");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitFor("the new name on the server", () -> name(g).equals("Beach"));

        device.click(R.id.chat_option_background);
        device.waitForScreen(ChatBackground.class);
        device.click(R.id.chat_background_choose);
        ChatBackgroundChoose choose = device.waitForScreen(ChatBackgroundChoose.class);
        AdapterView<?> presets = (AdapterView<?>) choose.findViewById(R.id.listView);
        presets.performItemClick(presets.getAdapter().getView(2, null, presets), 2, 2);
        device.click(R.id.done_button);
        device.waitForScreen(LaunchActivity.class);
        assertEquals(2, DigiApplication.getSingleton().getChatBgType(gid));
        assertEquals(R.drawable.bg3, DigiApplication.getSingleton().getChatBgResId(gid));
        assertNotNull(((ImageView) talk.chat().getView().findViewById(R.id.view_bg)).getDrawable());

        options();
        device.click(R.id.chat_option_background);
        ChatBackground album = device.waitForScreen(ChatBackground.class);
        device.click(R.id.chat_background_album);
        shadowOf(album).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(Talk.picture(album))));
        device.waitForScreen(VoicePhotoMaker.class);
        device.click(R.id.btn_done);
        device.waitForScreen(LaunchActivity.class);
        assertEquals(1, DigiApplication.getSingleton().getChatBgType(gid));
        assertTrue(new File(DigiApplication.getSingleton().getChatBgFileName(gid)).isFile());

        ChatOption again = options();
        GridView cells = (GridView) again.findViewById(R.id.chat_option_member_list);
        int plus = cells.getAdapter().getCount() - 1;
        cells.performItemClick(cells.getAdapter().getView(plus, null, cells), plus, plus);
        InviteFriendsToChatActivity invite = device.waitForScreen(InviteFriendsToChatActivity.class);
        device.waitFor("Dan to pick", () -> Talk.find(invite.getWindow().getDecorView(), "Dan") != null);
        Talk.find(invite.getWindow().getDecorView(), "Dan").performClick();
        shadowOf(invite).clickMenuItem(R.id.ok);
        device.waitForScreen(LaunchActivity.class);
        device.waitFor("Dan in the group", () -> members(g).contains(d.id));

        options();
        device.click(R.id.chat_option_btn_quit);
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("Ann out of the group", () -> members(g).equals(Set.of(b.id, d.id)));
        device.waitFor("back at the chat list", () -> talk.chat() == null || !talk.chat().isAdded());
        assertFalse(members(g).contains(a.id));
        assertTrue(talk.call(b, "chat/history", "id=" + gid + "&type=discuss&prev_id=0&count=50")
                .toString().contains("leave_disc"));
    }

    /** Opens the chat's options from its action bar. */
    private ChatOption options() {
        shadowOf(device.top()).clickMenuItem(R.id.action_group);
        return device.waitForScreen(ChatOption.class);
    }

    private boolean pushOn(Store.User u, int gid) {
        synchronized (server.store) {
            return u.pushGroups.contains(gid);
        }
    }

    private boolean inAppOff(Store.User u, int gid) {
        synchronized (server.store) {
            return u.inAppOffGroups.contains(gid);
        }
    }

    private String name(Store.Group g) {
        synchronized (server.store) {
            return g.name;
        }
    }

    private Set<Integer> members(Store.Group g) {
        synchronized (server.store) {
            return Set.copyOf(g.members);
        }
    }
}
