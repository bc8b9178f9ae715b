package com.fenlabex.friends;

import android.view.View;
import android.widget.ListView;

import com.fenlabex.start.Device;

/** The friends tests' hands beside Device and Talk. */
final class Friends {
    private Friends() {
    }

    /** Taps the row of the list on screen that shows text (scrolled to if need be). */
    static void tapRow(Device device, int listId, String text) {
        ListView list = (ListView) device.top().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Device.texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                device.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + Device.texts(list));
    }
}
