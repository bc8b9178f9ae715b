package com.fenlabex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson2.JSONObject;
import com.fenlabex.baseinfo.CallLogData;
import com.fenlabex.baseinfo.CallLogManager;
import com.fenlabex.callout.CallOutKeyboardActivity;
import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.CallActivity;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.profile.ProfileCard;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The call log tab from the start: Bob missed Ann's call while away; the tab lists it as missed,
 * the avatar opens Ann's card, a tap calls her back (she declines, and the log gains the call), a
 * long press and delete remove a row, and the keypad bar opens the call-out keypad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ArmPhone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void phone() throws Exception {
        server = Device.startServer();
    }

    /** The row of the call log that shows text. */
    View row(String text) {
        ListView list = (ListView) device.top().findViewById(R.id.call_log_list);
        View v = Talk.find(list, text);
        assertNotNull("no row " + text, v);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    List<String> rows() {
        return Device.texts(device.top().findViewById(R.id.call_log_list));
    }

    @Test
    public void listRedialDeleteAndKeypad() throws Exception {
        Store.User ann = talk.user("pass11", "Ann");
        Store.User bob = talk.user("pass22", "Bob");
        talk.friends(ann, bob);
        synchronized (server.store) {
            server.store.missedCalls.computeIfAbsent(bob.id, k -> new ArrayList<>()).add(new JSONObject()
                    .fluentPut("from", ann.id).fluentPut("msg_id", "m0").fluentPut("video", 0)
                    .fluentPut("time", System.currentTimeMillis() - 60000));
        }
        talk.launch();
        talk.logIn(bob.id, "pass22");
        device.click(R.id.tab_call_log);
        device.elapse(1000);
        device.waitFor("the missed call", () -> Talk.find(device.top().findViewById(R.id.call_log_list), "Ann") != null);
        assertTrue(rows().contains(device.top().getString(R.string.missed)));
        Device.savePng(device.top().getWindow().getDecorView(), "target/call-log.png");

        row("Ann").findViewById(R.id.call_log_avatar).performClick();
        assertEquals("Ann", device.waitForScreen(ProfileCard.class).getSupportActionBar().getTitle().toString());
        device.top().finish();
        device.waitForScreen(LaunchActivity.class);

        row("Ann").performClick();
        device.waitForScreen(CallActivity.class);
        device.waitFor("the call to ring at Ann's", () -> {
            synchronized (server.store) {
                return server.store.calls.containsKey(CallJourneyTest.room(ann, bob));
            }
        });
        String msgId;
        synchronized (server.store) {
            msgId = server.store.calls.get(CallJourneyTest.room(ann, bob)).msgId;
        }
        CallJourneyTest.peer(talk, ann, bob, "decline", msgId, "message", "{\"to\":" + bob.id + "}");
        device.waitFor("the call to end", () -> CallLogManager.getInstance().getCount() == 2);
        device.elapse(3000);
        device.waitForScreen(LaunchActivity.class);
        assertEquals(CallLogData.CallLogType.FreeCallOutgoing, CallLogManager.getInstance().get(0).getType());

        device.waitFor("two rows", () -> ((ListView) device.top().findViewById(R.id.call_log_list)).getChildCount() == 2);
        row(device.top().getString(R.string.no_answer)).performLongClick();
        row(device.top().getString(R.string.no_answer)).performClick();
        device.click(R.id.call_log_delete);
        device.waitFor("one row left", () -> CallLogManager.getInstance().getCount() == 1);
        assertEquals(CallLogData.CallStatus.Miss, CallLogManager.getInstance().get(0).getStatus());

        device.click(R.id.call_log_keyboard);
        device.waitForScreen(CallOutKeyboardActivity.class);
    }
}
