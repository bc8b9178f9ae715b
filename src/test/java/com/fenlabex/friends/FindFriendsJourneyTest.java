package com.fenlabex.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.InviteFriendsActivity;
import com.fenlabex.view.friends.FindPeopleResult;
import com.fenlabex.view.profile.ProfileCard;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindFriendsJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    /**
     * Ann finds Cid by his ID from the friends tab's invite row and sends him a request from his
     * card; a name that several users share lists them; an empty field searches nothing.
     */
    @Test
    public void findAndAdd() throws Exception {
        Store.User a = talk.user("pass11", "Ann");
        Store.User c = talk.user("pass33", "Cid");
        talk.user("pass44", "Cindy");
        talk.launch();
        talk.logIn(a.id, "pass11");
        device.click(R.id.tab_friends);
        device.elapse(1000);
        tapRow(R.id.friend_lv, "Invite and find friends");
        device.waitForScreen(InviteFriendsActivity.class);
        device.click(R.id.search_friend);
        device.type(R.id.edit_findbyid, " ");
        device.click(R.id.search_btn);
        assertTrue(device.top() instanceof InviteFriendsActivity);
        device.type(R.id.edit_findbyid, "" + c.id);
        device.click(R.id.search_btn);
        ProfileCard card = device.waitForScreen(ProfileCard.class);
        device.waitFor("the add button", () -> Talk.find(card.getWindow().getDecorView(), "Add friend") != null);
        Talk.find(card.getWindow().getDecorView(), "Add friend").performClick();
        device.settle();
        device.typeInDialog(R.id.et_add_friend, "Hi Cid");
        shot("add");
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the request at Cid", () -> c.requests.containsKey(a.id));
        assertEquals("Hi Cid", c.requests.get(a.id).getString("req_content"));
        card.finish();
        device.waitForScreen(InviteFriendsActivity.class);
        device.type(R.id.edit_findbyid, "cI");
        device.click(R.id.search_btn);
        FindPeopleResult result = device.waitForScreen(FindPeopleResult.class);
        device.waitFor("two results", () -> Talk.find(result.getWindow().getDecorView(), "Cindy") != null);
        shot("result");
        tapRow(R.id.result_list, "Cindy");
        device.waitForScreen(ProfileCard.class);
        assertTrue(Device.texts(device.top().getWindow().getDecorView()).contains("Cindy"));
    }

    private void shot(String name) throws Exception {
        new File("target/friends").mkdirs();
        Device.savePng(device.top().getWindow().getDecorView(), "target/friends/" + name + ".png");
    }

    private void tapRow(int listId, String text) {
        Friends.tapRow(device, listId, text);
    }
}
