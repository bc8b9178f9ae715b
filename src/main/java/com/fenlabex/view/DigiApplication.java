/*
 * Boots the client as its Application. On creation it sets up logging, the crash handler and
 * caches, restores the saved login, and starts the notification service. If that login is valid,
 * it loads local chat data in the background and then starts the network refreshes and push
 * registration. Login success and failure come back from BroadcastCenter through onReceive, which
 * reruns the same post-login path. Screen and activity events move a single foreground/background
 * flag. Most user settings live in the private "com.fenlabex.HISTORY_DATA" preferences, under keys
 * prefixed with the current login id, so each account on the device keeps its own values. logOut
 * passes the push token to the next login through one stored JSON entry.
 */
package com.fenlabex.view;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ChatBubbleInfoManager;
import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.baseinfo.ChatSessionSettingInfoManager;
import com.fenlabex.baseinfo.ConfigManager;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.ConversationStatusManager;
import com.fenlabex.baseinfo.ExceptionMailHelper;
import com.fenlabex.baseinfo.FacebookInfo;
import com.fenlabex.baseinfo.FeedNotiInfo;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.baseinfo.NewVersionInfo;
import com.fenlabex.baseinfo.NotificationInfoManager;
import com.fenlabex.baseinfo.NotificationThread;
import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.constant.Constant;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.data.db.SharedPreferencesManager;
import com.fenlabex.receiver.DigiNotifyReceiver;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.service.NotificationService;
import com.fenlabex.service.WebLog;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.UIVisibilityManager;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DataCenter;
import com.fenlabex.utils.DigiUncaughtExceptionHandler;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.view.activity.LaunchActivity;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.facebook.internal.Utility;
import com.global.context.helper.GlobalContextHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.frakbot.imageviewex.ImageViewNext;

/**
 * Registered as a BroadcastCenter receiver in createReceiver. The static singleton is set in the
 * constructor, so getSingleton returns this instance as soon as the platform builds the
 * application object, before onCreate runs.
 */
public class DigiApplication extends ApplicationLoader implements BroadcastCenter.Receiver {
	/**
	 * Key under which storeRegistrationId records the version code that a saved registration id
	 * belongs to. getRegistrationId compares it with the running version code.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * HISTORY_DATA key holding a JSON object with the GCM_TOKEN, GCM_OAUTH_TOKEN and GCM_UID
	 * fields below. logOut writes it. loginSuccess's post-execute step reads it and removes it
	 * each time that step runs.
	 */
	private static final String LAST_GCM_DATA = "last_gcm_data";
	private static final String GCM_TOKEN = "gcm_token";
	private static final String GCM_OAUTH_TOKEN = "oauth_token";
	private static final String GCM_UID = "uid";

	/**
	 * gcm is created lazily in registerInBackground. regid holds the last id returned by
	 * gcm.register, and it is the value sendRegistrationIdToBackend reports.
	 */
	GoogleCloudMessaging gcm;
	String regid;
	private static final boolean USE_GOOGLE_PLAY_SERVICE = false;

	/**
	 * Activities registered through addAliveActivity, keyed by themselves so that adding the same
	 * activity twice keeps one entry. killallActivity finishes all of them and empties the map.
	 */
	private Map<Activity, Activity> aliveActivityMap = new HashMap<Activity, Activity>();
	Context context;

	private static DigiApplication sSingleton;
	public static DigiApplication getSingleton() {
	    return sSingleton;
	}

	public DigiApplication() {
		sSingleton = this;
	}

	public AsyncImageLoader getAsyncImageLoader() {
		return AsyncImageLoader.getSingleton();
	}

