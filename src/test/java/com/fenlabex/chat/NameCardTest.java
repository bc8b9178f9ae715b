package com.fenlabex.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.SelectNameCardActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The name-card picker as its code sets it out (nothing in the app opens it yet): it lists the
 * user's friends, and a friend picked and confirmed is its result.
 */
@RunWith(RobolectricTestRunner.class)
public class NameCardTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void pickFriendCard() {
        Store.User a = talk.user("pass11", "Ann");
        Store.User b = talk.user("pass22", "Bob");
        Store.User c = talk.user("pass33", "Cid");
        synchronized (server.store) {
            a.friends.add(b.id);
            a.friends.add(c.id);
        }
        talk.launch();
        talk.logIn(a.id, "pass11");
        Activity picker = device.start(SelectNameCardActivity.class);
        ListView list = (ListView) picker.findViewById(R.id.friend_lv);
        device.waitFor("Cid's row", () -> Talk.find(list, "Cid") != null);
        View cid = Talk.find(list, "Cid");
        while (cid.getParent() != list) {
            cid = (View) cid.getParent();
        }
        list.performItemClick(cid, list.getPositionForView(cid), 0);
        device.settle();
        device.clickInDialog(R.id.sdl__positive_button);
        assertEquals(SelectNameCardActivity.ResultCode.Success.ordinal(), shadowOf(picker).getResultCode());
        assertEquals(c.id, shadowOf(picker).getResultIntent()
                .getIntExtra(SelectNameCardActivity.IntentParam.UserId.name(), 0));
    }
}
