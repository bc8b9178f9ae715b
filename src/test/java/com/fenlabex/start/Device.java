package com.fenlabex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.global.context.helper.GlobalContextHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

/**
 * Plays Android's part for the app under Robolectric: one task of activities, started as the app
 * asks (CLEAR_TOP brings an earlier one back), closed when they finish, results handed back. Its
 * loop runs the main looper while the app's network work finishes on its own threads.
 */
public final class Device {
    private static ApiServer server;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric makes an Application for each test in one class loader, while the app keeps the
     * first context it is given (one Application a process on Android): point it at this test's.
     */
    public Device() {
        try {
            Field context = GlobalContextHelper.class.getDeclaredField("mContext");
            context.setAccessible(true);
            context.set(GlobalContextHelper.getSingleton(), app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        bindServices();
    }
    /** The intents the app sent to other apps (those with no component, such as the SMS app's). */
    public final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Activity> callers = new ArrayList<>();
    private final List<IntentForResult> requests = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> started = new HashSet<>();
    /** The app's running services by class name; binding to one hands out its binder. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;
    private ActivityController<? extends Activity> resumed;
    private BiConsumer<Integer, Activity> listener;
    private Activity shown;
    private int screens;

    /**
     * Points the app at the replacement server: the one running on stubserver.port (8980 unless
     * set) if it answers, else one started in this process on a free port.
     */
    public static synchronized ApiServer useServer() throws IOException {
        int port = Integer.parseInt(System.getProperty(ApiServer.PORT_PROPERTY, "" + ApiServer.DEFAULT_PORT));
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return null;
        } catch (IOException notRunning) {
            if (server == null) {
                server = ApiServer.start(0);
            }
            System.setProperty(ApiServer.PORT_PROPERTY, "" + server.port());
            return server;
        }
    }

    /** A replacement server in this process for tests, on a free port, that the app is pointed at. */
    public static synchronized ApiServer startServer() throws IOException {
        if (server == null) {
            server = ApiServer.start(0);
        }
        System.setProperty(ApiServer.PORT_PROPERTY, "" + server.port());
        return server;
    }

    /** Starts the app as the launcher does: the MAIN/LAUNCHER activity of the manifest. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(new IntentForResult(intent, -1), null);
        return settle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Called with each screen that comes on top, numbered from 1. */
    public void onScreen(BiConsumer<Integer, Activity> listener) {
        this.listener = listener;
    }

    /** Runs until nothing moves for a while; returns the screen on top. */
    public Activity settle() {
        int quiet = 0;
        while (quiet < 15) {
            quiet = step() ? 0 : quiet + 1;
            pause(20);
        }
        Activity top = top();
        if (listener != null && top != null && top != shown) {
            shown = top;
            listener.accept(++screens, top);
        }
        return top;
    }

    /** Runs until the condition holds (fails after 60 s: a loaded two-core machine is slow). */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; on screen: " + top());
            }
            step();
            pause(20);
        }
        settle();
    }

    /** Runs until an activity of the class is on top, and returns it. */
    public <T extends Activity> T waitForScreen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(top()));
        return type.cast(top());
    }

    /** Lets ms of the device's clock pass, so that animations and delayed work run. */
    public void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        settle();
    }

    public void click(int id) {
        View v = top().findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + id + " on " + top());
        }
        v.performClick();
        settle();
    }

    public void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
        settle();
    }

    /** Opens a screen as the screen on top would. */
    public Activity start(Class<? extends Activity> type) {
        start(new IntentForResult(new Intent(app, type), -1), top());
        return settle();
    }

    /** Another app's implicit intent (a share, a view), delivered to the app's activity that takes it. */
    public Activity deliver(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("no activity takes " + intent);
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        start(new IntentForResult(intent, -1), null);
        return settle();
    }

    /** Clicks a view of the dialog on top. */
    public void clickInDialog(int id) {
        View v = dialog().findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + id + " in the dialog");
        }
        v.performClick();
        settle();
    }

    /** Types into a field of the dialog on top. */
    public void typeInDialog(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
        settle();
    }

    /** Picks the item showing the label in the list of the dialog on top. */
    public void choose(String label) {
        chooseIn(find(dialog().getWindow().getDecorView(), ListView.class), label);
    }

    /** Picks the item showing the label in the list. */
    public void chooseIn(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (texts(item).contains(label)) {
                list.performItemClick(item, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + label + " in " + texts(list));
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            throw new AssertionError("no dialog on screen");
        }
        return d;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An SMS arrives. */
    public void receiveSms(String text) {
        app.sendBroadcast(smsIntent(text));
        settle();
    }

    /** SMS_RECEIVED with one GSM deliver PDU of the text (7-bit alphabet). */
    public static Intent smsIntent(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(4); // sender: 4 digits, "5550", national
        pdu.write(0x81);
        pdu.write(0x55);
        pdu.write(0x05);
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // 7-bit default alphabet
        pdu.write(new byte[] {0x52, 0x10, 0x21, 0x11, 0x21, 0x00, 0x00}, 0, 7); // time stamp
        pdu.write(text.length());
        int bits = 0;
        int acc = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(acc & 0xff);
        }
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        return sms;
    }

    private boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean moved = false;
        List<IntentForResult> started = new ArrayList<>();
        IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            started.add(0, next);
        }
        shadowOf(app).clearNextStartedActivities();
        for (IntentForResult s : started) {
            if (s.intent.getComponent() != null) {
                start(s, top());
                moved = true;
            } else {
                outside.add(s.intent);
            }
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() != null) {
                startService(service);
                moved = true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing() || a.isDestroyed()) {
                close(i);
                moved = true;
            }
        }
        return moved;
    }

    private void start(IntentForResult s, Activity caller) {
        String name = s.intent.getComponent().getClassName();
        if ((s.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass().getName().equals(name)) {
                    while (stack.size() > i + 1) {
                        stack.get(stack.size() - 1).get().finish();
                        close(stack.size() - 1);
                    }
                    if (singleTop(s.intent)) {
                        pauseTop();
                        stack.get(i).newIntent(s.intent);
                        resume(stack.get(i));
                        return;
                    }
                    stack.get(i).get().finish();
                    close(i);
                    break;
                }
            }
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity " + name, e);
        }
        pauseTop();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, s.intent).create();
        stack.add(c);
        callers.add(caller);
        requests.add(s);
        if (!c.get().isFinishing()) {
            c.start().postCreate(null);
            started.add(c);
            resume(c);
            c.visible();
        }
    }

    /** Starts the service as Android does: created once, each start delivered. */
    private void startService(Intent intent) {
        service(intent).withIntent(intent).startCommand(0, ++serviceStarts);
    }

    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            try {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError("no service " + name, e);
            }
            services.put(name, c);
        }
        return c;
    }

    /** Each service of the manifest binds (BIND_AUTO_CREATE): its binder's first use creates it. */
    private void bindServices() {
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                Intent intent = new Intent().setClassName(app, info.name);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                        new Binder() {
                            private IBinder bound;

                            @Override
                            public IInterface queryLocalInterface(String descriptor) {
                                if (bound == null) {
                                    bound = service(intent).get().onBind(intent);
                                }
                                return bound.queryLocalInterface(descriptor);
                            }
                        });
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a screen by the intent, as the screen on top would. */
    public Activity start(Intent intent) {
        start(new IntentForResult(intent, -1), top());
        return settle();
    }

    private boolean singleTop(Intent intent) {
        try {
            return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || app.getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void pauseTop() {
        if (resumed != null) {
            resumed.pause();
            resumed = null;
        }
    }

    private void resume(ActivityController<? extends Activity> c) {
        c.resume();
        resumed = c;
    }

    /** Closes the finished activity at i, hands its result back and resumes the one below. */
    private void close(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        Activity caller = callers.remove(i);
        IntentForResult request = requests.remove(i);
        Activity a = c.get();
        if (c == resumed) {
            pauseTop();
        }
        if (!a.isDestroyed()) {
            if (started.remove(c)) {
                c.stop();
            }
            c.destroy();
        }
        if (caller != null && request.requestCode >= 0 && !caller.isDestroyed()) {
            shadowOf(caller).receiveResult(request.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        Activity below = top();
        if (resumed == null && below != null && !below.isFinishing()) {
            resume(stack.get(stack.size() - 1));
        }
    }

    /** The texts the screen shows (an empty field shows its hint, in brackets). */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) {
                out.add(t.getText().toString());
            } else if (v instanceof EditText && t.getHint() != null) {
                out.add("[" + t.getHint() + "]");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /**
     * Draws the view as it stands into a PNG file. Views removed during a transition are dropped
     * first: Robolectric runs their exit animations without a draw, so the device's draw that ends
     * the animation and lets them go never comes.
     */
    public static void savePng(View root, String file) throws IOException {
        dropDisappearing(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void dropDisappearing(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            g.clearDisappearingChildren();
            for (int i = 0; i < g.getChildCount(); i++) {
                dropDisappearing(g.getChildAt(i));
            }
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
