package com.fenlabex.data.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlabex.constant.Constant;

/**
 * Values kept in the app's {@link Constant#HISTORY_DATA} preferences file.
 */
public class SharedPreferencesManager {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(Constant.HISTORY_DATA, Context.MODE_PRIVATE);
	}

	public static void saveStringInfo(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	/** null when the key is not set. */
	public static String getStringInfo(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void saveBooleanInfo(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void saveIntInfo(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	/** 0 when the key is not set. */
	public static int getIntInfo(Context context, String key) {
		return prefs(context).getInt(key, 0);
	}

	public static void remove(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}
}
