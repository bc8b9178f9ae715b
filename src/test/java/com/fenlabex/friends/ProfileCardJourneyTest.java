package com.fenlabex.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;

import com.fenlabex.chat.Talk;
import com.fenlabex.settings.ui.SettingsMainActivity;
import com.fenlabex.start.Device;
import com.fenlabex.ui.more.BlackList;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.profile.ProfileCard;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The profile card from the friends tab: Ann names Bob "Bobby", blocks him and unblocks him from
 * the blocked list of the settings, unfriends Cid, and opens a chat with Dan over the main frame;
 * the closed cards no longer listen to user updates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileCardJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void aliasBlockUnfriendAndChat() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        Store.User c = talk.user("pass33", "Cid");
        Store.User d = talk.user("pass44", "Dan");
        talk.friends(a, b, c, d);
        talk.launch();
        talk.logIn(a.id, "pass11");
        device.click(R.id.tab_friends);
        device.elapse(1000);
        device.waitFor("the friends", () -> Talk.find(device.top().findViewById(R.id.friend_lv), "Cid") != null);
        Friends.tapRow(device, R.id.friend_lv, "Bob");
        ProfileCard card = device.waitForScreen(ProfileCard.class);
        menu(card, "Rename");
        device.typeInDialog(R.id.content, "Bobby");
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the alias", () -> "Bobby".equals(a.aliases.get(b.id)));
        device.waitFor("the alias shown", () -> Talk.find(card.getWindow().getDecorView(), "Bobby") != null);
        shot("card");

        menu(card, "Block");
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("Bob blocked", () -> a.blocked.contains(b.id));
        assertFalse(a.friends.contains(b.id));
        device.waitFor("the unblock button", () -> Talk.find(card.getWindow().getDecorView(), "Unblock") != null);
        card.finish();
        LaunchActivity main = device.waitForScreen(LaunchActivity.class);
        device.click(R.id.tab_settings);
        device.elapse(1000);
        main.findViewById(R.id.setting).performClick();
        device.waitForScreen(SettingsMainActivity.class);
        Friends.tapRow(device, R.id.lv_settings, "Blocked list");
        BlackList blocked = device.waitForScreen(BlackList.class);
        device.waitFor("Bob in the blocked list", () -> Talk.find(blocked.getWindow().getDecorView(), "Bob") != null);
        shot("blocked");
        Talk.find(blocked.getWindow().getDecorView(), "Unblock").performClick();
        device.waitFor("Bob unblocked", () -> a.blocked.isEmpty());
        device.waitFor("Bob gone from the blocked list", () -> Talk.find(blocked.getWindow().getDecorView(), "Bob") == null);
        blocked.finish();
        device.waitForScreen(SettingsMainActivity.class).finish();
        device.waitForScreen(LaunchActivity.class);

        device.click(R.id.tab_friends);
        device.elapse(1000);
        device.waitFor("Bob gone from the friends", () -> Talk.find(main.findViewById(R.id.friend_lv), "Bob") == null);
        Friends.tapRow(device, R.id.friend_lv, "Cid");
        menu(device.waitForScreen(ProfileCard.class), "Unfriend");
        device.waitForScreen(LaunchActivity.class);
        assertFalse(a.friends.contains(c.id) || c.friends.contains(a.id));
        device.waitFor("Cid gone from the friends", () -> Talk.find(main.findViewById(R.id.friend_lv), "Cid") == null);

        Friends.tapRow(device, R.id.friend_lv, "Dan");
        device.waitForScreen(ProfileCard.class);
        device.click(R.id.ib_chat_msg);
        device.waitFor("the chat with Dan", () -> talk.chat() != null && talk.chat().isResumed());
        assertTrue(device.top() instanceof LaunchActivity);
        assertEquals("user receivers of closed cards", 0, cardReceivers());
    }

    /** How many receivers of user updates belong to profile cards. */
    private static long cardReceivers() throws Exception {
        Field observers = BroadcastCenter.class.getDeclaredField("mObservers");
        observers.setAccessible(true);
        List<?> list = ((Map<?, List<?>>) observers.get(BroadcastCenter.getInstance())).get(BroadcastId.UserBean);
        return list.stream().filter(r -> r.getClass().getEnclosingClass() == ProfileCard.class).count();
    }

    /** Picks the item of the card's overflow menu that shows label. */
    private void menu(ProfileCard card, String label) {
        card.onOptionsItemSelected(new RoboMenuItem(R.id.over_flow));
        device.settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = Talk.find(popup.getContentView(), label);
        item.performClick();
        device.settle();
    }

    private void shot(String name) throws Exception {
        new File("target/friends").mkdirs();
        Device.savePng(device.top().getWindow().getDecorView(), "target/friends/" + name + ".png");
    }
}
