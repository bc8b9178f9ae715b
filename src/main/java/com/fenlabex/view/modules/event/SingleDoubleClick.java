package com.fenlabex.view.modules.event;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A click listener that tells a double tap from a single one: a second tap within the double-tap
 * timeout is a double tap; otherwise the single tap fires once the timeout has passed.
 */
public class SingleDoubleClick implements View.OnClickListener {
	private final ISingleDoubleClick listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable pendingSingle;

	public SingleDoubleClick(ISingleDoubleClick listener) {
		this.listener = listener;
	}

	public void onClick(final View v) {
		if (pendingSingle != null) {
			handler.removeCallbacks(pendingSingle);
			pendingSingle = null;
			listener.onDoubleClick(v);
			return;
		}
		pendingSingle = new Runnable() {
			public void run() {
				pendingSingle = null;
				listener.onSingleClick(v);
			}
		};
		handler.postDelayed(pendingSingle, ViewConfiguration.getDoubleTapTimeout());
	}
}
