package com.fenlabex.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.videoalbum.LocalAlbumActivity;
import com.fenlabex.videoalbum.VideoAlbumChooseFriendActivity;
import com.fenlabex.videoalbum.VideoAlbumShareActivity;
import com.fenlabex.videoalbum.group.VideoAlbumChooseGroupActivity;
import com.fenlabex.videoalbum.group.VideoAlbumEditGroupActivity;
import com.fenlabex.videoalbum.group.VideoAlbumEditGroupListActivity;
import com.fenlabex.videoalbum.group.VideoAlbumGroupDatabaseHelper;
import com.fenlabex.videoalbum.service.Album;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * Posting to a chosen group from the start (a class of its own: the album the app keeps is one
 * user's for the process).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedGroupJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    /** Ann makes a group of Bob on the share screen, renames it, and posts to it: Bob sees the post, Dan (also her friend) does not. */
    @Test
    public void postToAGroup() throws Exception {
        Store.User ann = talk.user("pass11", "Ann");
        Store.User bob = talk.user("pass22", "Bob");
        Store.User dan = talk.user("pass44", "Dan");
        talk.friends(ann, bob, dan);
        String hashId = Album.put(server, ann, 0xffcc6633, 480, 640);
        talk.launch();
        LaunchActivity main = talk.logIn(ann.id, "pass11");
        device.click(R.id.tab_social_frame);
        device.waitFor("the empty tab", () -> main.findViewById(R.id.send_post) != null
                && main.findViewById(R.id.send_post).isShown());
        main.findViewById(R.id.send_post).performClick();
        LocalAlbumActivity album = device.waitForScreen(LocalAlbumActivity.class);
        device.waitFor("the album's picture", () -> FeedJourneyTest.tile(album, hashId) != null);
        FeedJourneyTest.tile(album, hashId).performClick();
        device.settle();
        album.findViewById(R.id.share).performClick();
        VideoAlbumShareActivity share = device.waitForScreen(VideoAlbumShareActivity.class);
        device.type(R.id.msg, "Just for Bob");

        device.click(R.id.btn_selected_linear);
        VideoAlbumChooseGroupActivity groups = device.waitForScreen(VideoAlbumChooseGroupActivity.class);
        tap(groups, groups.getString(R.string.feed_edit_groups));
        VideoAlbumEditGroupListActivity mine = device.waitForScreen(VideoAlbumEditGroupListActivity.class);
        mine.findViewById(R.id.share).performClick();
        VideoAlbumChooseFriendActivity pick = device.waitForScreen(VideoAlbumChooseFriendActivity.class);
        device.waitFor("Bob to pick", () -> Talk.find(pick.getWindow().getDecorView(), "Bob") != null);
        tap(pick, "Bob");
        shadowOf(pick).clickMenuItem(R.id.done);
        device.settle();
        pick.recreate(); // turned with the name dialog open: it comes back with the group
        device.settle();
        device.clickInDialog(R.id.sdl__positive_button);

        // She renames it: Edit groups, the group's row, its name row, the rename dialog.
        device.waitForScreen(VideoAlbumChooseGroupActivity.class);
        tap(groups, groups.getString(R.string.feed_edit_groups));
        tap(device.waitForScreen(VideoAlbumEditGroupListActivity.class), "group(1)");
        VideoAlbumEditGroupActivity edit = device.waitForScreen(VideoAlbumEditGroupActivity.class);
        device.click(R.id.btn_selected_linear);
        edit.recreate();
        device.settle();
        edit = (VideoAlbumEditGroupActivity) device.top();
        Talk.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "group").setText("Bob only");
        device.clickInDialog(R.id.sdl__positive_button);
        assertEquals("Bob only", ((TextView) edit.findViewById(R.id.text)).getText().toString());
        shadowOf(edit).clickMenuItem(android.R.id.home);
        shadowOf(device.waitForScreen(VideoAlbumChooseGroupActivity.class)).clickMenuItem(android.R.id.home);
        device.waitForScreen(VideoAlbumShareActivity.class);
        assertNotNull(Talk.find(share.getWindow().getDecorView(), "Bob only(1)"));
        assertEquals("Bob only", new VideoAlbumGroupDatabaseHelper(share).queryList().get(0).getName());
        share.findViewById(R.id.share).performClick();
        device.waitForScreen(LaunchActivity.class);
        device.waitFor("the post", () -> Talk.find(main.findViewById(R.id.social_pull_refresh_list), "Just for Bob") != null);

        JSONObject seen = feed(bob).getJSONArray("feeds").getJSONObject(0);
        assertEquals("Just for Bob", seen.getJSONObject("content").getString("text"));
        assertEquals(6, seen.getIntValue("privacy"));
        assertEquals(0, feed(dan).getJSONArray("feeds").size());
    }

    /** Taps the row of a screen that shows text, as a finger would (the first view under it that takes taps). */
    private void tap(Activity screen, String text) {
        View v = Talk.find(screen.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        device.settle();
    }

    private JSONObject feed(Store.User u) {
        return talk.call(u, "oauth/fetchFeed", "feedId=-1&type=pre");
    }
}
