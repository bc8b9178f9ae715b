package com.fenlabex.call;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.fenlabex.baseinfo.CallLogData;
import com.fenlabex.baseinfo.CallLogManager;
import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.activity.VideoCallActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The video call from the start: Ann's client (through the server) video-calls Bob, whose app
 * shows the video call screen; Bob answers, the timer runs, Bob hangs up, and his call log holds
 * the video call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ArmPhone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoCallJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void phone() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void answerAndHangUp() throws Exception {
        Store.User ann = talk.user("pass11", "Ann");
        Store.User bob = talk.user("pass22", "Bob");
        talk.friends(ann, bob);
        talk.launch();
        talk.logIn(bob.id, "pass22");

        CallJourneyTest.peer(talk, ann, bob, "newcall", "v1", "message",
                "{\"to\":" + bob.id + ",\"type\":\"Android\",\"video\":1,\"push\":1}", "offer",
                "{\"type\":\"offer\",\"payload\":{\"type\":\"offer\",\"sdp\":\"v=0\"}}");
        device.waitForScreen(VideoCallActivity.class);
        device.waitFor("Bob's app to join with its answer", () -> {
            synchronized (server.store) {
                return server.store.calls.get(CallJourneyTest.room(ann, bob)).joined.containsKey(bob.id);
            }
        });
        CallJourneyTest.peer(talk, ann, bob, "message", "v1", "message", CallJourneyTest.CANDIDATE);
        device.click(R.id.answer);
        device.waitFor("the call's timer", () -> ((TextView) device.top().findViewById(R.id.tv_elapsedtime))
                .getText().toString().matches("00 : 0[1-9]"));
        Device.savePng(device.top().getWindow().getDecorView(), "target/call-video.png");
        device.click(R.id.end_call);
        device.elapse(3000);
        device.waitForScreen(LaunchActivity.class);
        CallLogData log = CallLogManager.getInstance().get(0);
        assertEquals(CallLogData.CallLogType.VideoCallIncoming, log.getType());
        assertEquals(CallLogData.CallStatus.Complete, log.getStatus());
    }
}
