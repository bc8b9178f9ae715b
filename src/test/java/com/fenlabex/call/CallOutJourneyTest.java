package com.fenlabex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.fenlabex.baseinfo.CallLogData;
import com.fenlabex.baseinfo.CallLogManager;
import com.fenlabex.callout.CallOutCallingActivity;
import com.fenlabex.callout.CallOutContactActivity;
import com.fenlabex.callout.CallOutKeyboardActivity;
import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The paid call-out from the start: the keypad leads to the phone contacts (with their search);
 * Bob dials a number on the call log's keypad and confirms it;
 * without credit the server refuses the call and the app shows its no-credit dialog. With credit
 * (which only this test gives, on the server) the call reaches the telephone line stand-in, which
 * connects no number: the calling screen closes and the call log holds the unanswered call-out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallOutJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void phone() throws Exception {
        server = Device.startServer();
    }

    /** Dials the number on the keypad and confirms it in the call-out dialog. */
    void dial(String number) {
        device.waitForScreen(CallOutKeyboardActivity.class);
        for (char c : number.toCharArray()) {
            device.click(device.top().getResources().getIdentifier("number_" + c, "id", device.top().getPackageName()));
        }
        device.click(R.id.call);
        device.clickInDialog(R.id.button_1);
    }

    static String dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? Device.texts(d.getWindow().getDecorView()).toString() : "";
    }

    @Test
    public void noCreditThenNoLine() throws Exception {
        Store.User bob;
        synchronized (server.store) {
            bob = server.store.addUser("", MD5.compute("pass22"), "Bob");
        }
        talk.launch();
        talk.logIn(bob.id, "pass22");
        device.click(R.id.tab_call_log);
        device.elapse(1000);
        device.click(R.id.call_log_keyboard);
        device.waitForScreen(CallOutKeyboardActivity.class);
        device.click(R.id.call_out_contacts);
        device.waitForScreen(CallOutContactActivity.class);
        shadowOf(device.top()).clickMenuItem(R.id.menu_item_search);
        device.top().finish();
        dial("5550123");
        device.waitForScreen(CallOutCallingActivity.class);
        String noCredit = device.top().getString(R.string.hi_call_out_lack_balance_invite_contacts);
        device.waitFor("the no-credit dialog", () -> dialogTexts().contains(noCredit));
        Device.savePng(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "target/callout-nocredit.png");
        ShadowDialog.getLatestDialog().dismiss();
        device.waitFor("the calling screen to close", () -> !(device.top() instanceof CallOutCallingActivity));
        assertEquals(CallLogData.CallLogType.CallOut, CallLogManager.getInstance().get(0).getType());

        synchronized (server.store) {
            server.store.callOutCredits.put(bob.id, 30);
        }
        device.top().finish();
        device.waitForScreen(LaunchActivity.class);
        device.click(R.id.call_log_keyboard);
        dial("5550199");
        device.waitFor("the failed call", () -> "5550199".equals(CallLogManager.getInstance().get(0).getPhoneNumber()));
        device.waitFor("the calling screen to close", () -> !(device.top() instanceof CallOutCallingActivity));
        CallLogData log = CallLogManager.getInstance().get(0);
        assertEquals("5550199", log.getPhoneNumber());
        assertEquals(CallLogData.CallStatus.NoAnswer, log.getStatus());
        assertTrue(dialogTexts().isEmpty() || !dialogTexts().contains(noCredit));
    }
}