	/**
	 * Returns the face image for a resource id, scaled by Constant.FaceScaleInPost. It first looks
	 * for the bitmap in the shared AsyncImageLoader cache under "DIGI_FACE_IMG_CACHE_" plus the
	 * id. On a miss it loads the bitmap from resources and caches it for the next call. Example:
	 * with a 40-pixel-wide image and a scale of 1.5, the bounds run from 0 to 60.
	 */
	public Drawable getFaceDrawable(int resId) {
		Bitmap bd = AsyncImageLoader.getSingleton().getImageCache(
				"DIGI_FACE_IMG_CACHE_" + resId);
		if (bd != null) {
			// A fresh drawable wraps the cached bitmap, and its bounds are set the same way as on
			// the miss path below.
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bd);
			drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * Constant.FaceScaleInPost),
			    (int) (drawable.getIntrinsicHeight() * Constant.FaceScaleInPost));

			return drawable;
		} else {
			try {
			  	// The cast expects a bitmap resource, because its bitmap is what goes into the
			  	// cache.
			  	BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(resId);
				drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * Constant.FaceScaleInPost),
				    (int) (drawable.getIntrinsicHeight() * Constant.FaceScaleInPost));

				AsyncImageLoader.getSingleton().putImageCache(
						"DIGI_FACE_IMG_CACHE_" + resId,
						drawable.getBitmap());
				return drawable;
			} catch (OutOfMemoryError e) {
				// When decoding runs out of memory, the method returns a 1x1 RGB_565 placeholder
				// with default bounds and caches nothing, so the next call tries the load again.
				e.printStackTrace();
				Bitmap ass = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
				return new BitmapDrawable(getResources(), ass);
			}

		}
	}

	public void onCreate() {
		super.onCreate();

		// Set first, ahead of the startup trace below, which reads the version name, version code
		// and screen size through GlobalContextHelper.
		GlobalContextHelper.getSingleton().setContext(this);
		
		LogUtility.initConfig();
		if (LogUtility.isEnable()) {
			LogUtility.trace("app name: " + getString(R.string.app_name));
		}

		if (LogUtility.isEnable()) {
			LogUtility.trace("android info: "
					+ "compile_version("
					+ AVC.compile_version
					+ ") "
					+ "release_type("
					+ AVC.release_type
					+ ") "
					+ "versionName("
					+ GlobalContextHelper.getSingleton().getVersionName()
					+ ") " + "versionCode("
					+ GlobalContextHelper.getSingleton().getVersionCode()
					+ ") " + "SDK_INT(" + Build.VERSION.SDK_INT
					+ ")");
		}
		if (LogUtility.isEnable()) {
			LogUtility.trace("screen_size: ("
					+ GlobalContextHelper.getSingleton().getScreenWidth()
					+ ", "
					+ GlobalContextHelper.getSingleton().getScreenHeight()
					+ ")");
		}
		if (LogUtility.isEnable()) {
			LogUtility.trace("server info: " + "api_host: "
					+ AVC.getApiHost());
		}

		// Installed after the startup trace but before the caches, managers and services, so an
		// uncaught exception in any later step reaches DigiUncaughtExceptionHandler.
		initDefaultExceptionHandler();

		// 500 * 1024 * 1024 = 524,288,000 bytes, the size cap for the ImageViewNext file cache.
		ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager()
				.initCacheSize(500 * 1024 * 1024);

		// Called only to create the WebRTC singleton at startup.
		WebRTCManager.getSingleton();
		
		SysConfigManager.initLocalParam(getApplicationContext());
	

		// The shortcut, the receivers and the local login read all come before
		// loginSuccess(false). As a result, its validity check sees the login that
		// initLocalUserInfo restored, and the LoginInfo observers are already registered.
		addShortcut();
		createReceiver();
		initLocalUserInfo();

		Intent intent = new Intent(this, NotificationService.class);
		startService(intent);
		// Passes false because the stored login is already on disk and is not saved again. Nothing
		// is loaded if the restored login is not valid.
		loginSuccess(false);

	}

	
	
	/**
	 * Restores the saved login and, only when it is valid, parses the cached profile JSON into
	 * MyUserInfo. Returns false for an invalid login. A missing or unparsable cache is only
	 * logged, so MyUserInfo keeps its state and the result stays true.
	 */
	private boolean initLocalUserInfo(){
		
		{
			

			boolean result = true;
			LoginInfo.getSingleton().readLocalLoginInfo();
			LogUtility.trace("read_login_info: 1: "
					+ LoginInfo.getSingleton());
			
			if ( !LoginInfo.getSingleton().isValid() ){
				result = false;
			}
			else{
				String szCache = DataHelper.getMyUserCache();
				if ( szCache != null ){
					try{
						FastJSONObject obj = JSON.parseObject(szCache);
						MyUserInfo.getSingleton().parseJson(obj, true);
					}
					catch(Exception e){
						LogUtility.error(e);
					}
				}
				else {
					LogUtility.error("szCache is null");
				}
			}
			return result;
		}		
	}
	
	private void initDefaultExceptionHandler() {
		DigiUncaughtExceptionHandler exceptionHandler = new DigiUncaughtExceptionHandler();
		// Replaces the default handler for every thread in the process, not just the main thread.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}

	public void onTerminate() {
		super.onTerminate();

		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The new locale goes to SysConfigManager so its local parameters follow a language
		// change.
		Locale newLocale = newConfig.locale;
		SysConfigManager.configurationChanged(getApplicationContext(), newLocale);
	}

	/**
	 * The low-memory and trim callbacks only add a trace when logging is on; they release no
	 * caches.
	 */
	public void onLowMemory() {
		super.onLowMemory();

		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
	}

	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
	}

	/**
	 * The register and unregister overrides below call through unchanged and add a trace when
	 * logging is on.
	 */
	public void registerComponentCallbacks(ComponentCallbacks callback) {
		super.registerComponentCallbacks(callback);
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
	}

	public void unregisterComponentCallbacks(ComponentCallbacks callback) {
		super.unregisterComponentCallbacks(callback);
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
	}

	public void registerActivityLifecycleCallbacks(
			Application.ActivityLifecycleCallbacks callback) {
		super.registerActivityLifecycleCallbacks(callback);
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
	}

	public void unregisterActivityLifecycleCallbacks(
			Application.ActivityLifecycleCallbacks callback) {
		super.unregisterActivityLifecycleCallbacks(callback);
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
	}

	public void addAliveActivity(Activity activity) {
		aliveActivityMap.put(activity, activity);
	}

	public void removeActivity(Activity activity) {
		aliveActivityMap.remove(activity);
	}

	/**
	 * Finishes every registered activity, then clears the map. Clearing after the loop, rather
	 * than removing inside it, keeps the iteration free of structural changes to the map.
	 */
	public void killallActivity() {
		Iterator<Map.Entry<Activity, Activity>> it = aliveActivityMap
				.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Activity, Activity> entry = it.next();
			Activity activity = entry.getValue();
			activity.finish();
		}
		aliveActivityMap.clear();
	}

	/**
	 * Public entry for a login that is not a new registration. onCreate calls it with false, while
	 * onReceive calls the private overload directly with the registration flag.
	 */
	public void loginSuccess(boolean isSaveLogin) {
		loginSuccess(isSaveLogin, false);
	}

	/**
	 * Does nothing unless LoginInfo is valid. Otherwise it optionally saves the login and resets
	 * the local profile after a registration. It then creates the chat managers on the calling
	 * thread and loads local messages in an AsyncTask. Back on the main thread, it starts the
	 * network refreshes, the push-token cleanup and push registration.
	 */
	private void loginSuccess(final boolean isSaveLogin, final boolean isRegister) {
		if (LoginInfo.getSingleton().isValid()) {
			if (isSaveLogin) {
				LoginInfo.getSingleton().saveLocalLoginInfo();
			}
			
			if ( isRegister ){
				MyUserInfo.getSingleton().resetLocal();
			}

			// These managers are created here, on the calling thread, before the background task
			// below uses them.
			ChatMsgInfoManager.getSingleton();
			ChatSessionInfoManager.getSingleton();

			ConversationStatusManager.getSingleton();

			new AsyncTask<Void, Void, ChatMsgInfoManager.ItemListType>() {
				@Override
				protected ChatMsgInfoManager.ItemListType doInBackground(Void... params) {
					// Runs off the main thread: conversation status, session settings and the
					// local message list are all read from storage here.
					ConversationStatusManager.getSingleton().init();
					ChatSessionSettingInfoManager.getSingleton()
							.loadLocalInAppList();

					ChatMsgInfoManager.ItemListType msgList = ChatMsgInfoManager
							.loadLocalMessage();
					for (ChatMsgInfoManager.ItemType chatmsg : msgList) {
						// Picks the session type from the message type string. "pvp_chat" gives
						// Single, "group_chat" gives Group, and "discuss" or "multi_chat" gives
						// Discuss. Any other value stays Single.
						ChatSessionInfo.Type t = ChatSessionInfo.Type.Single;
						if (chatmsg.getType().equals("pvp_chat")) {
							t = ChatSessionInfo.Type.Single;
						} else if ("group_chat".equals(chatmsg
								.getType())) {
							t = ChatSessionInfo.Type.Group;
						} else if ("discuss"
								.equals(chatmsg.getType())
								|| "multi_chat"
										.equals(chatmsg.getType())) {
							t = ChatSessionInfo.Type.Discuss;
						}
						// Finds or creates the session for the server id. A pending unsent item
						// takes priority as the last item; only when there is none is the last
						// stored chat item read from DataHelper.
						ChatSessionInfo info = ChatSessionInfoManager
								.getSingleton().createOrGetSessionByServerId(
										chatmsg.getSessionId(), t);
						ChatItem item = null;
						if (info != null) {
							info.loadUnsendItem();
							item = info.getLatestUnsendItem();
						}
						if (item == null) {
							item = DataHelper.getLastChatItem(chatmsg
									.getSessionId());
						}
						chatmsg.setLastChatItem(item);
					}

					return msgList;
				}

				@Override
				protected void onPostExecute(ChatMsgInfoManager.ItemListType msgList) {
					// onPostExecute runs on the main thread, so the loaded list reaches
					// ChatMsgInfoManager before the notification thread and the refresh calls
					// below start.
					ChatMsgInfoManager.getSingleton().onGetDataCache(msgList);
					
					// start notification thread
					NotificationThread.getSingleton().start();
					// refresh the chat_session_setting
					ChatSessionSettingInfoManager.getSingleton().loadNewest();

					// From here on, ContactFriendInfoManager receives UserBean broadcasts.
					BroadcastCenter.getInstance().addObserver(
							ContactFriendInfoManager.getSingleton(),
							BroadcastId.UserBean);

					MyUserInfo.getSingleton().loadNewest();

					FriendInfoManager.getSingleton().loadNewest(true);
					NewFriendInfoManager.getSingleton().loadNewest();
					NewVersionInfo.getSingleton().loadNewest();
					ExceptionMailHelper.getSingleton().send();
					ChatBubbleInfoManager.getSingleton();
					
					FeedNotiInfo.initNewFeedNotiTimer();
					com.fenlabex.feed.NotificationManager.getSingleton().preloadNotiData();
					
					EmoticonManager.getInstace().getNewStickers();

					SocialManager.getInstance().init();

					SharedPreferences sp = getSharedPreferences(
							"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
					// deactivate the GCM token left by a different user's logout
					try {
						String temp = sp.getString(LAST_GCM_DATA, null);
						if (temp != null) {
							FastJSONObject jo = FastJSONObject.parseObject(temp);
							String gcmToken = jo.getString(GCM_TOKEN);
							String oauthToken = jo.getString(GCM_OAUTH_TOKEN);
							String uid = jo.getString(GCM_UID);
							// logOut stored uid as text, so the current id is turned into a string
							// the same way before comparing. When the same user logs back in, the
							// old token is not deactivated.
							String currentUid = "" + LoginInfo.getSingleton().getId();
							if (!currentUid.equals(uid)) {
								NetworkEngine.getSingleton().inactiveGCM(gcmToken, oauthToken,
										uid);
							}
						}
					} catch (Exception ex) {
						// broken data is removed below
					} catch (Throwable e) {
						// Errors that are not Exceptions still drop the stored entry before being
						// rethrown. Ordinary exceptions fall through to the removal below.
						sp.edit().remove(LAST_GCM_DATA).commit();
						throw e;
					}
					// Removed after every attempt, whether or not it succeeded, so a stored token
					// is offered for deactivation at most once.
					sp.edit().remove(LAST_GCM_DATA).commit();

					DataCenter.getDataCenter().getAreaCodeFormIP();

				 	// Requests push registration with a broadcast-style intent aimed at the Google
				 	// Play services package. A PendingIntent identifies this app, and the sender
				 	// id is chosen by compile version.
				 	Intent registrationIntent = new Intent(
						"com.google.android.c2dm.intent.REGISTER");
					registrationIntent.setPackage("com.google.android.gms");

						registrationIntent.putExtra("app",
						PendingIntent.getBroadcast(DigiApplication.this, 0, new Intent(), 0));

						if (AVC.compile_version == AVC.CompileVersion.release) {
						registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
						} else if (AVC.compile_version == AVC.CompileVersion.alpha){
						registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
						} else if (AVC.compile_version == AVC.CompileVersion.dev){
						registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
						} else {
						// A compile version other than release, alpha or dev ends the method here,
						// so no registration intent is sent.
						return;
						}

					startService(registrationIntent);
				 	Log.d("GCM", "com.google.android.c2dm.intent.REGISTER");
				}
			}.execute();
		}
	}

	/**
	 * Off the main thread, it sends the shortcut broadcast and only then records the shortcut for
	 * the current version code.
	 */
	private class createShortCutTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			realAddShortcut();
			saveInstalledShortcut();
			return null;
		}
	}

	/**
	 * Writes "short_cut_" plus the current version code to ConfigManager preferences, e.g.
	 * "short_cut_42" for version code 42. A new version code therefore adds the shortcut once
	 * more.
	 */
	private void saveInstalledShortcut() {
		int code = GlobalContextHelper.getSingleton().getVersionCode();
		SharedPreferences.Editor ed = ConfigManager.getSingleton().getEditor();
		ed.putBoolean("short_cut_" + code, true);
		ed.commit();
	}

	private boolean isInstalledShortcut() {
		int code = GlobalContextHelper.getSingleton().getVersionCode();
		SharedPreferences history = ConfigManager.getSingleton()
				.getPreferences();
		return history.getBoolean("short_cut_" + code, false);
	}

	/**
	 * Skips the work when the current version code is already marked. Otherwise it starts the
	 * background task.
	 */
	private void addShortcut() {
		if (!isInstalledShortcut()) {
			new createShortCutTask().execute();
		}
	}

	/**
	 * Sends the launcher's INSTALL_SHORTCUT broadcast with an intent that opens LaunchActivity as
	 * the launcher entry in a new task. The app name is the label and the application icon is the
	 * image. "duplicate" set to false asks the launcher not to add a second copy.
	 */
	private void realAddShortcut() {
		Intent shortcutIntent = new Intent(this, LaunchActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent addIntent = new Intent();
		addIntent.putExtra("duplicate", false);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), GlobalContextHelper.getContext()
						.getApplicationInfo().icon);
		addIntent.putExtra(android.content.Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				icon);

		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(addIntent);
	}

	/**
	 * Queries the launcher's favorites provider for a row titled with the app name, finding the
	 * provider authority by its read or write permission. The answer is true when no authority is
	 * found, when the query throws, or when a row matches. It is false when no row matches or the
	 * cursor is null.
	 */
	private boolean hasDbShortcut() {
		String title = getString(R.string.app_name);
		String AUTHORITY = getAuthortyFromPermission(getApplicationContext(),
				"com.android.launcher.permission.READ_SETTINGS");

		if (AUTHORITY == null) {
			AUTHORITY = getAuthortyFromPermission(getApplicationContext(),
					"com.android.launcher.permission.Write_SETTINGS");
		}

		if (AUTHORITY == null) {
			LogUtility.error("AUTHORITY == null");
			return true;
		}

		Cursor c = null;
		try {
			Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
					+ "/favorites?notify=true");
			c = getContentResolver().query(CONTENT_URI, null, "title=?",
					new String[] { title }, null);

			if (c != null) {
				boolean result = false;
				if (c.getCount() > 0) {
					result = true;
				}
				c.close();
				return result;
			}
		} catch (Throwable e) {
			LogUtility.error(e);
			return true;
		}
		return false;
	}

	/**
	 * Scans the providers of every installed package and returns the authority of the first one
	 * whose read or write permission equals the given string. Returns null for a null permission,
	 * for an unreadable package list, or when nothing matches.
	 */
	private String getAuthortyFromPermission(Context context, String permission) {
		if (permission == null)
			return null;
		List<PackageInfo> packs = null;
		try {
			packs = context.getPackageManager().getInstalledPackages(
					PackageManager.GET_PROVIDERS);
		} catch (Throwable e) {
			LogUtility.error(e);
		}
		if (packs != null) {
			for (PackageInfo pack : packs) {
				ProviderInfo[] providers = pack.providers;
				if (providers != null) {
					for (ProviderInfo provider : providers) {
						if (permission.equals(provider.readPermission))
							return provider.authority;
						if (permission.equals(provider.writePermission))
							return provider.authority;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Starts as true, so the first onActivityStart counts as coming to the foreground.
	 * onForeground and onBackground act only when this flag changes, so repeated events in the
	 * same state do nothing.
	 */
	boolean mIsInBackground = true;

	public void onActivityStart() {
		onForeground();
	}

	/**
	 * Stopping an activity moves the app to the background only when UIVisibilityManager reports
	 * that no app UI is in the foreground.
	 */
	public void onActivityStop() {
		if (!UIVisibilityManager.isAppForground()) {
			onBackground();
		}
	}

	private void onForeground() {
		if (mIsInBackground) {
			mIsInBackground = false;

			if (LogUtility.isEnable()) {
				LogUtility.trace("test_screen_state: onForeground");
			}

			// With a valid login, each return to the foreground refreshes feed notifications, logs
			// the open and sends any pending exception mail.
			if (LoginInfo.getSingleton().isValid()) {
				FeedNotiInfo.getNewFeedNoti();
				WebLog.getSingleton().openDiDi();
				
				ExceptionMailHelper.getSingleton().send();
			}
		}
	}

	private void onBackground() {
		if (!mIsInBackground) {
			mIsInBackground = true;
			if (LogUtility.isEnable()) {
				LogUtility.trace("test_screen_state: onBackground");
			}
			
			if (!LoginInfo.getSingleton().isValid()) {

			}
		}
	}

	/**
	 * Screen on and unlocked counts as foreground only while app UI is visible. Screen off or
	 * locked always counts as background, even with an activity open.
	 */
	private class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isForeground = UIVisibilityManager.isAppForground();
			if (LogUtility.isEnable()) {
				LogUtility.trace("test_screen_state: " + intent.getAction()
						+ " "
						+ GlobalContextHelper.getSingleton().isScreenOn() + " "
						+ GlobalContextHelper.getSingleton().isScreenLocked()
						+ " " + isForeground);
			}

			if (GlobalContextHelper.getSingleton().isScreenOn()
					&& !GlobalContextHelper.getSingleton().isScreenLocked()) {
				if (isForeground) {
					onForeground();
				}
			} else {
				onBackground();
			}
		}
	}

	/**
	 * Subscribes this application to LoginInfo and LoginInfoError broadcasts, which arrive in
	 * onReceive. It also routes notification broadcasts to a DigiNotifyReceiver and registers the
	 * system screen and connectivity receivers, all for the life of the process.
	 */
	private void createReceiver() {
		BroadcastCenter.getInstance().addObserver(this, BroadcastId.LoginInfo);
		BroadcastCenter.getInstance().addObserver(this,
				BroadcastId.LoginInfoError);

		ChatMsgInfoManager.getSingleton();

		// add DigiReceiver
		DigiNotifyReceiver notificationReceiver = new DigiNotifyReceiver();
		BroadcastCenter.getInstance().addObserver(notificationReceiver,
				BroadcastId.OnNotificationReceived);

		// add ScreenOn, ScreenOff, ScreenUser_Present receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);

		BroadcastReceiver receiver = new ScreenReceiver();
		registerReceiver(receiver, filter);

		// the network coming and going: ConnectivityAction for the screens that show it
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				BroadcastCenter.getInstance().send(BroadcastId.ConnectivityAction);
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * These three keys carry no login-id prefix, so every account on the device shares them.
	 */
	public void saveLastVerifyMobileInfo(String mobile, String from, String countryCode) {
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putString("verify_mobile", mobile);
		ed.putString("verify_from", from);
		ed.putString("countryCode", countryCode);
		ed.commit();
	}

	/**
	 * Sound, vibration and the two notification switches below default to true when the current
	 * login id has no stored value.
	 */
	public boolean isSoundOpen() {
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		return history.getBoolean(LoginInfo.getSingleton().getId() + ".isSoundOpen", true);
	}

	public void setSoundOpen(boolean soundOpen) {
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".isSoundOpen", soundOpen);
		ed.commit();
	}

	public boolean isVibrationOpen() {
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		return history.getBoolean(LoginInfo.getSingleton().getId() + ".isVibrationOpen", true);
	}

	public void setVibrationOpen(boolean vibrationOpen) {
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".isVibrationOpen", vibrationOpen);
		ed.commit();
	}

	public boolean isNotiNewMessage() {
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		return history.getBoolean(LoginInfo.getSingleton().getId() + ".isNotiNewMessage", true);
	}

	public void setNotiNewMessage(boolean val) {
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".isNotiNewMessage", val);
		ed.commit();
	}

	public boolean isNotiNewFeed() {
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		return history.getBoolean(LoginInfo.getSingleton().getId() + ".isNotiNewFeed", true);
	}

	public void setNotiNewFeed(boolean val) {
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".isNotiNewFeed", val);
		ed.commit();
	}

	public boolean isSavePostImageOpen() {
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		return history.getBoolean(LoginInfo.getSingleton().getId() + ".IsSavePostImage",
				true);
	}

	public void setSavePostImageOpen(boolean savePostImage) {
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".IsSavePostImage", savePostImage);
		ed.commit();
	}

	/**
	 * Stores the position of resId among the six built-in backgrounds rather than the id itself,
	 * e.g. R.drawable.bg3 is saved as 2. An id outside the list stores nothing.
	 */
	public void setChatBgResId(long mServerSessionId, int resId) {
		int[] resIdList = { R.drawable.bg1, R.drawable.bg2, R.drawable.bg3,
				R.drawable.bg4, R.drawable.bg5, R.drawable.bg6 };

		for (int i = 0; i < resIdList.length; i++) {
			if (resIdList[i] == resId) {
				SharedPreferences history = getSharedPreferences(
						"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = history.edit();
				ed.putInt(LoginInfo.getSingleton().getId() + ".ChatBackgroundIndex." + mServerSessionId, i);
				ed.commit();
				break;
			}
		}
	}

	/**
	 * Maps the stored index back through the same list, so bg1 to bg6 must keep the same order in
	 * both methods. With no stored index the result is 0.
	 */
	public int getChatBgResId(long serverSessionId) {
		int[] resIdList = { R.drawable.bg1, R.drawable.bg2, R.drawable.bg3,
				R.drawable.bg4, R.drawable.bg5, R.drawable.bg6 };

		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		int index = history.getInt(LoginInfo.getSingleton().getId() + ".ChatBackgroundIndex." + serverSessionId, -1);
		if (index != -1) {
			return resIdList[index];

		}
		return 0;
	}

	/**
	 * The file name is kept per login id and session id. The getter returns "" when none was
	 * saved.
	 */
	public void setChatBgFileName(long mclientSessionId, String fn) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putString(LoginInfo.getSingleton().getId() + ".ChatBackgroundFileName." + mclientSessionId, fn);
		ed.commit();
	}

	public String getChatBgFileName(long mclientSessionId) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		return history.getString(LoginInfo.getSingleton().getId() + ".ChatBackgroundFileName." + mclientSessionId, "");
	}

	private int mRemoteVersionCode;
	private String mLatestDownloadFileUrl;

	/** The version code the server offers (GetLatestVersionInfoTask). */
	public void setRemoteVersionCode(int code) {
		mRemoteVersionCode = code;
	}

	/** The download of a newer version, or null when the installed one is the newest. */
	public void setLatestDownloadFileUrl(String url) {
		mLatestDownloadFileUrl = url;
	}

	/**
	 * One image URL per login id, read back as "" when unset.
	 */
	public void setNotiFeedImgUrl(String imgurl) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putString(LoginInfo.getSingleton().getId() + ".NotiFeedImgUrl", imgurl);
		ed.commit();
	}

	public String getNotiFeedImgUrl() {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		return history.getString(LoginInfo.getSingleton().getId() + ".NotiFeedImgUrl", "");
	}

	/**
	 * The setter and getter build the same key, so a type is read back only with the same session
	 * id it was saved under. The getter returns 0 when the type is unset.
	 */
	public void setChatBgType(long clientSessionId, int type) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putInt(LoginInfo.getSingleton().getId() + ".ChatBackgroundType." + clientSessionId, type);
		ed.commit();
	}

	public int getChatBgType(long ServerSessionId) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		int result = history.getInt(LoginInfo.getSingleton().getId() + ".ChatBackgroundType." + ServerSessionId, 0);
		return result;
	}

	/**
	 * Hides the keyboard only when the input method is active and the activity has a focused view,
	 * whose window token is needed for the call.
	 */
	public void hideSoftKeyBoard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			boolean isOpen = imm.isActive();
			if (isOpen) {
				if (activity.getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(activity.getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	}

	/**
	 * Asks the window to keep the soft keyboard visible, rather than showing it once.
	 */
	public void showSoftKeyBoard(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * The first-download flags have no login-id prefix, so they apply to the whole device and read
	 * true until set.
	 */
	public void setIsFirstDownLoad(boolean isFirstOpenApp) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(".isFirstDownLoad", isFirstOpenApp);
		ed.commit();
	}

	public boolean isFirstDownLoad() {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		return history.getBoolean(".isFirstDownLoad", true);
	}

	public void setIsFirstDownLoadForLogin(boolean isFirstOpenApp) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(".isFirstDownLoadForLogin", isFirstOpenApp);
		ed.commit();
	}

	public boolean isFirstDownLoadForLogin() {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		return history.getBoolean(".isFirstDownLoadForLogin", true);
	}

	public void setIsClickLoginWithFBInVerificationCodeView(boolean isFirstOpenApp) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(".setIsClickLoginWithFBInVerificationCodeView", isFirstOpenApp);
		ed.commit();
	}

	/**
	 * Defaults to false; onReceive clears it again after logging a Facebook login started on the
	 * verification-code screen.
	 */
	public boolean isClickLoginWithFBInVerificationCodeView() {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		return history.getBoolean(".setIsClickLoginWithFBInVerificationCodeView", false);
	}
	/**
	 * A device-wide pending gender value, read back as "" when nothing was saved.
	 */
	public void saveGender(String gender) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putString(".GenderNeedToUpdate", gender);
		ed.commit();
	}
	
	public String getGender() {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		return history.getString(".GenderNeedToUpdate","");
	}
	
	/**
	 * Tri-state cache: -1 means not yet checked, then 1 or 0 as set by checkIsSpecialPhone.
	 */
	private int isSpecialPhone = -1;

	/**
	 * Compares Build.MODEL with three model names on the first call only, and later calls return
	 * the cached answer.
	 */
	public boolean checkIsSpecialPhone() {
		if (isSpecialPhone == -1) {
			if (Build.MODEL.equals("ME865")
					|| Build.MODEL.equals("ME860")
					|| Build.MODEL.equals("XT910")) {
				isSpecialPhone = 1;
			} else {
				isSpecialPhone = 0;
			}
		}
		return isSpecialPhone == 1;
	}
	
	/**
	 * The one-argument form always marks the comment as read; the two-argument form can also clear
	 * it.
	 */
	public void saveVoiceCommentIsRead(String commentId) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".VOCIE_COMMENT_IS_READ." + commentId, true);
		ed.commit();
	}
	
	public void saveVoiceCommentIsRead(String commentId, boolean b) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".VOCIE_COMMENT_IS_READ." + commentId, b);
		ed.commit();
	}

	public boolean getVoiceCommentIsRead(String commentId) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		return history.getBoolean(LoginInfo.getSingleton().getId() + ".VOCIE_COMMENT_IS_READ." + commentId, false);
	}

	/**
	 * Returns -1 when no flash mode was saved for this login id. The camera id below defaults to
	 * 0.
	 */
	public int getCameraFlashMode(){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		return history.getInt(
				LoginInfo.getSingleton().getId() + ".CameraFlashMode", -1);
	}
	
	public void saveCameraFlashMode(int mode){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putInt(LoginInfo.getSingleton().getId() + ".CameraFlashMode",mode);
		ed.commit();
	}
	
	public int getCameraId(){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",Context.MODE_PRIVATE);
		return history.getInt(LoginInfo.getSingleton().getId() + ".CameraId",0);
	}
	
	public void saveCameraId(int cameraId){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putInt(LoginInfo.getSingleton().getId() + ".CameraId",cameraId);
		ed.commit();
	}
	
	public void saveLikeShareToFB(boolean b){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".LikeShareToFB", b);
		ed.commit();
	}
	
	/**
	 * A share_fb value of "1" on the user profile overrides the local choice. Otherwise the
	 * per-user flag is read, which is false by default.
	 */
	public boolean getLikeShareToFB(){
		boolean result;
		if (MyUserInfo.getSingleton().share_fb.equals("1"))
			result =  true;
		else {
			SharedPreferences history = getSharedPreferences(
					"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
			result =  history.getBoolean(LoginInfo.getSingleton().getId() + ".LikeShareToFB", false);
		}
		return result;
	}
	
	public void saveLikeShareToTW(boolean b){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".LikeShareToTW", b);
		ed.commit();
	}
	
	/**
	 * Same rule as getLikeShareToFB, using share_tw and the Twitter key.
	 */
	public boolean getLikeShareToTW(){
		if (MyUserInfo.getSingleton().share_tw.equals("1"))
			return true;
		else {
			SharedPreferences history = getSharedPreferences(
					"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
			return history.getBoolean(LoginInfo.getSingleton().getId() + ".LikeShareToTW", false);
		}
	}
	/**
	 * One flag per login id and target id. clearSayhiState removes the key, so getSayhiState reads
	 * false again.
	 */
	public void saveSayhiState(int targetId,boolean value){
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".SAYHI_STATE." + targetId, value);
		ed.commit();
	}
	
	public void clearSayhiState(int targetId){
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.remove(LoginInfo.getSingleton().getId() + ".SAYHI_STATE." + targetId);
		ed.commit();
	}
	
	public boolean getSayhiState(int targetId){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		String key = LoginInfo.getSingleton().getId() + ".SAYHI_STATE." + targetId;
		return history.getBoolean(key , false);
	}
	
	/**
	 * The key also includes the app version name, so a new version name starts with nothing
	 * stored.
	 */
	public void saveAskedShareFB(boolean b){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".saveAskedShareFB." +  GlobalContextHelper.getSingleton().getVersionName(), b);
		ed.commit();
	}
	
	/**
	 * Reads the asked flag and then sets it, for this login id and version name. For each version
	 * name, the first call returns false and later calls return true. When share_fb is "1", the
	 * method returns true without writing anything.
	 */
	public boolean getAskedShareFB(){
		boolean result;
		if (MyUserInfo.getSingleton().share_fb.equals("1"))
			result = true;
		else {
			SharedPreferences history = getSharedPreferences(
					"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
			result = history.getBoolean(LoginInfo.getSingleton().getId() + ".saveAskedShareFB."+ GlobalContextHelper.getSingleton().getVersionName(), false);
			saveAskedShareFB(true);
		}
		return result;
	}
	
	public void saveAskedShareTW(boolean b){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".saveAskedShareTW." + GlobalContextHelper.getSingleton().getVersionName(), b);
		ed.commit();
	}
	
	/**
	 * Same read-then-mark rule as getAskedShareFB, using share_tw and the Twitter key.
	 */
	public boolean getAskedShareTW(){
		if (MyUserInfo.getSingleton().share_tw.equals("1"))
			return true;
		
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		boolean result = history.getBoolean(LoginInfo.getSingleton().getId() + ".saveAskedShareTW."+ GlobalContextHelper.getSingleton().getVersionName(), false);
		saveAskedShareTW(true);
		return result;
	}
	
	
	// stores 1 for true and 2 for false; 0 means not set
	public void saveSendPostShareToFB(boolean b){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		int i = 0;
		if (b)
			i = 1;
		else
			i = 2;
		
		ed.putInt(LoginInfo.getSingleton().getId() + ".sendPostShareToFB." , i);
		ed.commit();
	}
	
	
	
	
	/**
	 * An explicit stored choice of 1 or 2 wins. With 0 (nothing stored), sharing is on only for
	 * Facebook accounts.
	 */
	public boolean getSendPostShareToFB(){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		int i = history.getInt(LoginInfo.getSingleton().getId() + ".sendPostShareToFB.", 0);
		
		if (i == 1)
			return true;
		
		if (i == 2)
			return false;
		
	  if (LoginInfo.getSingleton().getAccoutType() == LoginInfo.AccountType.Facebook) {
	    return true;
	  } else {
	    return false;
	  }
		
	}
	
	
	
	// stores 1 for true and 2 for false; 0 means not set
	public void saveSendPostShareToTW(boolean b){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		int i = 0;
		if (b)
			i = 1;
		else
			i = 2;
		
		ed.putInt(LoginInfo.getSingleton().getId() +".sendPostShareToTW." , i);
		ed.commit();
	}
	
	
	
	
	/**
	 * Same rule as getSendPostShareToFB, except that Twitter accounts default to on.
	 */
	public boolean getSendPostShareToTW(){
		SharedPreferences history = getSharedPreferences("com.fenlabex.HISTORY_DATA",
				Context.MODE_PRIVATE);
		int i = history.getInt(LoginInfo.getSingleton().getId() + ".sendPostShareToTW." , 0);
		
		if (i == 1)
			return true;
		else if (i == 2)
			return false;
		if (LoginInfo.getSingleton().getAccoutType() == LoginInfo.AccountType.Twitter) {
	    return true;
	  } else {
	    return false;
	  }
	}

	/**
	 * Deleted posts are remembered per login id. The key joins ".delete_local_post_id" and the
	 * post id with no separator.
	 */
	public boolean getIsPostDeleted(String postId) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		return history.getBoolean(LoginInfo.getSingleton().getId() + ".delete_local_post_id" + postId, false);
	}
	
	public void setPostDeleted(String postId) {
		SharedPreferences history = getSharedPreferences(
				"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = history.edit();
		ed.putBoolean(LoginInfo.getSingleton().getId() + ".delete_local_post_id" + postId, true);
		ed.commit();
	}
	
	/**
	 * Marks the login as not authorized and saves it, then clears the Facebook cookies and cache,
	 * the Twitter session and all notifications. If GCMReceiver.GCMToken is set, it stores that
	 * token with the outgoing user's token and id. The next loginSuccess deactivates the stored
	 * token if a different user logs in.
	 */
	public void logOut() {
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
		SharedPreferencesManager.saveBooleanInfo(this, "isFirstRegister", false);
		SharedPreferencesManager.saveBooleanInfo(this, "MessageListNeedRefresh", false);

		LoginInfo info = LoginInfo.getSingleton();
		// Saved as not authorized before any cache is cleared.
		info.setAuthorized(false);
		info.saveLocalLoginInfo();

		Utility.clearFacebookCookies(getApplicationContext());
		// remove all cache data , etc.
		if (LogUtility.isEnable()) {
			LogUtility.trace("FacebookInfo.getSingleton().clearCache() begin");
		}
		FacebookInfo.getSingleton().clearCache();
		if (LogUtility.isEnable()) {
			LogUtility.trace("FacebookInfo.getSingleton().clearCache() end");
		}

		TwitterLogin.clearSessionInfo(getApplicationContext());

		NotificationInfoManager.getSingleton().cancelAllNoti();
		// The next login, maybe of another account, reads its profile afresh.
		MyUserInfo.getSingleton().setIsNewest(false);

		if (info.getAccoutType() == LoginInfo.AccountType.Facebook) {
		}

		// remember the GCM registration so it can be deactivated on the next login
		try {
			// Nothing is stored without a token, so the next login has nothing to deactivate. Any
			// failure while building or saving the JSON is ignored.
			if (GCMReceiver.GCMToken != null) {
				FastJSONObject gcmData = new FastJSONObject();
				gcmData.put(GCM_TOKEN, GCMReceiver.GCMToken);
				gcmData.put(GCM_OAUTH_TOKEN, LoginInfo.getSingleton().getToken());
				gcmData.put(GCM_UID, "" + LoginInfo.getSingleton().getId());
				SharedPreferences sp = getSharedPreferences(
						"com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
				sp.edit().putString(LAST_GCM_DATA, gcmData.toJSONString())
						.commit();
			}
		} catch (Exception ex) {
			// ignore exceptions
		}
	}

	/**
	 * Returns false, with a log line, for any result other than SUCCESS from the Play services
	 * availability check.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.i("GCM", "This device is not supported.");
			return false;
		}
		return true;
	}

	/**
	 * Returns "" when no id is stored or when the id was stored under a different version code.
	 * The Integer.MIN_VALUE default makes an id without a stored version count as outdated.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.d("GCM", "Registration not found.");
			return "";
		} else {
			// Check if app was updated; if so, the registration id is discarded
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
					Integer.MIN_VALUE);
			int currentVersion = GlobalContextHelper.getSingleton().getVersionCode();
			if (registeredVersion != currentVersion) {
				Log.d("GCM", "App version changed.");
				return "";
			}
		}
		return registrationId;
	}

	/**
	 * A preference file named after this class, separate from HISTORY_DATA, holds the registration
	 * id and its version code.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(DigiApplication.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Registers with GoogleCloudMessaging in the background, making up to 1000 attempts. On
	 * success it stores the id with the current version code, reports it to the backend and stops.
	 */
	private void registerInBackground() {
		new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... objects) {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(applicationContext);
				}
				int retry = 0;
				while (retry < 1000) {
					retry++;
					try {
						regid = gcm.register("YOUR_GCM_SENDER_ID");
						storeRegistrationId(applicationContext, regid);
						sendRegistrationIdToBackend();
						Log.d("GCM", "GCM registered.");
						return true;
					} catch (Exception e) {
						Log.d("GCM", "Can not register GCM.");
						try {
							if (retry % 20 == 0) {
								// Every 20th failure waits 30 minutes (30 * 60 * 1000 ms) and the
								// other failures wait 5 seconds. Failures 1 to 19 therefore add up
								// to 95 seconds of waiting before the first long pause.
								Thread.sleep(30 * 60 * 1000);
							} else {
								Thread.sleep(5 * 1000);
							}
						} catch (InterruptedException e1) {
							Log.d("GCM", "Can not register GCM.");
						}
					}
				}
				return false;
			}
		}.execute(null, null, null);
	}

	/**
	 * Records the id together with the current version code, so that getRegistrationId can tell
	 * when the app was updated after registration.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = GlobalContextHelper.getSingleton().getVersionCode();
		Log.i("GCM", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Labels the registration by compile version as "DiDi", "DigiAlpha" or "DiDiDevp". Any other
	 * compile version returns without contacting the server.
	 */
	private void sendRegistrationIdToBackend() {
		String type = "DiDi";
		if (AVC.compile_version == AVC.CompileVersion.release) {
			type = "DiDi";
		} else if (AVC.compile_version == AVC.CompileVersion.alpha) {
			type = "DigiAlpha";
		} else if (AVC.compile_version == AVC.CompileVersion.dev) {
			type = "DiDiDevp";
		} else {
			return;
		}
		
		NetworkEngine.getSingleton().activeGCM(regid, type, new DigiJsonHttpResponseHandler() {
			@Override
			public void onFinish(FastJSONObject jsonObject) {

			}
		});
	}

	/**
	 * Handles the two broadcasts subscribed in createReceiver. A login error logs Facebook out
	 * when the login type is Facebook. A login success saves the login, runs the post-login load,
	 * and then does the registration and Facebook bookkeeping below.
	 */
	public void onReceive(BroadcastId id, Object... args) {
		if (id == BroadcastId.LoginInfoError) {
			LoginInfo loginInfo = LoginInfo.getSingleton();
			if (loginInfo.getLoginType() == LoginInfo.LoginType.Facebook) {
				FacebookInfo.getSingleton().logout();
			}
		} else if (id == BroadcastId.LoginInfo) {
			LoginInfo loginInfo = LoginInfo.getSingleton();
			boolean isRegister = loginInfo.isRegister();
			
			// Passes true so the new login is written to disk. The registration flag makes
			// loginSuccess reset the local profile first.
			loginSuccess(true, isRegister);

			// On the first login for this install, it sends the web log once and then clears the
			// device-wide flag.
			if (isFirstDownLoadForLogin()) {
				WebLog.getSingleton().firstLoginWithNormal();
				setIsFirstDownLoadForLogin(false);
			}

			// A new account pushes its chosen gender to the server, marks the profile as
			// registered and reports an app activation to Facebook.
			if (loginInfo.getLoginType() == LoginInfo.LoginType.Register) {
				MyUserInfo.getSingleton().updateGender(MyUserInfo.getSingleton().getGender(), null);
				MyUserInfo.getSingleton().setIsRegister();
				// fb activation app
				FacebookInfo.getSingleton().activateApp();
			}

			// For Facebook logins, a new registration is handled like a registration above and
			// also logged. A returning user who tapped Facebook login on the verification-code
			// screen is logged once, and that flag is reset.
			if (loginInfo.getLoginType() == LoginInfo.LoginType.Facebook) {
				String userId = loginInfo.getId() + "";
	 
				if (!TextUtils.isEmpty(userId)) {
					if (isRegister) {
						MyUserInfo.getSingleton().setIsRegister();
						// fb activation app
						FacebookInfo.getSingleton().activateApp();
						WebLog.getSingleton().fbRegedOtherLogin();
					} else {
						if (isClickLoginWithFBInVerificationCodeView()) {
							WebLog.getSingleton().fbRegedCheckCode();
							setIsClickLoginWithFBInVerificationCodeView(false);
						}
					}
				}
			}
		}
	}
}
