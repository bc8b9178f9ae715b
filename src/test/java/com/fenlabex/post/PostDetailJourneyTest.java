package com.fenlabex.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenlabex.chat.Talk;
import com.fenlabex.notify.Zone;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.post.MyReplyItem;
import com.fenlabex.view.post.PostDetail;
import com.fenlabex.view.post.PostLikeList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * A friend likes and comments the user's post, by text and by voice: its notification opens the post
 * with them (the voice comment's length shown); the user comments by text and by voice, likes,
 * deletes the friend's comment (its Reply/Report and Delete side by side) and sees who liked it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostDetailJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void likedAndCommentedPost() throws Exception {
        Store.User ann, bob;
        Store.Post post;
        ann = talk.user("pass11", "Ann");
        bob = talk.user("pass22", "Bob");
        talk.friends(ann, bob);
        synchronized (server.store) {
            post = server.store.addPost(bob.id);
            post.text = "Sunset at the #beach";
        }
        talk.call(ann, "statuses/like", "id=" + post.id + "&action=1");
        talk.call(ann, "statuses/comment", "id=" + post.id + "&comment=lovely+colours&temp_id=t1&reply_comment=0");
        talk.call(ann, "statuses/CommentBin&id=" + post.id + "&has_voice=3&voice_type=high&temp_id=t2&reply_comment=0", "voice");
        talk.launch();
        LaunchActivity main = talk.logIn(bob.id, "pass22");
        Zone.arrived(device, server, bob);
        ListView list = Zone.open(device, main);
        device.waitFor("Ann's comment", () -> Talk.find(list, "lovely colours") != null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        PostDetail detail = device.waitForScreen(PostDetail.class);
        device.waitFor("the post", () -> Talk.find(detail.getWindow().getDecorView(), "Sunset") != null);
        device.waitFor("the comment", () -> Talk.find(detail.getWindow().getDecorView(), "lovely colours") != null);
        device.waitFor("Ann's voice comment's length", () -> Talk.find(detail.getWindow().getDecorView(), "3\"") != null);
        Device.savePng(detail.getWindow().getDecorView(), "target/postdetail.png");

        device.type(R.id.input_txt, "thanks Ann");
        device.click(R.id.btn_send);
        device.click(R.id.post_like_num_click_layout);
        device.click(R.id.btn_speak);
        hold(detail.findViewById(R.id.press_to_speak_btn), 2000);
        PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertFalse(hint.isShowing());
        hold(detail.findViewById(R.id.press_to_speak_btn), 60); // too short: refused
        assertTrue(Device.texts(hint.getContentView()).contains(detail.getString(R.string.record_too_short)));
        device.waitFor("Bob's comments and like", () -> {
            synchronized (server.store) {
                return post.comments.size() == 4 && post.likes.contains(bob.id) && server.store.voices.size() == 2;
            }
        });
        ListView replies = (ListView) detail.findViewById(R.id.reply_list);
        replies.setSelection(replies.getCount() - 1);
        device.settle();
        assertTrue(Device.texts(replies).contains("2\""));
        View annRow = row(detail, "lovely colours");
        annRow.performClick();
        device.settle();
        View bar = row(detail, "lovely colours");
        assertTrue(apart(bar.findViewById(R.id.comment_btn_report), bar.findViewById(R.id.comment_btn_delete)));
        bar.findViewById(R.id.comment_btn_delete).performClick();
        device.waitFor("the deleted comment", () -> {
            synchronized (server.store) {
                return post.comments.values().iterator().next().deleted;
            }
        });
        assertEquals(null, Talk.find(detail.getWindow().getDecorView(), "lovely colours"));
        assertNotNull(Talk.find(detail.getWindow().getDecorView(), "thanks Ann"));

        device.click(R.id.like_list);
        PostLikeList likers = device.waitForScreen(PostLikeList.class);
        device.waitFor("the likers", () -> Talk.find(likers.getWindow().getDecorView(), "Ann") != null
                && Talk.find(likers.getWindow().getDecorView(), "Bob") != null);
    }

    /** Holds a finger on the view for ms. */
    private void hold(View v, long ms) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            device.settle();
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        device.settle();
    }

    /** Whether both views are shown without covering each other. */
    private static boolean apart(View a, View b) {
        int[] p = new int[2], q = new int[2];
        a.getLocationOnScreen(p);
        b.getLocationOnScreen(q);
        return a.isShown() && b.isShown() && !new Rect(p[0], p[1], p[0] + a.getWidth(), p[1] + a.getHeight())
                .intersect(q[0], q[1], q[0] + b.getWidth(), q[1] + b.getHeight());
    }

    /** The comment row that shows text. */
    private static View row(PostDetail detail, String text) {
        View v = Talk.find(detail.getWindow().getDecorView(), text);
        while (!(v instanceof MyReplyItem)) {
            v = (View) v.getParent();
        }
        return v;
    }
}
