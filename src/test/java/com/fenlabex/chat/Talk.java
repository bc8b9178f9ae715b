package com.fenlabex.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fenlabex.start.Device;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.DigiLoginActivity;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.activity.WelcomeActivity;
import com.fenlabex.view.chat.Chat;
import com.fenlabex.view.fragment.MainFrameFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowEnvironment;

import stubserver.ApiServer;
import stubserver.Store;

/** The chat tests' hands: the app's screens through Device, the other users through the server. */
public final class Talk {
    public final Device device = new Device();
    public final ApiServer server;
    private final Map<Integer, String> tokens = new HashMap<>();

    public Talk(ApiServer server) {
        this.server = server;
    }

    /** Starts the app on a phone with an SD card. */
    public void launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device.launch();
    }

    public LaunchActivity logIn(int id, String password) {
        device.waitForScreen(WelcomeActivity.class);
        device.click(R.id.mobile_sign_in_button);
        device.choose(device.top().getString(R.string.login_by_email_or_id));
        device.waitForScreen(DigiLoginActivity.class);
        device.type(R.id.login_account_auto, "" + id);
        device.type(R.id.login_password_et, password);
        device.click(R.id.login_btn);
        LaunchActivity main = device.waitForScreen(LaunchActivity.class);
        device.waitFor("the main frame", () -> MainFrameFragment.getInstance() != null
                && MainFrameFragment.getInstance().isResumed());
        return main;
    }

    /** Opens the chat of the chat list's row that shows name. */
    public Chat openChat(String name) {
        device.waitFor(name + "'s conversation", () -> find(device.top().getWindow().getDecorView(), name) != null);
        View v = find(device.top().getWindow().getDecorView(), name);
        while (v.getId() != R.id.content) {
            v = (View) v.getParent();
        }
        v.performClick();
        device.waitFor("the chat", () -> chat() != null && chat().isResumed());
        return chat();
    }

    public Chat chat() {
        return device.top() instanceof LaunchActivity ? (Chat) ((LaunchActivity) device.top())
                .getSupportFragmentManager().findFragmentByTag("Chat") : null;
    }

    /** The messages the open chat lists. */
    ListView messages() {
        return (ListView) chat().getView().findViewById(R.id.chat_listview);
    }

    void sendText(String text) {
        tap(R.id.btn_write);
        ((android.widget.TextView) chat().getView().findViewById(R.id.input_txt)).setText(text);
        tap(R.id.btn_send);
    }

    /** Taps a view of the open chat (the main frame's tabs beneath it have views of the same ids). */
    public void tap(int id) {
        chat().getView().findViewById(id).performClick();
        device.settle();
    }

    /** A photo in the album. */
    public static File picture(Context ctx) {
        Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        File f = new File(ctx.getCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return f;
    }

    /** The text view on screen that shows text, or null. */
    public static TextView find(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** A user on the server (no mobile number) who logs in with password. */
    public Store.User user(String password, String name) {
        synchronized (server.store) {
            return server.store.addUser("", MD5.compute(password), name);
        }
    }

    /** Makes a and each of others friends of one another. */
    public void friends(Store.User a, Store.User... others) {
        synchronized (server.store) {
            for (Store.User o : others) {
                a.friends.add(o.id);
                o.friends.add(a.id);
            }
        }
    }

    String token(Store.User u) {
        synchronized (server.store) {
            return tokens.computeIfAbsent(u.id, k -> server.store.issueToken(u)[0]);
        }
    }

    /** A call as user u (not through the app); the reply without the for (;;); prefix. */
    public JSONObject call(Store.User u, String action, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api.php?__uid="
                    + u.id + "&oauth_token=" + token(u) + "&r=" + action).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            String s = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return JSON.parseObject(s.startsWith("for (;;);") ? s.substring(9) : s);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Another user sends a text. */
    public void send(Store.User from, Store.User to, String text) {
        try {
            call(from, "chat/sendBin&type=friend&has_picture=0&has_voice=0&msg_id=s" + System.nanoTime() + "&to=" + to.id,
                    "msg_text=" + URLEncoder.encode(text, "UTF-8"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The chat between a and b as the server keeps it, oldest first. */
    public JSONArray history(Store.User a, Store.User b) {
        return call(a, "chat/history", "id=" + b.id + "&type=friend&prev_id=0&count=50").getJSONArray("history");
    }
}
