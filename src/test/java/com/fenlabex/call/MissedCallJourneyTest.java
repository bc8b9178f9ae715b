package com.fenlabex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.fenlabex.baseinfo.CallLogData;
import com.fenlabex.baseinfo.CallLogManager;
import com.fenlabex.baseinfo.ChatCallItem;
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
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The missed call from the start: Ann calls Bob and gives up before he answers. Bob's app logs a
 * missed call and posts the missed-call notification; its "call" action calls Ann back (the chat
 * button of the call screen opens the chat, which shows the "in call" bar), and its "chat" action
 * opens the chat, which shows the two calls' records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ArmPhone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MissedCallJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void phone() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void missedCallBackAndChat() throws Exception {
        Store.User ann = talk.user("pass11", "Ann");
        Store.User bob = talk.user("pass22", "Bob");
        talk.friends(ann, bob);
        talk.send(ann, bob, "call me");
        talk.launch();
        talk.logIn(bob.id, "pass22");

        CallJourneyTest.peer(talk, ann, bob, "newcall", "m1", "message",
                "{\"to\":" + bob.id + ",\"type\":\"Android\",\"video\":0,\"push\":1}", "offer",
                "{\"type\":\"offer\",\"payload\":{\"type\":\"offer\",\"sdp\":\"v=0\"}}");
        device.waitForScreen(CallActivity.class);
        CallJourneyTest.peer(talk, ann, bob, "leave", "m1", "auto", "1");
        device.waitFor("the missed call", () -> CallLogManager.getInstance().getCount() == 1);
        device.elapse(3000);
        device.waitForScreen(LaunchActivity.class);
        assertEquals(CallLogData.CallStatus.Miss, CallLogManager.getInstance().get(0).getStatus());
        NotificationManager nm = (NotificationManager) device.top().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification missed = shadowOf(nm).getNotification(R.id.call_noti);
        assertEquals(device.top().getString(R.string.call), missed.actions[0].title.toString());

        missed.actions[0].actionIntent.send();
        device.waitForScreen(CallActivity.class);
        assertNull(shadowOf(nm).getNotification(R.id.call_noti));
        device.click(R.id.chatButton);
        device.elapse(1500);
        device.waitFor("the chat with the in-call bar", () -> talk.chat() != null && talk.chat().isResumed()
                && talk.chat().getView().findViewById(R.id.tv_call_target).isShown());
        Device.savePng(device.top().getWindow().getDecorView(), "target/call-inchat.png");
        String msgId;
        synchronized (server.store) {
            msgId = server.store.calls.get(CallJourneyTest.room(ann, bob)).msgId;
        }
        CallJourneyTest.peer(talk, ann, bob, "decline", msgId, "message", "{\"to\":" + bob.id + "}");
        device.waitFor("the call back to end", () -> CallLogManager.getInstance().getCount() == 2);
        device.elapse(3000);
        device.top().finish();
        device.settle();

        missed.actions[1].actionIntent.send();
        device.waitFor("the chat with both calls' records", () -> {
            if (talk.chat() == null || !talk.chat().isResumed()) {
                return false;
            }
            ListView list = (ListView) talk.chat().getView().findViewById(R.id.chat_listview);
            int calls = 0;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                calls += list.getAdapter().getItem(i) instanceof ChatCallItem ? 1 : 0;
            }
            return calls == 2;
        });
        View bar = talk.chat().getView().findViewById(R.id.tv_call_target);
        assertTrue(bar == null || !bar.isShown());
    }
}
