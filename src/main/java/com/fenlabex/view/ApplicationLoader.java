package com.fenlabex.view;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

/**
 * Base of the application class: holds the application context, a handler on the main thread and
 * the time the last screen was paused (0 while a screen is in the foreground).
 */
public class ApplicationLoader extends Application {

	public static volatile Context applicationContext;
	public static volatile Handler applicationHandler;
	public static long lastPauseTime;

	public static void resetLastPauseTime() {
		lastPauseTime = 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = getApplicationContext();
		applicationHandler = new Handler(applicationContext.getMainLooper());
	}
}
