package com.fenlabex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.fenlabex.baseinfo.CallLogData;
import com.fenlabex.baseinfo.CallLogManager;
import com.fenlabex.callout.CallOutActivity;
import com.fenlabex.callout.CallOutCallingActivity;
import com.fenlabex.callout.CallOutContactActivity;
import com.fenlabex.callout.CallOutHelpActivity;
import com.fenlabex.callout.CallOutKeyboardActivity;
import com.fenlabex.chat.Talk;
import com.fenlabex.friends.ContactsJourneyTest.PhoneBook;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The paid call-out from the start: the keypad leads to the phone contacts (with their search);
 * Bob dials a number on the call log's keypad and confirms it;
 * without credit the server refuses the call and the app shows its no-credit dialog. With credit
 * (which only this test gives, on the server) Bob long-presses a contact and edits its number in
 * the edit-number dialog; the call reaches the telephone line stand-in, which
 * connects no number: the calling screen closes and the call log holds the unanswered call-out.
 * The credit screen's help page comes from the server and tells the invite reward.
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
        Store.User bob = talk.user("pass22", "Bob");
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY).add("Cid", "5550100");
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
        device.click(R.id.call_out_contacts);
        ListView contacts = (ListView) device.waitForScreen(CallOutContactActivity.class).findViewById(R.id.friend_lv);
        device.waitFor("Cid", () -> Talk.find(contacts, "Cid") != null);
        View row = Talk.find(contacts, "Cid");
        while (row.getParent() != contacts) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        device.settle();
        device.choose(device.top().getString(R.string.edit)); // the edit-number dialog
        Dialog edit = ShadowDialog.getLatestDialog();
        Device.savePng(edit.getWindow().getDecorView(), "target/callout-editnumber.png");
        Talk.find(edit.getWindow().getDecorView(), "5550100").setText("5550199");
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the failed call", () -> "5550199".equals(CallLogManager.getInstance().get(0).getPhoneNumber()));
        device.waitFor("the calling screen to close", () -> !(device.top() instanceof CallOutCallingActivity));
        CallLogData log = CallLogManager.getInstance().get(0);
        assertEquals("5550199", log.getPhoneNumber());
        assertEquals(CallLogData.CallStatus.NoAnswer, log.getStatus());
        assertTrue(dialogTexts().isEmpty() || !dialogTexts().contains(noCredit));

        Store.User ann = talk.user("pass11", "Ann");
        synchronized (server.store) {
            server.store.inviteRewardCredits = 5;
        }
        device.top().finish();
        device.waitForScreen(CallOutKeyboardActivity.class);
        device.click(R.id.call_out_credit);
        device.waitForScreen(CallOutActivity.class);
        device.waitFor("the credit and the day's limit", () -> "30".equals(text(R.id.all_credit)) && "30".equals(text(R.id.limit_credit)));
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss(); // the first call's invite prompt
        }
        device.type(R.id.call_out_invite_input, "" + bob.id);
        device.click(R.id.call_out_invite_button);
        device.waitFor("the invalid ID", () -> ShadowToast.showedToast(device.top().getString(R.string.call_out_invite_failed_1)));
        device.click(R.id.call_out_earn_credits); // the offer wall shows no offers and pays nothing
        device.top().finish();
        device.waitForScreen(CallOutKeyboardActivity.class);
        device.click(R.id.call_out_credit);
        device.waitForScreen(CallOutActivity.class);
        device.waitFor("the invite-ID box again", () -> device.top().findViewById(R.id.call_out_invite_input).isShown());
        device.type(R.id.call_out_invite_input, "" + ann.id);
        device.click(R.id.call_out_invite_button);
        device.waitFor("the invite reward", () -> {
            synchronized (server.store) {
                return server.store.callOutCredits.get(bob.id) == 35;
            }
        });
        Device.savePng(device.top().getWindow().getDecorView(), "target/callout-credit.png");

        device.click(R.id.call_out_total_detail);
        WebView help = (WebView) device.waitForScreen(CallOutHelpActivity.class).findViewById(R.id.webview);
        String url = shadowOf(help).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(page.getContentType().startsWith("text/html"));
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("get 5 credits"));
        html = new String(new URL(url + "?uid=" + bob.id).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Invite code: " + bob.id));
    }

    String text(int id) {
        return ((android.widget.TextView) device.top().findViewById(id)).getText().toString();
    }
}
