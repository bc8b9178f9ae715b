package com.fenlabex.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fenlabex.chat.Talk;
import com.fenlabex.notify.Zone;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.notify.Notifications;
import com.fenlabex.view.post.PostDetail;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The post menu's rules: a muted post makes no notification, comments turned off are refused and
 * the reply bar says so, the link copies; on a friend's post the menu reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class PostDetailRulesTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void muteCommentsOffCopyAndReport() {
        Store.User ann, bob;
        Store.Post mine, hers;
        ann = talk.user("pass11", "Ann");
        bob = talk.user("pass22", "Bob");
        talk.friends(ann, bob);
        synchronized (server.store) {
            mine = server.store.addPost(bob.id);
            mine.text = "My garden";
            hers = server.store.addPost(ann.id);
            hers.text = "Her kitchen";
        }
        talk.call(ann, "statuses/like", "id=" + mine.id + "&action=1");
        talk.launch();
        LaunchActivity main = talk.logIn(bob.id, "pass22");
        PostDetail detail = openFromNotification(main, bob, "My garden");
        // A text-only post: its text bar shows the menu's control alone, none that nothing binds.
        assertNull(detail.findViewById(R.id.text_container).findViewById(R.id.post_setting));

        device.click(R.id.post_setting_txt);
        device.choose(main.getString(R.string.report_disable_noti));
        device.waitFor("the mute", () -> {
            synchronized (server.store) {
                return server.store.mutedPosts.getOrDefault(bob.id, java.util.Set.of()).contains(mine.id);
            }
        });
        talk.call(ann, "statuses/comment", "id=" + mine.id + "&comment=muted+one&temp_id=t1&reply_comment=0");
        talk.call(ann, "statuses/comment", "id=" + hers.id + "&comment=told+one&temp_id=t2&reply_comment=0");
        talk.call(bob, "statuses/comment", "id=" + hers.id + "&comment=mine+too&temp_id=t3&reply_comment=0");
        JSONArray list = talk.call(bob, "notifications/list", "count=20").getJSONArray("list");
        assertEquals(1, list.size());
        assertEquals("noti_feed_like", list.getJSONObject(0).getString("type"));

        device.click(R.id.post_setting_txt);
        device.choose(main.getString(R.string.report_disable_comments));
        device.waitFor("the closed comments", () -> detail.findViewById(R.id.disable_comment).isShown());
        JSONObject refused = talk.call(ann, "statuses/comment", "id=" + mine.id + "&comment=late&temp_id=t4&reply_comment=0");
        assertEquals(10005, refused.getIntValue("error_code"));

        device.click(R.id.post_setting_txt);
        device.choose(main.getString(R.string.report_copy));
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://posts.example/p/" + mine.id, clip.getPrimaryClip().getItemAt(0).getText().toString());
        detail.finish();
        device.settle();
        device.top().finish();
        device.settle();

        long bobs = hers.comments.values().stream().filter(c -> c.author == bob.id).findFirst().get().id;
        talk.call(ann, "statuses/comment", "id=" + hers.id + "&comment=thanks+Bob&temp_id=t5&reply_comment=" + bobs);
        PostDetail friends = openFromNotification(main, bob, "Her kitchen");
        device.click(R.id.post_setting_txt);
        device.choose(main.getString(R.string.report));
        device.choose(main.getString(R.string.report_spam));
        device.waitFor("the report", () -> {
            synchronized (server.store) {
                return server.store.reports.size() == 1 && server.store.reports.get(0).getLongValue("feed_id") == hers.id;
            }
        });
        assertTrue(friends.findViewById(R.id.disable_comment).getVisibility() != View.VISIBLE);
    }

    /** Once it has come in, opens the user's newest notification's post from the notification list. */
    private PostDetail openFromNotification(LaunchActivity main, Store.User user, String text) {
        Zone.arrived(device, server, user);
        main.startActivity(new Intent(main, Notifications.class).putExtra("type", "notifications"));
        Notifications noti = device.waitForScreen(Notifications.class);
        ListView list = (ListView) noti.findViewById(R.id.notification_list);
        device.waitFor("a notification", () -> list.getChildCount() > 0 && list.getAdapter().getCount() > 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        PostDetail detail = device.waitForScreen(PostDetail.class);
        device.waitFor("the post", () -> Talk.find(detail.getWindow().getDecorView(), text) != null);
        return detail;
    }
}
