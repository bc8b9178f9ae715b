package com.fenlabex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.fenlabex.baseinfo.CallLogData;
import com.fenlabex.baseinfo.CallLogManager;
import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.CallActivity;
import com.fenlabex.view.activity.LaunchActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The rules the free calls rest on: a call to a user who is in another call is refused as busy;
 * a call nobody answers ends by itself after 120 s as "no answer" for the caller and a missed call
 * for the callee.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ArmPhone.class)
public class CallRulesTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void phone() throws Exception {
        server = Device.startServer();
    }

    String text(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    @Test
    public void busyThenTimeout() throws Exception {
        Store.User ann = talk.user("pass11", "Ann");
        Store.User bob = talk.user("pass22", "Bob");
        Store.User cid = talk.user("pass33", "Cid");
        talk.friends(ann, bob);
        talk.send(ann, bob, "call me");
        talk.launch();
        talk.logIn(bob.id, "pass22");
        talk.openChat("Ann");

        CallJourneyTest.peer(talk, cid, ann, "newcall", "c1", "message", "{\"to\":" + ann.id + ",\"type\":\"Android\",\"video\":0}");
        shadowOf(device.top()).clickMenuItem(R.id.action_ring);
        device.waitForScreen(CallActivity.class);
        String busy = device.top().getString(R.string.the_user_you_dialed_is_busy_now_);
        device.waitFor("the busy label", () -> text(R.id.label).equals(busy));
        device.click(R.id.end_call);
        device.elapse(3000);
        device.waitForScreen(LaunchActivity.class);
        CallJourneyTest.peer(talk, cid, ann, "leave", "c1");

        shadowOf(device.top()).clickMenuItem(R.id.action_ring);
        device.waitForScreen(CallActivity.class);
        device.waitFor("the call to ring at Ann's", () -> {
            synchronized (server.store) {
                return server.store.calls.containsKey(CallJourneyTest.room(ann, bob));
            }
        });
        device.elapse(119_000);
        assertTrue(device.top() instanceof CallActivity);
        device.elapse(1_000);
        device.waitFor("no answer", () -> text(R.id.action).equals(device.top().getString(R.string.no_answer)));
        device.waitFor("Ann's missed call", () -> {
            synchronized (server.store) {
                return server.store.missedCalls.containsKey(ann.id);
            }
        });
        assertEquals(CallLogData.CallStatus.NoAnswer, CallLogManager.getInstance().get(0).getStatus());
        device.elapse(3000);
        device.waitForScreen(LaunchActivity.class);
    }
}
