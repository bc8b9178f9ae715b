/*
 * A horizontally scrolling diagnostics panel of three screen-wide pages on an AbsoluteLayout, each
 * page holding green text boxes filled from GlobalMonitorInfo. Every child gets fixed pixel bounds
 * in the constructor. The empty onLayout overrides on this view and on the inner layout keep the
 * framework from moving those children. A SimpleTimer created at the end of the constructor
 * re-reads every string from the singleton, and fling snaps the scroll position one page per
 * gesture, tracking the page in currentPage.
 */
package com.fenlabex.monitor;

import android.content.Context;
import android.graphics.Color;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.android.androidutil.SimpleTimer;
import com.global.context.helper.GlobalContextHelper;

public class MonitorView extends HorizontalScrollView {
	public TextView networkStatusTextView;
	public TextView channelTextView;
	public TextView apiTextView;
	public TextView cpuTextView;
	public TextView webrtcTextView;
	public TextView audioTextView;
	public TextView videoTextView;
	public AbsoluteLayout rootView;
	private SimpleTimer timer;

	/**
	 * Index of the visible page, from 0 to totalPages - 1; only fling changes it.
	 */
	int currentPage = 0;
	int totalPages = 3;

	// Children are laid out manually in the constructor
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public MonitorView(Context context) {
		super(context);
		int width = GlobalContextHelper.getSingleton().getScreenWidth();
		int height = GlobalContextHelper.getSingleton().getScreenHeight();

		// Its onLayout is empty too, so the bounds given to each child through layout() below are
		// the ones that are drawn.
		rootView = new AbsoluteLayout(context) {

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
			}

		};
		// Three screen widths give one page per width: the left page starts at 0, the middle at
		// width and the right at 2 × width.
		rootView.layout(0, 0, width * 3, height);
		this.addView(rootView);

		// left page
		/* networkStatusTextView */
		networkStatusTextView = new TextView(context);
		// Left-page boxes are 300 px tall with 50 px gaps, at fixed y ranges 100 to 400, 450 to
		// 750, 800 to 1100 and 1150 to 1450, whatever the screen height. Each is inset 25 px from
		// the page edges.
		networkStatusTextView.layout(25, 100, width - 25, 400);
		networkStatusTextView.setBackgroundColor(Color.GREEN);
		networkStatusTextView.setTextColor(Color.BLACK);
		networkStatusTextView.setText(GlobalMonitorInfo.getSingleton().getNetworkInfo());
		networkStatusTextView.setPadding(20, 20, 20, 20);
		rootView.addView(networkStatusTextView);

		/* apiTextView */
		apiTextView = new TextView(context);
		apiTextView.layout(25, 450, width - 25, 750);
		apiTextView.setBackgroundColor(Color.GREEN);
		apiTextView.setTextColor(Color.BLACK);
		apiTextView.setText(GlobalMonitorInfo.getSingleton().getAPIInfo());
		apiTextView.setPadding(20, 20, 20, 20);
		rootView.addView(apiTextView);

		/* channelTextView */
		channelTextView = new TextView(context);
		channelTextView.layout(25, 800, width - 25, 1100);
		channelTextView.setBackgroundColor(Color.GREEN);
		channelTextView.setTextColor(Color.BLACK);
		channelTextView.setText(GlobalMonitorInfo.getSingleton().getChannelInfo());
		channelTextView.setPadding(20, 20, 20, 20);
		rootView.addView(channelTextView);

		/* cpuTextView */
		cpuTextView = new TextView(context);
		cpuTextView.layout(25, 1150, width - 25, 1450);
		cpuTextView.setBackgroundColor(Color.GREEN);
		cpuTextView.setTextColor(Color.BLACK);
		cpuTextView.setText(GlobalMonitorInfo.getSingleton().getCPUInfo());
		cpuTextView.setPadding(20, 20, 20, 20);
		rootView.addView(cpuTextView);

		// middle page
		/* webrtcTextView */
		webrtcTextView = new TextView(context);
		// The middle page splits the height in two: with height 2000 the WebRTC box spans y 100 to
		// 1000 and the audio box 1050 to 1950.
		webrtcTextView.layout(width + 25, 100, width * 2 - 25, height / 2);
		webrtcTextView.setBackgroundColor(Color.GREEN);
		webrtcTextView.setTextColor(Color.BLACK);
		webrtcTextView.setText(GlobalMonitorInfo.getSingleton().getWebRTCInfo());
		webrtcTextView.setPadding(20, 20, 20, 20);
		rootView.addView(webrtcTextView);

		/* audioTextView */
		audioTextView = new TextView(context);
		audioTextView.layout(width  + 25, height / 2 + 50, width * 2 - 25, height - 50);
		audioTextView.setBackgroundColor(Color.GREEN);
		audioTextView.setTextColor(Color.BLACK);
		audioTextView.setText(GlobalMonitorInfo.getSingleton().getAudioInfo());
		audioTextView.setPadding(20, 20, 20, 20);
		rootView.addView(audioTextView);

		// right page
		/* videoTextView */
		videoTextView = new TextView(context);
		// The right page holds a single box from y 100 to height - 50, shifted right by 2 × width.
		videoTextView.layout(width * 2 + 25, 100, width * 3 - 25, height - 50);
		videoTextView.setBackgroundColor(Color.GREEN);
		videoTextView.setTextColor(Color.BLACK);
		videoTextView.setText(GlobalMonitorInfo.getSingleton().getVideoInfo());
		videoTextView.setPadding(20, 20, 20, 20);
		rootView.addView(videoTextView);

		// Each tick replaces all seven texts with fresh strings, so values written into
		// GlobalMonitorInfo show up within a tick. The texts are also set once above, so the boxes
		// are filled before the first tick arrives.
		timer = new SimpleTimer() {
			@Override
			public void onTimer() {
				networkStatusTextView.setText(GlobalMonitorInfo.getSingleton().getNetworkInfo());
				apiTextView.setText(GlobalMonitorInfo.getSingleton().getAPIInfo());
				channelTextView.setText(GlobalMonitorInfo.getSingleton().getChannelInfo());
				cpuTextView.setText(GlobalMonitorInfo.getSingleton().getCPUInfo());
				webrtcTextView.setText(GlobalMonitorInfo.getSingleton().getWebRTCInfo());
				audioTextView.setText(GlobalMonitorInfo.getSingleton().getAudioInfo());
				videoTextView.setText(GlobalMonitorInfo.getSingleton().getVideoInfo());
			}
		};
		timer.schedule(1, 1000);
		timer.run();
	}

	// The monitor is built anew each time it is shown, so its timer stops for good once it leaves
	// the window.
	@Override
	protected void onDetachedFromWindow() {
		timer.stop();
		super.onDetachedFromWindow();
	}

	/**
	 * Replaces the default free fling with a one-page step: a positive velocity moves to the next
	 * page and a negative one to the previous, clamped to 0..2. It then scrolls to page × screen
	 * width, e.g. page 2 on a 1080 px screen scrolls to x 2160. A fling at either end, or with
	 * zero velocity, does nothing.
	 */
	@Override
	public void fling(int velocityX) {
		boolean change_flag = false;
		if (velocityX > 0 && currentPage < totalPages - 1) {
			currentPage++;
			change_flag = true;
		} else if (velocityX < 0 && currentPage > 0) {
			currentPage--;
			change_flag = true;
		}

		if (change_flag) {
			int postionTo = GlobalContextHelper.getSingleton().getScreenWidth() * currentPage;
			smoothScrollTo(postionTo, 0);
		}
	}



}
