/*
 * Stand-in for the Tapjoy SDK 11 class com.tapjoy.TJPlacement: lets the app's offerwall code run;
 * no offers service is rebuilt: every request answers that no content is available.
 */
package com.tapjoy;

import android.content.Context;

public class TJPlacement {
    private final TJPlacementListener listener;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.listener = listener;
    }

    public void requestContent() {
        if (listener != null) {
            listener.onRequestSuccess(this);
        }
    }

    public boolean isContentAvailable() {
        return false;
    }

    public void showContent() {
    }
}
