package com.fenlabex.view;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the Twitter session (oauth_token, oauth_token_secret) of the device's user.
 */
public class TwitterLogin {
	private static final String PREFS = "twitter_session";

	/**
	 * Null when no session is stored.
	 */
	public static Map<String, String> readSessionInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = sp.getString("oauth_token", null);
		String secret = sp.getString("oauth_token_secret", null);
		if (token == null || secret == null) {
			return null;
		}
		Map<String, String> info = new HashMap<String, String>();
		info.put("oauth_token", token);
		info.put("oauth_token_secret", secret);
		return info;
	}

	public static void clearSessionInfo(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
