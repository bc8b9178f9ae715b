package com.fenlabex.notify;

import android.view.View;
import android.widget.ListView;

import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.notify.Notifications;
import com.fenlabex.feed.NotificationManager;

import stubserver.ApiServer;
import stubserver.Store;

/** The friend space's notification zone, as a user reaches the notifications. */
public final class Zone {
    private Zone() {
    }

    /**
     * Waits until the app holds the user's newest notification. The server tells the app of it on
     * the channel and the app reloads the list with a listener of its own, which from then on takes
     * each load that finds something, the list screen's too: a list opened before that reload is
     * done gets no rows, or loses them when the reload's empty answer filters it again. A user opens
     * the list once the notification has come in.
     */
    public static void arrived(Device device, ApiServer server, Store.User user) {
        long newest;
        synchronized (server.store) {
            newest = server.store.notices.values().stream().filter(n -> n.owner == user.id && !n.deleted)
                    .mapToLong(n -> n.id).max().getAsLong();
        }
        device.waitFor("the notification on the channel", () -> NotificationManager.getSingleton().notiLocalFeeds
                .stream().anyMatch(b -> b.getId() == newest));
    }

    /** Once notifications are counted, opens the friend space tab and taps its zone; the list. */
    public static ListView open(Device device, LaunchActivity main) {
        device.waitFor("the count", () -> FeedNotiInfo.getSingleton().getNotiFeedNum() > 0);
        device.click(R.id.tab_social_frame);
        View zone = main.findViewById(R.id.zone_linear);
        device.waitFor("the notification zone", zone::isShown);
        zone.performClick();
        return (ListView) device.waitForScreen(Notifications.class).findViewById(R.id.notification_list);
    }
}
