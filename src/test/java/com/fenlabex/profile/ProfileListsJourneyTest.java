package com.fenlabex.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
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
import com.fenlabex.view.profile.FansList;
import com.fenlabex.view.profile.FollowList;
import com.fenlabex.view.profile.LikesList;
import com.fenlabex.view.profile.Profile;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import stubserver.ApiServer;
import stubserver.Store;

/** The user's own space counts his followers, followings and likes, and lists each. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileListsJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void fansFollowsAndLikes() throws Exception {
        Store.User ann, bob, cid, dan;
        Store.Post mine;
        ann = talk.user("pass11", "Ann");
        bob = talk.user("pass22", "Bob");
        cid = talk.user("pass33", "Cid");
        dan = talk.user("pass44", "Dan");
        talk.friends(ann, bob);
        synchronized (server.store) {
            cid.follows.add(bob.id);
            bob.follows.add(dan.id);
            Store.Post hers = server.store.addPost(ann.id);
            hers.text = "Her picture";
            hers.media = "[{\"type\":0,\"hashid\":\"c3\",\"width\":640,\"height\":480,\"dc\":\"\"}]";
            hers.likes.add(bob.id);
            mine = server.store.addPost(bob.id);
            mine.text = "My morning";
        }
        talk.call(ann, "follow/add", "uid=" + bob.id);
        talk.call(ann, "statuses/like", "id=" + mine.id + "&action=1");
        talk.launch();
        LaunchActivity main = talk.logIn(bob.id, "pass22");
        Zone.arrived(device, server, bob);
        // Opened by the zone's intent: the friend space would parse these posts' pictures on the
        // main thread, which waits for the album service (FeedBean.setJsonNew).
        main.startActivity(new Intent(main, Notifications.class).putExtra("type", "notifications"));
        ListView list = (ListView) device.waitForScreen(Notifications.class).findViewById(R.id.notification_list);
        device.waitFor("the like", () -> Talk.find(list, main.getString(R.string.liked_req_feed)) != null);
        list.performItemClick(Talk.find(list, main.getString(R.string.liked_req_feed)), 0, 0);
        PostDetail detail = device.waitForScreen(PostDetail.class);
        device.waitFor("the post", () -> Talk.find(detail.getWindow().getDecorView(), "My morning") != null);
        device.click(R.id.post_avatar);

        Profile profile = device.waitForScreen(Profile.class);
        assertEquals("2", ((TextView) profile.findViewById(R.id.profile_btn_follower_txt)).getText().toString());
        assertEquals("1", ((TextView) profile.findViewById(R.id.profile_btn_like_txt)).getText().toString());
        device.click(R.id.profile_btn_follower);
        FansList fans = device.waitForScreen(FansList.class);
        device.waitFor("the followers", () -> Talk.find(fans.getWindow().getDecorView(), "Ann") != null
                && Talk.find(fans.getWindow().getDecorView(), "Cid") != null);
        // A drag once all followers came loads no page again.
        ListView followers = (ListView) fans.findViewById(R.id.list);
        Field scroll = AbsListView.class.getDeclaredField("mOnScrollListener");
        scroll.setAccessible(true);
        ((AbsListView.OnScrollListener) scroll.get(followers)).onScrollStateChanged(followers,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        device.settle();
        assertEquals(2, fans.userData.getFollowerList().list.size());
        fans.finish();
        device.settle();
        device.click(R.id.profile_btn_following);
        FollowList follows = device.waitForScreen(FollowList.class);
        device.waitFor("the followings", () -> Talk.find(follows.getWindow().getDecorView(), "Dan") != null);
        // All followings came in one page: a scroll shows the list's end and fetches nothing again.
        ListView followings = (ListView) follows.findViewById(R.id.list);
        shadowOf(followings).getOnScrollListener().onScrollStateChanged(followings, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        device.waitFor("the list's end", () -> follows.findViewById(R.id.listview_end).isShown()
                || Collections.frequency(Device.texts(followings), "Dan") > 1);
        assertEquals(1, Collections.frequency(Device.texts(followings), "Dan"));
        follows.finish();
        device.settle();
        device.click(R.id.profile_btn_like);
        LikesList likes = device.waitForScreen(LikesList.class);
        device.waitFor("the liked post", () -> SocialManager.getInstance().getUserData(bob.id).getLikelist().size() == 1);
        assertEquals("Her picture", SocialManager.getInstance().getUserData(bob.id).getLikelist().get(0).s_text);
    }
}
