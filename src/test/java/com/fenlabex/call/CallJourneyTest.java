package com.fenlabex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.fenlabex.baseinfo.CallLogData;
import com.fenlabex.baseinfo.CallLogManager;
import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.CallActivity;
import com.fenlabex.view.activity.LaunchActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The free voice call from the start, on an ARMv7 phone with NEON: Ann's client (played through
 * the server) calls Bob, whose app rings with the incoming call screen; Bob answers, the timer
 * runs, Ann hangs up, Bob's screen closes and his call log holds the call. Then Bob calls Ann from
 * the chat's call button and Ann declines: Bob's screen says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ArmPhone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void phone() throws Exception {
        server = Device.startServer();
    }

    /** A form of key, value pairs. */
    static String form(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    static String room(Store.User a, Store.User b) {
        return "friend_" + Math.min(a.id, b.id) + "_" + Math.max(a.id, b.id);
    }

    /** The other side's client sends one of the call's packets. */
    static JSONObject peer(Talk talk, Store.User from, Store.User to, String action, String msgId, String... more) {
        String[] kv = new String[more.length + 4];
        kv[0] = "room";
        kv[1] = room(from, to);
        kv[2] = "msg_id";
        kv[3] = msgId;
        System.arraycopy(more, 0, kv, 4, more.length);
        return talk.call(from, "audio/" + action, form(kv));
    }

    static final String CANDIDATE = "{\"type\":\"candidate\",\"payload\":{\"label\":0,\"id\":\"audio\","
            + "\"candidate\":\"a=candidate:2 1 udp 2122260223 127.0.0.1 5000 typ host generation 0\"}}";

    String action() {
        return ((TextView) device.top().findViewById(R.id.action)).getText().toString();
    }

    @Test
    public void answerHangUpAndDecline() throws Exception {
        Store.User ann = talk.user("pass11", "Ann");
        Store.User bob = talk.user("pass22", "Bob");
        talk.friends(ann, bob);
        talk.send(ann, bob, "call me");
        talk.launch();
        talk.logIn(bob.id, "pass22");

        String to = "{\"to\":" + bob.id + ",\"type\":\"Android\",\"video\":0,\"push\":1}";
        peer(talk, ann, bob, "newcall", "m1", "message", to, "offer",
                "{\"type\":\"offer\",\"payload\":{\"type\":\"offer\",\"sdp\":\"v=0\"}}");
        CallActivity ringing = device.waitForScreen(CallActivity.class);
        assertEquals(ringing.getString(R.string.Incoming_Call___), action());
        device.waitFor("Bob's app to join with its answer", () -> {
            synchronized (server.store) {
                return server.store.calls.get(room(ann, bob)).joined.containsKey(bob.id);
            }
        });
        peer(talk, ann, bob, "message", "m1", "message", CANDIDATE);
        device.click(R.id.answer);
        device.waitFor("the call's timer", () -> ((TextView) device.top().findViewById(R.id.tv_elapsedtime))
                .getText().toString().matches("00 : 0[1-9]"));
        Device.savePng(device.top().getWindow().getDecorView(), "target/call-voice.png");

        peer(talk, ann, bob, "leave", "m1");
        device.waitFor("the call to end", () -> CallLogManager.getInstance().getCount() == 1);
        device.elapse(3000);
        assertTrue(device.top() instanceof LaunchActivity);
        CallLogData log = CallLogManager.getInstance().get(0);
        assertEquals(CallLogData.CallLogType.FreeCallInComing, log.getType());
        assertEquals(CallLogData.CallStatus.Complete, log.getStatus());

        talk.openChat("Ann");
        shadowOf(device.top()).clickMenuItem(R.id.action_ring);
        device.waitForScreen(CallActivity.class);
        device.waitFor("the call to ring at Ann's", () -> {
            synchronized (server.store) {
                return server.store.calls.containsKey(room(ann, bob));
            }
        });
        String msgId;
        synchronized (server.store) {
            msgId = server.store.calls.get(room(ann, bob)).msgId;
        }
        peer(talk, ann, bob, "decline", msgId, "message", "{\"to\":" + bob.id + "}");
        device.waitFor("Bob's screen to say so", () -> action().equals(device.top().getString(R.string.busy_now)));
        device.elapse(3000);
        assertTrue(device.top() instanceof LaunchActivity);
        assertEquals(CallLogData.CallStatus.NoAnswer, CallLogManager.getInstance().get(0).getStatus());
    }
}
