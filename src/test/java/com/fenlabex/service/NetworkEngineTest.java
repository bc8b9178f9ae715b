package com.fenlabex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson2.JSONObject;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.NotificationThread;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.global.context.helper.GlobalContextHelper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import stubserver.ApiServer;
import stubserver.Store;

/** The app's NetworkEngine, LoginInfo and channel against the in-process replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkEngineTest {
    private ApiServer server;
    private Application app;
    private final LoginInfo info = LoginInfo.getSingleton();

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(0);
        System.setProperty(ApiServer.PORT_PROPERTY, "" + server.port());
        app = RuntimeEnvironment.getApplication();
        GlobalContextHelper.getSingleton().setContext(app);
        WebRTCManager.getSingleton(); // made on the main thread, as DigiApplication.onCreate does
        NetworkEngine.getSingleton().api_rootUrl = AVC.getApiHost() + "/api.php";
        logOut();
    }

    @After
    public void tearDown() {
        logOut();
        NotificationThread.getSingleton().closeSocket();
        server.stop();
    }

    private void logOut() {
        info.setAuthorized(false);
        info.setId(0);
        info.setToken("");
    }

    private static String newMobile() {
        return "86" + (System.nanoTime() % 1000000000L);
    }

    /** Runs the main looper until the condition holds (the engine's tasks run on their own pool). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void registerWithCodeThenLogIn() throws Exception {
        String mobile = newMobile();
        FastJSONObject[] reply = {null};
        NetworkEngine.getSingleton().requestRegisterVerifyCode(mobile, "86", "", false, new DigiJsonHttpResponseHandler() {
            @Override
            public void onFinish(FastJSONObject content) {
                reply[0] = content;
            }
        });
        await(() -> reply[0] != null);
        assertFalse(ERROR_CODE.hasSystemErrorCode(reply[0]));

        info.register(app, mobile, "secret1", server.lastCode(mobile), "Nick", "86");
        await(info::isValid);
        int id = info.getId();

        logOut();
        info.login(app, mobile, "secret1", "86", LoginInfo.AccountType.PhoneNumber);
        await(info::isValid);
        assertEquals(id, info.getId());
        assertEquals(mobile, info.getAccount());
    }

    @Test
    public void wrongPasswordGives10025() throws Exception {
        String mobile = newMobile();
        server.store.addUser(mobile, "0123456789abcdef0123456789abcdef", "n");
        ERROR_CODE.ErrorInfo[] error = {null};
        NetworkEngine.getSingleton().login(app, mobile, "wrong", "86", LoginInfo.AccountType.PhoneNumber,
                new NetworkEngine.LoginListener() {
                    @Override
                    public void onLoginSuccess(String account, String password, LoginInfo.AccountType type,
                                               int userId, String token, String secret, boolean isNew) {
                        fail("logged in with a wrong password");
                    }

                    @Override
                    public void onLoginFailed(ERROR_CODE.ErrorInfo errorInfo) {
                        error[0] = errorInfo;
                    }
                });
        await(() -> error[0] != null);
        assertEquals(ERROR_CODE.OAUTH_PASSWORD_WRONG, error[0].errorCode);
    }

    @Test
    public void channelDeliversQueuedPacket() throws Exception {
        Store.User user = server.store.addUser(newMobile(), "x", "n");
        info.setId(user.id);
        info.setToken(server.store.issueToken(user)[0]);
        info.setAuthorized(true);
        Object[] got = {null};
        BroadcastCenter.getInstance().addObserver((id, args) -> got[0] = args[0], BroadcastId.OnNotificationReceived);

        NotificationThread.getSingleton().start();
        server.queue(user.id, "msg", new JSONObject().fluentPut("type", "notification_update"));
        await(() -> got[0] != null);
        String msg = ((Bundle) got[0]).getString("msg");
        assertTrue(msg, msg.contains("\"owner\":" + user.id) && msg.contains("notification_update"));
    }
}
