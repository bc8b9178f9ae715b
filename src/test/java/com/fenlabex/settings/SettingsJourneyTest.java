package com.fenlabex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NewVersionInfo;
import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.chat.Talk;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.settings.ui.SettingsAboutActivity;
import com.fenlabex.settings.ui.SettingsMainActivity;
import com.fenlabex.settings.ui.SettingsMyProfileActivity;
import com.fenlabex.settings.ui.SettingsNotificationsAndSoundsActivity;
import com.fenlabex.start.Device;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.more.AboutActivity;
import com.fenlabex.ui.more.BlackList;
import com.fenlabex.ui.more.CommentFeedback;
import com.fenlabex.ui.more.MainNoNet;
import com.fenlabex.ui.more.SetMultiLanguage;
import com.fenlabex.ui.more.MatchContacts;
import com.fenlabex.ui.more.MyAccount;
import com.fenlabex.ui.more.MyAccountEmail;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.LoginByMobile;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.ResetPasswordInputMobile;
import com.fenlabex.view.login.RegisterValidateNumber;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.activity.WebLoginActivity;
import com.fenlabex.view.activity.WelcomeActivity;
import com.fenlabex.view.emoticonview.CustomStickerHome;
import com.fenlabex.view.fragment.DigiSettingsFragment;
import com.fenlabex.view.fragment.MainFrameFragment;
import com.fenlabex.view.setting.UpdateGender;
import com.fenlabex.view.setting.UpdateName;
import com.fenlabex.view.setting.UpdateProfile;
import com.fenlabex.view.setting.UpdateSignature;
import com.cooliris.media.CropImage;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The settings jobs from the start, as a user taps through them against the in-process server:
 * the settings tab and its rows, my profile, my account, the settings list, about and feedback, the
 * no-network page; then the rules they rest on: the password change, binding what another account
 * has, the installed version, empty feedback, denied friend requests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJourneyTest {
    private static ApiServer server;
    private Talk talk;
    private Device device;
    private Store.User me;

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    /** Starts the app and logs in a new user. */
    private LaunchActivity logIn(String name) {
        talk = new Talk(server);
        device = talk.device;
        me = server.store.addUser("", MD5.compute("secret1"), name);
        talk.launch();
        if (LoginInfo.getSingleton().isValid()) {
            LaunchActivity.logout(device.top()); // the app's process outlives a test: start logged out
        }
        return talk.logIn(me.id, "secret1");
    }

    private LaunchActivity settingsTab(String name) {
        LaunchActivity main = logIn(name);
        device.click(R.id.tab_settings);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the pager's scroll to the tab
        device.waitFor("the settings tab", () -> main.findViewById(R.id.setting_edit_profile) != null
                && main.findViewById(R.id.setting_edit_profile).isShown());
        return main;
    }

    /** The settings tab's view. */
    private static View tab() {
        for (Fragment f : MainFrameFragment.getInstance().getChildFragmentManager().getFragments()) {
            if (f instanceof DigiSettingsFragment) return f.getView();
        }
        throw new AssertionError("no settings tab");
    }

    private void tap(int id) {
        tab().findViewById(id).performClick();
        device.settle();
    }

    static void look(Activity a, String name) {
        File dir = new File("target/settings");
        dir.mkdirs();
        try {
            Device.savePng(a.getWindow().getDecorView(), new File(dir, name + ".png").getPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.out.println(name + ": " + Device.texts(a.getWindow().getDecorView()));
    }

    private <T extends Activity> void opens(int row, Class<T> screen) {
        tap(row);
        device.waitForScreen(screen).finish();
        device.waitForScreen(LaunchActivity.class);
    }

    @Test
    public void settingsTabOpensItsRowsAndLogsOut() {
        LaunchActivity main = settingsTab("Ann");
        assertTrue(((TextView) tab().findViewById(R.id.account_txt_digi)).getText().toString().contains("" + me.id));
        opens(R.id.setting_edit_profile, UpdateProfile.class);
        look(main, "1-settings-tab");
        assertEquals("Ann", ((TextView) tab().findViewById(R.id.friend_name)).getText().toString());
        opens(R.id.setting, SettingsMainActivity.class);
        opens(R.id.setting_about_layout, AboutActivity.class);
        opens(R.id.open_sticker, CustomStickerHome.class);

        tap(R.id.setting_logout_layout);
        device.clickInDialog(R.id.sdl__negative_button);
        assertTrue(LoginInfo.getSingleton().isValid());
        tap(R.id.setting_logout_layout);
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitForScreen(WelcomeActivity.class);
        assertFalse(LoginInfo.getSingleton().isValid());
    }

    @Test
    public void myProfileSetsAvatarNameGenderAndSignature() {
        LaunchActivity main = settingsTab("Bea");
        Store.User friend = server.store.addUser("", MD5.compute("secret9"), "Fox");
        synchronized (server.store) {
            me.friends.add(friend.id);
            friend.friends.add(me.id);
        }
        talk.send(me, friend, "Hi Fox");
        tap(R.id.setting_edit_profile);
        UpdateProfile profile = device.waitForScreen(UpdateProfile.class);

        device.click(R.id.view_name);
        device.waitForScreen(UpdateName.class);
        device.type(R.id.content, "Beatrix");
        menu(R.id.settings_done_menu);
        device.waitForScreen(UpdateProfile.class);
        assertEquals("Beatrix", server.store.user(me.id).name);
        assertEquals("Beatrix", ((TextView) profile.findViewById(R.id.txt_name)).getText().toString());

        device.click(R.id.view_gender);
        device.waitForScreen(UpdateGender.class);
        device.click(R.id.view_female);
        device.waitForScreen(UpdateProfile.class);
        assertEquals(1, server.store.user(me.id).gender);

        device.click(R.id.view_signature);
        device.waitForScreen(UpdateSignature.class);
        device.type(R.id.content, "Out sailing");
        menu(R.id.settings_done_menu);
        device.waitForScreen(UpdateProfile.class);
        assertEquals("Out sailing", server.store.user(me.id).description);

        device.click(R.id.view_avatar);
        device.choose(profile.getString(R.string.choose_from_album));
        shadowOf(device.top()).receiveResult(new Intent(Intent.ACTION_PICK).setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(Talk.picture(profile))));
        device.waitForScreen(CropImage.class);
        device.click(R.id.save);
        device.waitFor("the new avatar", () -> server.store.user(me.id).avatar.startsWith("http://127.0.0.1"));
        device.waitForScreen(UpdateProfile.class);
        look(profile, "2-my-profile");
        assertEquals(profile.getString(R.string.sex_female), ((TextView) profile.findViewById(R.id.txt_gender)).getText().toString());
        assertEquals("Out sailing", ((TextView) profile.findViewById(R.id.txt_signature)).getText().toString());

        LaunchActivity.logout(profile);
        LaunchActivity friends = talk.logIn(friend.id, "secret9");
        device.waitFor("the new name in the friend's chat list",
                () -> Talk.find(friends.findViewById(R.id.main_chatting_lv), "Beatrix") != null);
    }

    @Test
    public void settingsListProfileEditsThroughItsDialogs() {
        settingsTab("Mo");
        tap(R.id.setting);
        device.waitForScreen(SettingsMainActivity.class);
        row("Mo");
        SettingsMyProfileActivity profile = device.waitForScreen(SettingsMyProfileActivity.class);
        row(profile.getString(R.string.common_name));
        typeInDialog(R.id.et_name, " ");
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the refusal", () -> alert() != null || !"Mo".equals(MyUserInfo.getSingleton().getName()));
        assertEquals("Mo", MyUserInfo.getSingleton().getName());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        row(profile.getString(R.string.common_name));
        typeInDialog(R.id.et_name, "Moe");
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the new name", () -> "Moe".equals(server.store.user(me.id).name));
        row(profile.getString(R.string.settings_sex));
        device.clickInDialog(R.id.rb_female);
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the new gender", () -> server.store.user(me.id).gender == 1);
        row(profile.getString(R.string.signature));
        typeInDialog(R.id.et_signature, "Back soon");
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the new signature", () -> "Back soon".equals(server.store.user(me.id).description));
        look(profile, "2-settings-my-profile");
        assertNotNull(Talk.find(profile.getWindow().getDecorView(), "Back soon"));
    }

    @Test
    public void myAccountChangesPasswordAndBindsEmailAndMobile() throws Exception {
        LaunchActivity main = settingsTab("Cy");
        tap(R.id.setting_edit_profile);
        device.waitForScreen(UpdateProfile.class);
        device.click(R.id.setting_myaccount_layout);
        MyAccount account = device.waitForScreen(MyAccount.class);
        assertEquals("" + me.id, text(R.id.txt_digi_number));
        assertEquals(account.getString(R.string.myaccount_not_binded), text(R.id.account_txt_mobile));

        device.click(R.id.account_layout_reset_psw);
        typeInDialog(R.id.et_old_password, "secret1");
        typeInDialog(R.id.et_new_password, "secret2");
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the new password", () -> server.store.user(me.id).mpass.equals(MD5.compute("secret2")));

        device.click(R.id.account_layout_email);
        device.waitForScreen(MyAccountEmail.class);
        device.type(R.id.login_account_auto, "cy@mail.example");
        device.click(R.id.setting_email_ok);
        device.waitFor("the mail", () -> server.lastCode("cy@mail.example") != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.top().finish();
        device.waitForScreen(MyAccount.class);
        assertEquals(account.getString(R.string.myaccount_not_validated), text(R.id.account_txt_email));
        openMailLink("/bind/email?uid=" + me.id + "&email=cy@mail.example&code=" + server.lastCode("cy@mail.example"));

        device.click(R.id.account_layout_mobile);
        device.waitForScreen(MatchContacts.class);
        device.click(R.id.btn_1);
        device.waitForScreen(ResetPasswordInputMobile.class);
        String mobile = ((TextView) device.top().findViewById(R.id.country_code)).getText() + "2025550188";
        device.type(R.id.regbymobilereg_mobile_et, "2025550188");
        device.click(R.id.login_btn);
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitForScreen(RegisterValidateNumber.class);
        device.type(R.id.reg_validate_number_et, server.lastCode(mobile));
        device.click(R.id.reg_next);
        device.waitFor("the bound mobile", () -> mobile.equals(server.store.user(me.id).mobile));
        device.waitForScreen(MatchContacts.class);
        look(device.top(), "3-match-contacts");

        LaunchActivity.logout(device.top());
        device.waitForScreen(WelcomeActivity.class);
        device.click(R.id.mobile_sign_in_button);
        device.choose(main.getString(R.string.login_by_mobile_phone));
        device.waitForScreen(LoginByMobile.class);
        device.type(R.id.regbymobilereg_mobile_et, "2025550188");
        device.type(R.id.login_password_et, "secret2");
        device.click(R.id.login_btn);
        device.waitFor("the main frame", () -> device.top() instanceof LaunchActivity && MainFrameFragment.getInstance() != null
                && MainFrameFragment.getInstance().isResumed());
        device.waitFor("the profile read", () -> "cy@mail.example".equals(MyUserInfo.getSingleton().getEmail()));
        device.start(MyAccount.class);
        look(device.top(), "3-my-account");
        assertEquals(mobile, text(R.id.account_txt_mobile));
        assertEquals("cy@mail.example", text(R.id.account_txt_email));

        device.click(R.id.account_layout_mobile);
        device.waitForScreen(MatchContacts.class);
        device.click(R.id.stop_bind);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.waitFor("the number unbound", () -> server.store.user(me.id).mobile.isEmpty());
    }

    @Test
    public void settingsListSetsSoundsSpeakerStealthAndRequestsAndLanguage() {
        settingsTab("Dee");
        tap(R.id.setting);
        SettingsMainActivity list = device.waitForScreen(SettingsMainActivity.class);
        device.waitFor("the new stickers", () -> EmoticonManager.getInstace().isOpenNewsTip());
        View stickers = (View) Talk.find(list.getWindow().getDecorView(), list.getString(R.string.open_stickers)).getParent();
        assertEquals(View.VISIBLE, stickers.findViewById(R.id.iv_iconvalue).getVisibility());
        look(list, "4-settings-list");
        opensRow(list.getString(R.string.open_stickers), CustomStickerHome.class);
        assertFalse(EmoticonManager.getInstace().isOpenNewsTip());

        row(list.getString(R.string.setting_notify_sounds));
        device.waitForScreen(SettingsNotificationsAndSoundsActivity.class);
        boolean sound = DigiApplication.getSingleton().isSoundOpen();
        row(list.getString(R.string.setting_in_app_sound));
        assertEquals(!sound, DigiApplication.getSingleton().isSoundOpen());
        device.top().finish();
        device.waitForScreen(SettingsMainActivity.class);

        row(list.getString(R.string.call_speaker));
        assertEquals(AudioManager.MODE_NORMAL, MyUserInfo.getSingleton().getSoundMode(list)); // on by default
        row(list.getString(R.string.setting_stealth));
        device.waitFor("stealth on the server", () -> server.store.user(me.id).stealth);
        row(list.getString(R.string.deny_requests));
        device.waitFor("requests denied on the server", () -> "0".equals(server.store.user(me.id).allowFriend));
        opensRow(list.getString(R.string.group_blacklist), BlackList.class);
        opensRow(list.getString(R.string.web_chat), WebLoginActivity.class);
        opensRow(list.getString(R.string.setting_about), SettingsAboutActivity.class);

        row(list.getString(R.string.language));
        SetMultiLanguage languages = device.waitForScreen(SetMultiLanguage.class);
        View french = Talk.find(languages.getWindow().getDecorView(), SysConfigManager.getLangMap().get("fr"));
        while (french.getId() != R.id.language) {
            french = (View) french.getParent();
        }
        french.performClick();
        device.waitForScreen(LaunchActivity.class);
        assertEquals("fr", device.top().getResources().getConfiguration().locale.getLanguage());

        device.start(SettingsMainActivity.class);
        ((ListView) device.top().findViewById(R.id.lv_settings)).setSelection(99);
        device.settle();
        Talk.find(device.top().getWindow().getDecorView(), list.getString(R.string.setting_logout)).performClick();
        device.settle();
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitForScreen(WelcomeActivity.class);
        SysConfigManager.switchLanguage(device.top(), "en");
        talk.logIn(me.id, "secret1");
        device.waitFor("the profile read", () -> MyUserInfo.getSingleton().isNewest());
        assertTrue(MyUserInfo.getSingleton().getStealthStatus());
        assertEquals("0", MyUserInfo.getSingleton().getAllow_friend());
    }

    @Test
    public void aboutOffersTheServersVersionAndSendsFeedback() {
        server.store.versionName = "1.1";
        server.store.versionCode = 2;
        server.store.versionUrl = "/setup/digi-1.1.apk";
        try {
            settingsTab("Eve");
            device.waitFor("the offered version", () -> !NewVersionInfo.getSingleton().isNewestVersion());
            assertEquals(View.VISIBLE, tab().findViewById(R.id.new_version).getVisibility());
            tap(R.id.setting_about_layout);
            AboutActivity about = device.waitForScreen(AboutActivity.class);
            look(about, "5-about");
            assertEquals("1.0", text(R.id.about_version_name_txt));
            assertEquals(View.VISIBLE, about.findViewById(R.id.about_update_to_latest_btn).getVisibility());
            device.click(R.id.about_update_to_latest_btn);
            assertEquals(AVC.getApiHost() + "/setup/digi-1.1.apk", device.outside.get(device.outside.size() - 1).getDataString());

            device.click(R.id.feedback);
            device.waitForScreen(CommentFeedback.class);
            device.type(R.id.content, "Calls drop in the lift");
            menu(R.id.settings_send_menu);
            device.waitForScreen(AboutActivity.class).finish();
            assertEquals("Calls drop in the lift", server.store.feedback.get(server.store.feedback.size() - 1)[1]);

            device.waitForScreen(LaunchActivity.class);
            tap(R.id.setting);
            device.waitForScreen(SettingsMainActivity.class);
            row(about.getString(R.string.setting_about));
            SettingsAboutActivity settingsAbout = device.waitForScreen(SettingsAboutActivity.class);
            look(settingsAbout, "5-settings-about");
            assertNotNull(Talk.find(settingsAbout.getWindow().getDecorView(), about.getString(R.string.update_to_s, "v1.1")));
            row(about.getString(R.string.setting_feedback));
            device.waitFor("the support chat", () -> talk.chat() != null && talk.chat().isResumed());
            assertEquals(10000, talk.chat().mSessionInfo.getServerId());
        } finally {
            server.store.versionName = "1.0";
            server.store.versionCode = 1;
        }
    }

    @Test
    public void chatListOpensTheNoNetworkPageWhenOffline() {
        LaunchActivity main = logIn("Fay");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.settle();
        View banner = main.findViewById(R.id.no_net_warn_ll);
        assertTrue(banner.isShown());
        look(main, "6-offline");
        banner.performClick();
        device.waitForScreen(MainNoNet.class);
    }

    @Test
    public void passwordChangeNeedsTheOldPasswordAndANewOne() {
        logIn("Gus");
        device.start(MyAccount.class);
        device.click(R.id.account_layout_reset_psw);
        typeInDialog(R.id.et_old_password, "wrong12");
        typeInDialog(R.id.et_new_password, "secret2");
        device.clickInDialog(R.id.sdl__positive_button);
        assertEquals(device.top().getString(R.string.update_psw_old_password_is_wrong), alert());
        device.click(R.id.account_layout_reset_psw);
        typeInDialog(R.id.et_old_password, "secret1");
        typeInDialog(R.id.et_new_password, "secret1");
        device.clickInDialog(R.id.sdl__positive_button);
        assertEquals(device.top().getString(R.string.update_psw_must_differ), alert());
        assertEquals(MD5.compute("secret1"), server.store.user(me.id).mpass);
    }

    @Test
    public void anAddressOrNumberOfAnotherAccountIsNotBound() {
        Store.User other = server.store.addUser("+12025550199", MD5.compute("x"), "Hal");
        other.email = "hal@mail.example";
        logIn("Ida");
        device.start(MyAccountEmail.class);
        device.type(R.id.login_account_auto, "hal@mail.example");
        device.click(R.id.setting_email_ok);
        device.waitFor("the error", () -> device.top().getString(R.string.ERROR_CODE_10046).equals(alert()));
        assertEquals(null, MyUserInfo.getSingleton().getUnverifiedEmail(device.top()));

        device.start(MatchContacts.class);
        device.click(R.id.btn_1);
        device.waitForScreen(ResetPasswordInputMobile.class);
        device.type(R.id.regbymobilereg_mobile_et, "2025550199");
        device.click(R.id.login_btn);
        device.clickInDialog(R.id.sdl__positive_button);
        device.waitFor("the error", () -> device.top().getString(R.string.ERROR_CODE_10048).equals(alert()));
        assertTrue(server.store.user(me.id).mobile.isEmpty());
    }

    @Test
    public void theInstalledVersionOffersNoUpdateAndEmptyFeedbackIsRefused() {
        settingsTab("Jo");
        device.waitFor("the offered version", () -> "1.0".equals(NewVersionInfo.getSingleton().getName()));
        assertEquals(View.INVISIBLE, tab().findViewById(R.id.new_version).getVisibility());
        tap(R.id.setting_about_layout);
        AboutActivity about = device.waitForScreen(AboutActivity.class);
        assertEquals(View.INVISIBLE, about.findViewById(R.id.about_update_to_latest_btn).getVisibility());

        int sent = server.store.feedback.size();
        device.click(R.id.feedback);
        device.waitForScreen(CommentFeedback.class);
        menu(R.id.settings_send_menu);
        device.waitFor("the error", () -> about.getString(R.string.ERROR_CODE_10016).equals(alert()));
        assertTrue(device.top() instanceof CommentFeedback);
        assertEquals(sent, server.store.feedback.size());
    }

    @Test
    public void aPointReleaseIsOfferedAsAnUpdate() {
        server.store.versionName = "1.0.1";
        try {
            settingsTab("Kim");
            device.waitFor("the offered version", () -> "1.0.1".equals(NewVersionInfo.getSingleton().getName()));
            device.settle();
            assertEquals(View.VISIBLE, tab().findViewById(R.id.new_version).getVisibility());
        } finally {
            server.store.versionName = "1.0";
        }
    }

    @Test
    public void aUserWhoDeniesRequestsGetsNone() throws Exception {
        Store.User shy = server.store.addUser("", MD5.compute("x"), "Kim");
        shy.allowFriend = "0";
        logIn("Lee");
        Object[] reply = new Object[1];
        NetworkEngine.getSingleton().sayHi(shy.id, "hi", "search", new DigiJsonHttpResponseHandler() {
            @Override
            public void onFinish(FastJSONObject content) {
                reply[0] = content;
            }
        });
        device.waitFor("the reply", () -> reply[0] != null);
        assertEquals(10005, ((FastJSONObject) reply[0]).getIntValue("error_code"));
        assertTrue(shy.requests.isEmpty());
    }

    /** The message of the alert on screen. */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    /** Taps the row showing the label in the settings list on top. */
    private void row(String label) {
        device.chooseIn((ListView) device.top().findViewById(R.id.lv_settings), label);
    }

    private <T extends Activity> void opensRow(String label, Class<T> screen) {
        Activity list = device.top();
        row(label);
        device.waitForScreen(screen).finish();
        device.waitFor(list.getClass().getSimpleName(), () -> device.top() == list);
    }

    private String text(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    private static void typeInDialog(int id, String text) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    /** The user opens the link of a mail from the server in his browser. */
    private static void openMailLink(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
    }

    /** Taps the action bar item of the screen on top. */
    private void menu(int id) {
        shadowOf(device.top()).clickMenuItem(id);
        device.settle();
    }
}
