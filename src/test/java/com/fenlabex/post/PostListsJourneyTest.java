package com.fenlabex.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.chat.Talk;
import com.fenlabex.notify.Zone;
import com.fenlabex.start.Device;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.notify.Notifications;
import com.fenlabex.view.post.PostDetail;
import com.fenlabex.view.social.TagHotList;
import com.fenlabex.view.social.TagTopList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/** A #tag of a post opens the tag's hot posts, and from there its top posts by day. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostListsJourneyTest {
    private static final String PICTURE = "[{\"type\":0,\"hashid\":\"H\",\"width\":640,\"height\":480,\"dc\":\"\"}]";
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void tagHotAndTopLists() throws Exception {
        Store.User ann, bob;
        Store.Post mine;
        long old;
        ann = talk.user("pass11", "Ann");
        bob = talk.user("pass22", "Bob");
        talk.friends(ann, bob);
        synchronized (server.store) {
            Store.Post waves = server.store.addPost(ann.id);
            waves.text = "Waves #beach";
            waves.media = PICTURE.replace("H", "a1");
            waves.time -= 3 * 86400;
            waves.likes.add(bob.id);
            waves.likes.add(ann.id);
            old = waves.time;
            server.store.addPost(ann.id).text = "Hills #hiking";
            mine = server.store.addPost(bob.id);
            mine.text = "Sunset at the #beach";
            mine.media = PICTURE.replace("H", "b2");
        }
        talk.call(ann, "statuses/comment", "id=" + mine.id + "&comment=so+warm&temp_id=t1&reply_comment=0");
        talk.launch();
        LaunchActivity main = talk.logIn(bob.id, "pass22");
        Zone.arrived(device, server, bob);
        // Opened by the zone's intent: the friend space would parse these posts' pictures on the
        // main thread, which waits for the album service (FeedBean.setJsonNew).
        main.startActivity(new Intent(main, Notifications.class).putExtra("type", "notifications"));
        ListView list = (ListView) device.waitForScreen(Notifications.class).findViewById(R.id.notification_list);
        device.waitFor("Ann's comment", () -> Talk.find(list, "so warm") != null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        PostDetail detail = device.waitForScreen(PostDetail.class);
        device.waitFor("the post", () -> Talk.find(detail.getWindow().getDecorView(), "Sunset") != null);

        TextView text = Talk.find(detail.getWindow().getDecorView(), "Sunset");
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        TagHotList hot = device.waitForScreen(TagHotList.class);
        device.waitFor("the hot posts", () -> Talk.find(hot.getWindow().getDecorView(), "Show #beach Top") != null);
        device.waitFor("the hot posts", () -> SocialManager.getInstance().hotCommList.size() == 2);
        assertEquals("Waves #beach", SocialManager.getInstance().hotCommList.get(0).s_text);
        assertNotNull(Talk.find(hot.getWindow().getDecorView(), "2"));

        ((View) Talk.find(hot.getWindow().getDecorView(), "Show #beach Top").getParent()).performClick();
        TagTopList top = device.waitForScreen(TagTopList.class);
        device.waitFor("today's top", () -> Talk.find(top.getWindow().getDecorView(), "Today") != null);
        String day = new java.text.SimpleDateFormat("MMM yyyy", java.util.Locale.US).format(new java.util.Date(old * 1000));
        assertNotNull(Talk.find(top.getWindow().getDecorView(), day));

        // Back on the post, its #tag opens the hot posts once again, not once per visit.
        top.finish();
        device.settle();
        hot.finish();
        device.waitForScreen(PostDetail.class);
        links[0].onClick(text);
        device.waitForScreen(TagHotList.class).finish();
        device.settle();
        assertTrue(device.top() instanceof PostDetail);
    }
}
