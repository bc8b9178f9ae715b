/*
 * Holds shared diagnostic counters and text that other code writes into its public fields, and
 * turns them into labelled multi-line strings for the on-screen monitor. show builds a MonitorView
 * inside a popup, but only when AVC.isAlpha() is true. MonitorView's timer then calls the
 * get...Info methods again on each tick to refresh its boxes. Callers reach the one instance
 * through getSingleton, which creates it the first time it is called.
 */
package com.fenlabex.monitor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.DataCenter;
import com.global.context.helper.GlobalContextHelper;

public class GlobalMonitorInfo {
	private static GlobalMonitorInfo sSingleton = null;

	public static GlobalMonitorInfo getSingleton() {
		if (sSingleton == null) {
			sSingleton = new GlobalMonitorInfo();
		}

		return sSingleton;
	}

	/**
	 * Set when the singleton is built, so until another class updates it, getChannelInfo counts
	 * the channel age from the singleton's creation.
	 */
	public long channelLastReceivedTime = System.currentTimeMillis();
	public long channelReconnentCount;
	public String channelAddress = "Unknow";
	public long pushDataCount = 0;

	public String videoQualityTable = "No video quality table";
	public String currentVideoQualityString = "No video quality";
	public String currentBandwidthEstimate = "Unknow";


	public int uncompletedCount = 0;
	public int averageTimeSpent = 0;
	public int retryCount = 0;
	public int failedCount = 0;
	public int finishedCount = 0;

	public void show(View view) {
		if (AVC.isAlpha()) {
			int width = GlobalContextHelper.getSingleton().getScreenWidth();
			int height = GlobalContextHelper.getSingleton().getScreenHeight();
			final MonitorView monitor = new MonitorView(GlobalContextHelper.getContext());
			// The monitor is three screen widths wide, one page per width, while the popup below
			// is one screen in size, so one page is visible at a time and the scroll view pans
			// between them.
			monitor.layout(0, 0, width * 3, height);
			monitor.setBackgroundColor(Color.WHITE);

			final PopupWindow pop = new PopupWindow(monitor, width, height);
			pop.setFocusable(true);
			pop.setBackgroundDrawable( new PaintDrawable() );
			pop.showAtLocation(view, Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
			// A tap anywhere on the monitor closes the popup, and detaching from the window then
			// stops the monitor's refresh timer.
			monitor.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pop.isShowing()) {
						pop.dismiss();
					}
				}
			});

		}
	}


	public String getNetworkInfo() {
		WifiManager my_wifi = (WifiManager)GlobalContextHelper.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = my_wifi.getConnectionInfo();


		String network = "Wifi : " + info.getSSID() + "\n"
				+ "Area : " + DataCenter.areaCode() + "\n"
				+ "API : " + AVC.getApiHost() + "\n"
				+ "Turn : " + AVC.localeTurnServer() + "\n";

		return network;
	}

	public String getChannelInfo() {
		// Age is in whole seconds by integer division, e.g. 2500 ms since the last receive shows
		// as 2s.
		String channel = "最后收到 : " + (System.currentTimeMillis() - GlobalMonitorInfo.getSingleton().channelLastReceivedTime) / 1000 + "s" + "\n"
				+ "重连次数 : " + channelReconnentCount + "\n"
				+ "推送次数 : " + pushDataCount + "\n"
				+ "详细信息 : " + channelAddress + "\n";

		return channel;
	}

	public String getAPIInfo() {
		// Divides averageTimeSpent by finishedCount × 1000 in float, e.g. 6000 with 3 finished
		// requests gives 2.0s. With no finished requests the divisor is zero, so the text shows
		// NaN or Infinity.
		String api = "平均花费时间 : " + ((float)averageTimeSpent / (finishedCount * 1000)) + "s" + "\n"
				+ "未完成请求数 : " + uncompletedCount + "\n"
				+ "失败访问次数 : " + failedCount + "\n"
				+ "重试访问次数 : " + retryCount + "\n"
				+ "成功访问次数 : " + finishedCount + "\n";
		return api;
	}

	public String getCPUInfo() {
		String cpu = "CPU Infomation";


		return cpu;
	}
	public String getWebRTCInfo() {
		String candiateString = WebRTCManager.getSingleton().getCandidateLog();
		return candiateString;
	}

	public String getAudioInfo() {
		String audio = "Audio Infomation";

		return audio;
	}

	public String getVideoInfo() {
		// Joins the three public video fields, which keep their placeholder defaults until other
		// code assigns them.
		String videoInfoString = currentBandwidthEstimate + "\n" +
				currentVideoQualityString + "\n" +
				videoQualityTable;

		return videoInfoString;
	}

}
