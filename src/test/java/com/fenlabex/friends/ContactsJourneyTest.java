package com.fenlabex.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.InviteFriendsActivity;
import com.fenlabex.view.profile.ProfileCard;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The phone book from the start: after Ann logs in it is uploaded and matched; the chat list's
 * "Mobile contacts" row shows Bob, who has an account (his number is written without the country
 * code), and Eve, who has none; Ann sends Bob a request from his card and invites Eve by SMS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsJourneyTest {
    private static ApiServer server;
    private final Talk talk = new Talk(server);
    private final Device device = talk.device;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    /** The phone's contacts provider: contacts and their phone rows, in SQLite. */
    public static class PhoneBook extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table contacts (_id integer primary key, display_name text, in_visible_group text,"
                    + " has_phone_number integer)");
            db.execSQL("create table phones (contact_id integer, data1 text, data2 integer)");
            return true;
        }

        public void add(String name, String mobile) {
            long id = db.insert("contacts", null, values("display_name", name, "in_visible_group", "1", "has_phone_number", 1));
            db.insert("phones", null, values("contact_id", id, "data1", mobile, "data2",
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
        }

        private static ContentValues values(Object... kv) {
            ContentValues v = new ContentValues();
            for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
            return v;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getPath().startsWith("/data/phones") ? "phones" : "contacts", projection, selection, args,
                    null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void matchAddAndInvite() throws Exception {
        PhoneBook book = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        book.add("Bob", "(202) 555-1002");
        book.add("Eve", "+1 202 555 9999");
        IntentFilter sms = new IntentFilter(Intent.ACTION_SENDTO);
        sms.addDataScheme("smsto");
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messages);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messages, sms);
        Store.User a, b;
        synchronized (server.store) {
            a = server.store.addUser("+12025551001", MD5.compute("pass11"), "Ann");
            b = server.store.addUser("+12025551002", MD5.compute("pass22"), "Bob");
        }
        talk.launch();
        talk.logIn(a.id, "pass11");
        device.waitFor("the phone book uploaded", () -> a.contacts.size() == 2);
        device.waitFor("the Mobile contacts row", () -> Talk.find(device.top().findViewById(R.id.main_chatting_lv), "Mobile contacts") != null);
        View row = Talk.find(device.top().findViewById(R.id.main_chatting_lv), "Mobile contacts");
        while (row.getId() != R.id.content) {
            row = (View) row.getParent();
        }
        row.performClick();
        InviteFriendsActivity invite = device.waitForScreen(InviteFriendsActivity.class);
        device.elapse(1000);
        device.waitFor("Bob and Eve", () -> Talk.find(invite.findViewById(R.id.contact_friend_lv), "Eve") != null);
        shot("contacts");
        Friends.tapRow(device, R.id.contact_friend_lv, "Bob");
        ProfileCard card = device.waitForScreen(ProfileCard.class);
        device.waitFor("the add button", () -> Talk.find(card.getWindow().getDecorView(), "Add friend") != null);
        Talk.find(card.getWindow().getDecorView(), "Add friend").performClick();
        device.settle();
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the request at Bob", () -> b.requests.containsKey(a.id));
        assertEquals(6, b.requests.get(a.id).getIntValue("from_type"));
        card.finish();
        device.waitForScreen(InviteFriendsActivity.class);

        Friends.tapRow(device, R.id.contact_friend_lv, "Eve");
        device.click(R.id.button_invite);
        Intent sent = device.outside.get(device.outside.size() - 1);
        assertEquals("smsto:+12025559999", sent.getDataString());
        assertTrue(sent.getStringExtra("sms_body").contains("http://invite.example/re?"));
    }

    private void shot(String name) throws Exception {
        new File("target/friends").mkdirs();
        Device.savePng(device.top().getWindow().getDecorView(), "target/friends/" + name + ".png");
    }
}
