package com.fenlabex.notify;

import android.view.View;
import android.widget.ListView;

import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.start.Device;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.notify.Notifications;

/** The friend space's notification zone, as a user reaches the notifications. */
public final class Zone {
    private Zone() {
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
