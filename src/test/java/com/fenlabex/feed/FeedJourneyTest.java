package com.fenlabex.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.cooliris.media.CropImage;
import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.videoalbum.LocalAlbumActivity;
import com.fenlabex.videoalbum.VideoAlbumShareActivity;
import com.fenlabex.videoalbum.service.Album;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.activity.WelcomeActivity;
import com.fenlabex.view.profile.Profile;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The friend space from the start, against the in-process server: Ann (the app) and her friend
 * Bob post; Cid, who is no friend of Ann's, posts too. Each test is one job, then the rules the
 * jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;
    private Store.User ann, bob, cid;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    /** The app keeps one FeedsManager a process (each test here is a new install): drop the last test's. */
    @Before
    public void freshFeeds() throws Exception {
        Field instance = FeedsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Each test logs in afresh. */
    @After
    public void logOut() {
        LaunchActivity.logout(device.top());
        device.waitForScreen(WelcomeActivity.class);
    }

    /** The tab lists Ann's and her friends' posts (not Cid's); a tap on the tab reloads it; the header's avatar opens her feed and its background sets her cover. */
    @Test
    public void friendSpaceTab() throws Exception {
        users();
        post(bob, "Sunset at the pier", 1);
        post(cid, "Stranger things", 1);
        LaunchActivity main = openTab();
        waitForPost("Sunset at the pier");
        assertNull(Talk.find(list(), "Stranger things"));
        shot("tab");

        post(bob, "Morning run", 1);
        device.click(R.id.tab_social_frame);
        waitForPost("Morning run");
        assertTrue(list().getPositionForView(Talk.find(list(), "Morning run"))
                < list().getPositionForView(Talk.find(list(), "Sunset at the pier")));

        main.findViewById(R.id.fs_headicon).performClick();
        Profile mine = device.waitForScreen(Profile.class);
        assertEquals("Ann", mine.getSupportActionBar().getTitle());
        mine.finish();
        device.waitForScreen(LaunchActivity.class);

        main.findViewById(R.id.fs_headview_background).performClick();
        device.settle();
        device.choose(main.getString(R.string.choose_from_album));
        shadowOf(main).receiveResult(new Intent(Intent.ACTION_PICK).setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(Talk.picture(main))));
        device.waitForScreen(CropImage.class);
        device.click(R.id.save);
        device.waitFor("the cover uploaded", () -> ann.background.startsWith("http://127.0.0.1"));
    }

    /** With nothing posted yet, the tab opens the album: Ann picks a picture, writes, shares with all friends; her tab and Bob's feed show the post. */
    @Test
    public void post() throws Exception {
        users();
        String hashId = Album.put(server, ann, 0xff3366cc, 640, 480);
        LaunchActivity main = openTab();
        device.waitFor("the empty tab", () -> main.findViewById(R.id.send_post) != null
                && main.findViewById(R.id.send_post).isShown());
        main.findViewById(R.id.send_post).performClick();
        LocalAlbumActivity album = device.waitForScreen(LocalAlbumActivity.class);
        device.waitFor("the album's picture", () -> tile(album, hashId) != null);
        tile(album, hashId).performClick();
        device.settle();
        album.findViewById(R.id.share).performClick();
        VideoAlbumShareActivity share = device.waitForScreen(VideoAlbumShareActivity.class);
        device.type(R.id.msg, "Beach day");
        share.findViewById(R.id.share).performClick();
        device.waitForScreen(LaunchActivity.class);
        waitForPost("Beach day");
        shot("post");
        JSONObject seen = feed(bob).getJSONArray("feeds").getJSONObject(0);
        assertEquals("Beach day", seen.getJSONObject("content").getString("text"));
        assertEquals(hashId, seen.getJSONObject("content").getJSONArray("photo_hashids").getJSONObject(0).getString("hashid"));
        assertEquals(ann.id, seen.getIntValue("author"));
    }

    /** Ann likes Bob's post, comments on it, replies to Bob's comment and deletes her comment; Bob's feed shows what is left. */
    @Test
    public void likeAndComment() throws Exception {
        users();
        long id = post(bob, "Sunset at the pier", 1);
        talk.call(bob, "oauth/sendComment", "feedId=" + id + "&content=" + enc("Thanks all"));
        openTab();
        waitForPost("Sunset at the pier");

        row("Sunset at the pier").findViewById(R.id.like_icon).performClick();
        device.waitFor("the like", () -> likes(id).contains(ann.id));

        row("Sunset at the pier").findViewById(R.id.reply_ico).performClick();
        device.settle();
        comment("Lovely colours");
        device.waitFor("the comment", () -> comments(id).size() == 2);

        Talk.find(row("Sunset at the pier"), "Bob: Thanks all").performClick();
        device.settle();
        comment("You are welcome");
        device.waitFor("the reply", () -> comments(id).size() == 3);
        assertEquals(bob.id, comments(id).getJSONObject(2).getIntValue("reply_uid"));
        waitForPost("Ann " + main().getString(R.string.reply) + " Bob: You are welcome");
        shot("comments");

        Talk.find(row("Sunset at the pier"), "Ann: Lovely colours").performClick();
        device.settle();
        device.choose(main().getString(R.string.delete));
        device.waitFor("the comment deleted", () -> comments(id).size() == 2);
        assertNull(Talk.find(list(), "Ann: Lovely colours"));

        JSONObject seen = feed(bob).getJSONArray("feeds").getJSONObject(0);
        assertTrue(seen.getJSONArray("likes").contains(ann.id));
        assertEquals(2, seen.getJSONArray("comments").size());
    }

    /** Ann makes her post private, which takes it from Bob's feed, and deletes another. */
    @Test
    public void deleteAndPrivacy() throws Exception {
        users();
        long keep = post(ann, "Only for me soon", 1);
        long gone = post(ann, "A mistake", 1);
        openTab();
        waitForPost("A mistake");

        row("Only for me soon").findViewById(R.id.privacy_icon).performClick();
        device.settle();
        device.choose(main().getString(R.string.feed_set_as_privacy));
        device.waitFor("the post private", () -> server.store.posts.get(keep).privacy == 4);
        assertEquals(1, feed(bob).getJSONArray("feeds").size());

        row("A mistake").findViewById(R.id.post_delete_btn).performClick();
        device.settle();
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the post deleted", () -> server.store.posts.get(gone).deleted);
        assertNull(Talk.find(list(), "A mistake"));
        assertEquals(0, feed(bob).getJSONArray("feeds").size());
        assertNotNull(Talk.find(list(), "Only for me soon"));
    }

    /** An avatar in the feed opens that user's feed: Bob's posts that Ann may see. */
    @Test
    public void userFeed() throws Exception {
        users();
        post(bob, "Bob's first", 1);
        post(bob, "Bob's secret", 4);
        post(bob, "Bob's second", 1);
        post(ann, "Ann's own", 1);
        openTab();
        waitForPost("Bob's second");
        row("Bob's second").findViewById(R.id.post_avatar).performClick();
        Profile profile = device.waitForScreen(Profile.class);
        ListView list = (ListView) profile.findViewById(android.R.id.list);
        device.waitFor("Bob's posts", () -> posts(list).contains("Bob's first"));
        assertEquals(List.of("Bob's second", "Bob's first"), posts(list));
        assertEquals("Bob", profile.getSupportActionBar().getTitle());
        shot("profile");
    }

    /** Bob deletes his post while Ann's tab shows it: her comment fails and goes; a refresh takes the post away. */
    @Test
    public void commentOnDeletedPost() throws Exception {
        users();
        long id = post(bob, "Soon gone", 1);
        openTab();
        waitForPost("Soon gone");
        talk.call(bob, "oauth/deleteFeed", "feedId=" + id);

        row("Soon gone").findViewById(R.id.reply_ico).performClick();
        device.settle();
        comment("Too late");
        device.waitFor("the comment dropped", () -> Talk.find(list(), "Ann: Too late") == null);
        assertTrue(comments(id).isEmpty());

        device.click(R.id.tab_social_frame);
        device.waitFor("the post gone", () -> Talk.find(list(), "Soon gone") == null);
        assertTrue(FeedsManager.getInstance().isDeleted(id));
    }

    /** Twelve posts: the tab shows the newest ten, scrolling to the end loads the last two, and the list then ends. */
    @Test
    public void pagingPastTheLastPost() throws Exception {
        users();
        for (int i = 1; i <= 12; i++) {
            post(bob, "Post number " + i, 1);
        }
        openTab();
        waitForPost("Post number 12");
        assertEquals(10, FeedsManager.getInstance().getFeedListSize());
        scrollToEnd();
        device.waitFor("the older posts", () -> FeedsManager.getInstance().getFeedListSize() == 12);
        scrollToEnd();
        device.settle();
        assertEquals(12, FeedsManager.getInstance().getFeedListSize());
        assertEquals(View.VISIBLE, main().findViewById(R.id.listview_end).getVisibility());
    }

    private void users() {
        ann = talk.user("pass11", "Ann");
        bob = talk.user("pass22", "Bob");
        cid = talk.user("pass33", "Cid");
        talk.friends(ann, bob);
        talk.friends(bob, cid);
    }

    private LaunchActivity openTab() {
        talk.launch();
        LaunchActivity main = talk.logIn(ann.id, "pass11");
        device.click(R.id.tab_social_frame);
        return main;
    }

    private LaunchActivity main() {
        return (LaunchActivity) device.top();
    }

    private ListView list() {
        return (ListView) main().findViewById(R.id.social_pull_refresh_list);
    }

    private void waitForPost(String text) {
        device.waitFor(text, () -> Talk.find(list(), text) != null);
    }

    /** The row of the tab's list that shows text. */
    private View row(String text) {
        View v = Talk.find(list(), text);
        while (v.getParent() != list()) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The texts of the posts a list holds, top first. */
    private static List<String> posts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FeedBean) {
                texts.add(((FeedBean) item).rawText);
            }
        }
        return texts;
    }

    /** The album's tile that shows the picture. */
    static View tile(Activity album, String hashId) {
        ListView grid = (ListView) album.findViewById(R.id.list);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            for (int id : new int[] {R.id.first, R.id.second, R.id.third}) {
                View cell = grid.getChildAt(i).findViewById(id);
                Object info = cell == null ? null : cell.findViewById(R.id.image).getTag();
                if (info instanceof VideoAlbumUploadInfo && hashId.equals(((VideoAlbumUploadInfo) info).getMetaData().getHashId())) {
                    return cell;
                }
            }
        }
        return null;
    }

    private void comment(String text) {
        device.type(R.id.input_txt, text);
        device.click(R.id.btn_send);
    }

    private void scrollToEnd() {
        ListView list = list();
        list.setSelection(list.getCount() - 1);
        device.settle();
        ((FriendSpaceListView) list).onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        device.settle();
    }

    /** A post by u through the server, as another phone would send it; its id. */
    private long post(Store.User u, String text, int privacy) {
        return talk.call(u, "oauth/sendFeed", "content=" + enc(text) + "&private=" + privacy
                + "&temp_id=-" + System.nanoTime()).getLongValue("feed_id");
    }

    private JSONObject feed(Store.User u) {
        return talk.call(u, "oauth/fetchFeed", "feedId=-1&type=pre");
    }

    private JSONArray likes(long id) {
        return feed(bob).getJSONArray("feeds").stream().map(o -> (JSONObject) o)
                .filter(o -> o.getLongValue("feed_id") == id).findFirst().get().getJSONArray("likes");
    }

    private JSONArray comments(long id) {
        JSONObject detail = talk.call(bob, "oauth/feedDetail", "feedId=" + id);
        return detail.getJSONArray("feeds").isEmpty() ? new JSONArray()
                : detail.getJSONArray("feeds").getJSONObject(0).getJSONArray("comments");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private void shot(String name) throws Exception {
        new File("target/feed").mkdirs();
        Device.savePng(device.top().getWindow().getDecorView(), "target/feed/" + name + ".png");
    }
}
