package com.fenlabex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.ui.CountryCodeSelectUI;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.NotificationThread;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.DigiLoginActivity;
import com.fenlabex.view.LoginByMobile;
import com.fenlabex.view.R;
import com.fenlabex.view.ResetPasswordInputEmail;
import com.fenlabex.view.ResetPasswordResult;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.activity.RegisterValidateCodeActivity;
import com.fenlabex.view.activity.WebLoginActivity;
import com.fenlabex.view.activity.WelcomeActivity;
import com.fenlabex.view.chat.Chat;
import com.fenlabex.view.fragment.MainFrameFragment;
import com.fenlabex.view.login.Register;
import com.fenlabex.view.login.RegisterSetNamePsw;
import com.google.zxing.client.android.CaptureActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;
import stubserver.Store;

/**
 * The account jobs from the start, as a user goes through them against the in-process server:
 * register by mobile, log out, log in by mobile and by ID (after a wrong password), a chat opened
 * over the main frame, log in a web page by its QR code, and reset a password by email; and a
 * Facebook sign-in, which ends in the login error as no sign-in service answers; the country
 * picker of the mobile login.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJourneyTest {
    private static ApiServer server;
    private final Device device = new Device();

    @BeforeClass
    public static void server() throws Exception {
        server = Device.startServer();
    }

    @Test
    public void registerLogOutLogInAndResetPassword() throws IOException {
        device.launch();
        device.waitForScreen(WelcomeActivity.class);

        device.click(R.id.mobile_sign_up_button);
        Register register = device.waitForScreen(Register.class);
        String mobile = ((TextView) register.findViewById(R.id.country_code)).getText() + "2025550143";
        device.type(R.id.regbymobilereg_mobile_et, "2025550143");
        device.click(R.id.login_btn);
        device.clickInDialog(R.id.sdl__positive_button);
        RegisterValidateCodeActivity validate = device.waitForScreen(RegisterValidateCodeActivity.class);
        String code = server.lastCode(mobile);
        device.receiveSms("Your code is " + (code.equals("0000") ? "1111" : "0000"));
        assertEquals(validate.getString(R.string.The_code_you_entered_is_invalid__Please_try_again_, 9),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sdl__message)).getText().toString());
        device.clickInDialog(R.id.sdl__negative_button);
        device.type(R.id.verifier_code, code);
        device.waitForScreen(RegisterSetNamePsw.class);
        device.type(R.id.reg_input_screenname, "Ann");
        device.type(R.id.reg_input_psw, "secret1");
        device.click(R.id.reg_view_2);
        device.click(R.id.reg_reg_ok);
        LaunchActivity main = waitForMainFrame();
        int id = LoginInfo.getSingleton().getId();
        assertEquals("Ann", server.store.user(id).name);

        LaunchActivity.logout(main);
        device.waitForScreen(WelcomeActivity.class);
        assertFalse(LoginInfo.getSingleton().isValid());

        device.click(R.id.mobile_sign_in_button);
        device.choose(main.getString(R.string.login_by_mobile_phone));
        device.waitForScreen(LoginByMobile.class);
        device.type(R.id.regbymobilereg_mobile_et, "2025550143");
        device.type(R.id.login_password_et, "secret1");
        device.click(R.id.login_btn);
        LaunchActivity.logout(waitForMainFrame());
        device.waitForScreen(WelcomeActivity.class);

        device.click(R.id.mobile_sign_in_button);
        device.choose(main.getString(R.string.login_by_email_or_id));
        device.waitForScreen(DigiLoginActivity.class);
        device.type(R.id.login_account_auto, "" + id);
        device.type(R.id.login_password_et, "wrong12");
        device.click(R.id.login_btn);
        device.waitFor("the login error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.ERROR_CODE_10025), shadowOf(error).getMessage().toString());
        error.dismiss();
        device.type(R.id.login_password_et, "secret1");
        device.click(R.id.login_btn);
        main = waitForMainFrame();

        int friend = server.store.addUser("+12025550177", MD5.compute("x"), "Cy").id;
        ChatMsgInfoManager.getSingleton().gotoChat(main, friend, "pvp_chat");
        LaunchActivity host = main;
        device.waitFor("the chat", () -> host.getSupportFragmentManager().findFragmentByTag("Chat") instanceof Chat
                && host.getSupportFragmentManager().findFragmentByTag("Chat").isResumed());
        assertEquals(friend, ((Chat) host.getSupportFragmentManager().findFragmentByTag("Chat")).mSessionInfo.getServerId());

        String page = server.store.newWebLogin();
        device.start(WebLoginActivity.class);
        device.click(R.id.web_scan_text);
        device.waitForScreen(CaptureActivity.class);
        device.type(android.R.id.edit, "https://web.example/login?uuid=" + page);
        device.click(android.R.id.button1);
        device.waitFor("the confirm button", () -> device.top() instanceof WebLoginActivity
                && device.top().findViewById(R.id.web_login_confirm).isShown());
        device.click(R.id.web_login_confirm);
        device.waitFor("the web login", () -> server.store.webLoginUser(page) == id);

        LoginInfo.getSingleton().setToken("expired"); // a session the server does not know
        NotificationThread.getSingleton().closeSocket();
        device.waitForScreen(WelcomeActivity.class);
        assertFalse(LoginInfo.getSingleton().isValid());
        Store.User mailUser = server.store.addUser("", MD5.compute("other1"), "Bo");
        mailUser.email = "bo@mail.example";
        device.click(R.id.mobile_sign_in_button);
        device.choose(main.getString(R.string.login_by_email_or_id));
        device.waitForScreen(DigiLoginActivity.class);
        device.click(R.id.login_foget_btn);
        device.choose(main.getString(R.string.recover_via_email));
        device.waitForScreen(ResetPasswordInputEmail.class);
        device.type(R.id.login_account_auto, "bo@mail.example");
        device.click(R.id.login_btn);
        device.waitForScreen(ResetPasswordResult.class);
        String link = "/reset/email?account=bo@mail.example&code=" + server.lastCode("bo@mail.example");
        assertTrue(page(link, "").contains("name=\"password\""));
        page(link, "password=newpass1");
        device.click(R.id.reset_result_ok_btn);
        device.waitForScreen(DigiLoginActivity.class);
        device.type(R.id.login_account_auto, "bo@mail.example");
        device.type(R.id.login_password_et, "newpass1");
        device.click(R.id.login_btn);
        waitForMainFrame();
        assertEquals(mailUser.id, LoginInfo.getSingleton().getId());
    }

    /** The server's page at path, posting form when it is not empty. */
    private static String page(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        if (!form.isEmpty()) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private LaunchActivity waitForMainFrame() {
        LaunchActivity main = device.waitForScreen(LaunchActivity.class);
        device.waitFor("the main frame", () -> MainFrameFragment.getInstance() != null
                && MainFrameFragment.getInstance().isResumed());
        assertTrue(LoginInfo.getSingleton().isValid());
        return main;
    }

    @Test
    public void facebookSignInEndsInTheLoginError() {
        device.launch();
        WelcomeActivity welcome = device.waitForScreen(WelcomeActivity.class);
        device.click(R.id.mobile_sign_in_button);
        device.choose(welcome.getString(R.string.login_with_facebook));
        device.waitFor("the login error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(welcome.getString(R.string.login_err_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(LoginInfo.getSingleton().isValid());
    }

    @Test
    public void countryPickerSetsTheCodeOfTheMobileLogin() {
        device.launch();
        WelcomeActivity welcome = device.waitForScreen(WelcomeActivity.class);
        device.click(R.id.mobile_sign_in_button);
        device.choose(welcome.getString(R.string.login_by_mobile_phone));
        LoginByMobile login = device.waitForScreen(LoginByMobile.class);
        device.click(R.id.country_code);
        CountryCodeSelectUI picker = device.waitForScreen(CountryCodeSelectUI.class);
        ListView list = (ListView) picker.findViewById(R.id.address_contactlist);
        for (int i = 0; i < picker.getDataList().size(); i++) {
            if ("United Kingdom".equals(((Map<?, ?>) picker.getDataList().get(i)).get("name"))) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
            }
        }
        device.waitForScreen(LoginByMobile.class);
        assertEquals("+44", ((TextView) login.findViewById(R.id.country_code)).getText().toString());
    }
}
