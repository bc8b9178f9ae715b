package com.fenlabex.friends;

import android.view.View;
import android.widget.ListView;

import com.fenlabex.chat.Talk;
import com.fenlabex.start.Device;

/** The friends tests' hands beside Device and Talk. */
final class Friends {
    private Friends() {
    }

    /** Taps the row of the list on screen that shows text. */
    static void tapRow(Device device, int listId, String text) {
        ListView list = (ListView) device.top().findViewById(listId);
        View v = Talk.find(list, text);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        list.performItemClick(v, list.getPositionForView(v), 0);
        device.settle();
    }
}
