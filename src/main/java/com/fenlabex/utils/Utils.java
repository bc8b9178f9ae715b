package com.fenlabex.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.fenlabex.baseinfo.DigiRingtoneManager;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NewFriendInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.settings.preference.SettingsSharePreferences;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the screens: input rules, numbers, country codes, dates, bitmaps, screen
 * orientation and sounds. Times given in seconds may also be given in milliseconds (any value
 * above 10^11 is taken as milliseconds).
 */
public class Utils {

	// ---- input rules

	/** null, or nothing but white space. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNoEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isValidEmail(String s) {
		return s != null && Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
	}

	/** 6 to 16 characters. */
	public static boolean isValidPassword(String s) {
		return s != null && s.length() >= 6 && s.length() <= 16;
	}

	/**
	 * A number with its country code ("+8613800138000", the "+" may be left out) whose length is
	 * possible for that country. Spaces and dashes are ignored.
	 */
	public static boolean isValidMobileNumber(String s) {
		if (s == null) {
			return false;
		}
		String n = s.replaceAll("[\\s-]", "");
		if (!n.startsWith("+")) {
			n = "+" + n;
		}
		if (!n.matches("\\+\\d{4,17}")) {
			return false;
		}
		try {
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			return util.isPossibleNumber(util.parse(n, "ZZ"));
		} catch (Exception e) {
			return false;
		}
	}

	/** A Digi ID is the numeric user id. */
	public static boolean isValidDigiUserNumber(String s) {
		return isDigit(s);
	}

	/** Non-empty and only the digits 0-9. */
	public static boolean isDigit(String s) {
		return s != null && s.matches("[0-9]+");
	}

	public static boolean checkSystemIntent(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** Whether external storage is mounted; tells the user when it is not. */
	public static boolean checkIsCardExist(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		Toast.makeText(context, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
		return false;
	}

	// ---- numbers and ids

	public static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** A count for display: 999, 1.2K, 3.4M. Text that is no number is returned as it is. */
	public static String numConvert(String s) {
		if (s == null) {
			return "0";
		}
		try {
			return numConvert(Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			return s;
		}
	}

	public static String numConvert(int n) {
		if (Math.abs(n) < 1000) {
			return String.valueOf(n);
		}
		if (Math.abs(n) < 1000000) {
			return String.format(Locale.US, "%.1fK", n / 1000f);
		}
		return String.format(Locale.US, "%.1fM", n / 1000000f);
	}

	private static long sLastTempId;

	/** A local id for an item not yet on the server: numeric, growing, never repeated. */
	public static synchronized String getTempId() {
		sLastTempId = Math.max(System.currentTimeMillis(), sLastTempId + 1);
		return String.valueOf(sLastTempId);
	}

	public static int dipToInt(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	/** The fragments added to the manager, in the order they were added (the last is on top). */
	@SuppressWarnings("unchecked")
	public static List<Fragment> getAddedFragmentList(FragmentManager fm) {
		List<Fragment> result = new ArrayList<Fragment>();
		try {
			Field added = fm.getClass().getDeclaredField("mAdded");
			added.setAccessible(true);
			List<Fragment> list = (List<Fragment>) added.get(fm);
			if (list != null) {
				result.addAll(list);
			}
		} catch (Exception e) {
			List<Fragment> list = fm.getFragments();
			if (list != null) {
				for (Fragment f : list) {
					if (f != null && f.isAdded()) {
						result.add(f);
					}
				}
			}
		}
		return result;
	}

	// ---- country and phone

	private static String localRegion(Context context) {
		String region = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			region = tm.getSimCountryIso();
			if (isEmpty(region)) {
				region = tm.getNetworkCountryIso();
			}
		} catch (Exception e) {
			LogUtility.warn(e);
		}
		if (isEmpty(region)) {
			region = Locale.getDefault().getCountry();
		}
		return region == null ? "" : region.toUpperCase(Locale.US);
	}

	/** {country calling code without "+", country name} of this device, or null when unknown. */
	public static String[] getLocalContryCodeAndName(Context context) {
		String region = localRegion(context);
		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);
		if (code <= 0) {
			return null;
		}
		return new String[] { String.valueOf(code), new Locale("", region).getDisplayCountry() };
	}

	/** The country calling code of this device, 0 when unknown. */
	public static int getLocalCountryCode(Context context) {
		return PhoneNumberUtil.getInstance().getCountryCodeForRegion(localRegion(context));
	}

	/** The device's own number as the SIM reports it, or null. */
	public static String getPhoneNumber(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (Exception e) {
			return null;
		}
	}

	/** Every country as a map of "name", "code" (without "+") and "sort_key". */
	public static List<Map<String, Object>> getCountCodeList(Context context) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String region : util.getSupportedRegions()) {
			Map<String, Object> map = new HashMap<String, Object>();
			String name = new Locale("", region).getDisplayCountry();
			map.put("name", name);
			map.put("code", String.valueOf(util.getCountryCodeForRegion(region)));
			map.put("sort_key", getSortKey(name));
			list.add(map);
		}
		return list;
	}

	/** The number in international form (+8613800138000), read in the device's country. */
	public static String normalizeMobileNumber(String number) {
		try {
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			String region = localRegion(GlobalContextHelper.getContext());
			return util.format(util.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (Exception e) {
			return (number.trim().startsWith("+") ? "+" : "") + number.replaceAll("[^0-9]", "");
		}
	}

	// ---- sort keys

	/** The name in upper case; a name not starting with a letter gets a leading "#". */
	public static String getSortKey(String name) {
		String key = name == null ? "" : name.trim().toUpperCase(Locale.US);
		return key.length() > 0 && key.charAt(0) >= 'A' && key.charAt(0) <= 'Z' ? key : "#" + key;
	}

	/** As {@link #getSortKey(String)}, in lower case. */
	public static String getSortKey2(String name) {
		String key = getSortKey(name);
		return key.startsWith("#") ? key : key.toLowerCase(Locale.US);
	}

	// ---- time and date

	private static long toMillis(long time) {
		return time > 100000000000L ? time : time * 1000L;
	}

	/** Age of a post: "5s", "3m", "2h", "4d", then the date. */
	public static String getTimeForPost(long time) {
		long ms = toMillis(time);
		long sec = Math.max(1, (System.currentTimeMillis() - ms) / 1000);
		if (sec < 60) {
			return sec + "s";
		} else if (sec < 3600) {
			return sec / 60 + "m";
		} else if (sec < 86400) {
			return sec / 3600 + "h";
		} else if (sec < 7 * 86400) {
			return sec / 86400 + "d";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
	}

	public static String getTimeForPost(int time) {
		return getTimeForPost((long) time);
	}

	private static final String[] DATE_PATTERNS = { "EEE MMM dd HH:mm:ss Z yyyy", "d MMM yyyy HH:mm:ss z",
			"yyyy-MM-dd HH:mm:ss" };

	/** As {@link #getTimeForPost(long)} for a time given as seconds or as a date text. */
	public static String getTimeForPost(String time) {
		if (time == null) {
			return "";
		}
		time = time.trim();
		if (isDigit(time)) {
			return getTimeForPost(Long.parseLong(time));
		}
		for (String pattern : DATE_PATTERNS) {
			try {
				return getTimeForPost(new SimpleDateFormat(pattern, Locale.US).parse(time).getTime());
			} catch (Exception e) {
				// try the next form
			}
		}
		return time;
	}

	/** A length in seconds as "m:ss". */
	public static String getTime(String seconds) {
		int s = toInt(seconds, 0);
		return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}

	/** Time of day for today, otherwise date and time. */
	public static String getDateString(Context context, long millis) {
		int flags = DateUtils.FORMAT_SHOW_TIME;
		if (!DateUtils.isToday(millis)) {
			flags |= DateUtils.FORMAT_SHOW_DATE;
		}
		return DateUtils.formatDateTime(context, millis, flags);
	}

	/** Time of day for today, weekday and time within a week, otherwise date and time. */
	public static String getDateStringForChat(Context context, long millis) {
		int flags = DateUtils.FORMAT_SHOW_TIME;
		if (Math.abs(System.currentTimeMillis() - millis) < 7 * DateUtils.DAY_IN_MILLIS && !DateUtils.isToday(millis)) {
			flags |= DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;
		} else if (!DateUtils.isToday(millis)) {
			flags |= DateUtils.FORMAT_SHOW_DATE;
		}
		return DateUtils.formatDateTime(context, millis, flags);
	}

	/** "5 minutes ago" for a time in seconds. */
	public static String getDateStringForNearby(Context context, long time) {
		return DateUtils.getRelativeTimeSpanString(toMillis(time), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/** "last seen 5 minutes ago" for a last-seen time in seconds. */
	public static String formatDateOnline(long lastSeen) {
		return GlobalContextHelper.getContext().getString(R.string.last_seen_format,
				getDateStringForNearby(null, lastSeen));
	}

	/** Online (when checkOnline and the user is online), Offline when never seen, else the last-seen text. */
	public static String formatLastSeenStr(Context context, UserBean user, boolean checkOnline) {
		if (checkOnline && user.onlined != 0) {
			return context.getString(R.string.Online);
		}
		if (user.last_seen == 0) {
			return context.getString(R.string.Offline);
		}
		return formatDateOnline(user.last_seen);
	}

	// ---- labels and display

	/** Meters below 1 km, otherwise km with two decimals. */
	public static String getDistanceText(Context context, double meters) {
		if (meters < 1000) {
			return String.format("%d %s", (int) meters, context.getString(R.string.meters_away));
		}
		return String.format("%.2f %s", meters / 1000, context.getString(R.string.k_meters_away));
	}

	/** Where a friend was found (NewFriendInfo.UserFromType), "" for a plain add. */
	public static String getFromStrNoPrefix(Context context, int fromType) {
		switch (fromType) {
		case NewFriendInfo.UserFromType.Facebook:
			return context.getString(R.string.misc_from_facebook_friend_no_prefix);
		case NewFriendInfo.UserFromType.Mobile:
			return context.getString(R.string.misc_from_mobile_friend_no_prefix);
		case NewFriendInfo.UserFromType.ExploreWorld:
			return context.getString(R.string.misc_from_explore_world_no_prefix);
		case NewFriendInfo.UserFromType.City:
			return context.getString(R.string.misc_from_city_no_prefix);
		case NewFriendInfo.UserFromType.Search:
			return context.getString(R.string.misc_from_search_no_prefix);
		default:
			return "";
		}
	}

	public static int getFromImgId(int fromType) {
		switch (fromType) {
		case NewFriendInfo.UserFromType.Facebook:
			return R.drawable.setting_ico_fb;
		case NewFriendInfo.UserFromType.Mobile:
			return R.drawable.setting_ico_phone;
		default:
			return R.drawable.ico_from;
		}
	}

	private static boolean isHiddenByFamilySafe(PostBean post, String familySafe) {
		return post.sensitive == 1 && "1".equals(familySafe);
	}

	/** Shows the cover over a sensitive post when the viewer has family-safe on. */
	public static void setPrivacyView(PostBean post, View cover, String familySafe) {
		cover.setVisibility(isHiddenByFamilySafe(post, familySafe) ? View.VISIBLE : View.GONE);
	}

	/** A sensitive post is left out of a list for a viewer who has family-safe on. */
	public static boolean checkCanAddPostToList(PostBean post, String familySafe) {
		return !isHiddenByFamilySafe(post, familySafe);
	}

	public static void pustTextToClipBoard(String text, Context context) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	// ---- bitmaps (null when the picture cannot be read or memory runs out)

	private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
		int sample = 1;
		while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}

	/** Decodes at the largest power-of-two reduction that keeps both sides at least the requested size. */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			LogUtility.error("decode " + path, e);
			return null;
		}
	}

	/** The bitmap scaled down to fit maxWidth x maxHeight; the same bitmap when it fits already. */
	public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (w <= maxWidth && h <= maxHeight) {
			return bitmap;
		}
		float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
		try {
			return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)),
					Math.max(1, Math.round(h * scale)), true);
		} catch (OutOfMemoryError e) {
			LogUtility.error("resize bitmap", e);
			return null;
		}
	}

	private static Bitmap fit(Bitmap decoded, int maxSize) {
		Bitmap resized = resizeBitmap(decoded, maxSize, maxSize);
		if (resized != decoded && decoded != null) {
			decoded.recycle();
		}
		return resized;
	}

	/** The picture in the file with its longer side at most maxSize. */
	public static Bitmap readFileAndResize(String path, int maxSize) {
		return fit(decodeSampledBitmapFromFile(path, maxSize, maxSize), maxSize);
	}

	/** As {@link #readFileAndResize(String, int)}, then turned by the given degrees. */
	public static Bitmap readFileAndResize(String path, int maxSize, int rotate) {
		Bitmap bitmap = readFileAndResize(path, maxSize);
		if (bitmap == null || rotate % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/** The picture behind the uri with its longer side at most maxSize. */
	public static Bitmap readUriAndResize(Context context, Uri uri, int maxSize) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxSize, maxSize);
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return fit(decoded, maxSize);
		} catch (Exception | OutOfMemoryError e) {
			LogUtility.error("read " + uri, e);
			return null;
		}
	}

	/** The largest centred square of the bitmap. */
	public static Bitmap cropBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight(), size = Math.min(w, h);
		return Bitmap.createBitmap(bitmap, (w - size) / 2, (h - size) / 2, size, size);
	}

	/** The bitmap scaled to size x size. */
	public static Bitmap reSizeAndRotaBitmap2(Bitmap bitmap, int size) {
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, size, size, true);
	}

	/** What the activity's window shows, or null before it is laid out. */
	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void savePic(Bitmap bitmap, String path) {
		if (bitmap != null) {
			FileManager.saveBitmap(bitmap, path);
		}
	}

	public static int getBitmapSize(Bitmap bitmap) {
		return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
	}

	/** Rotation in degrees of the picture behind the uri, from the media store or its EXIF data. */
	public static int getOrientation(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return ImageUtils.getExifOrientation(uri.getPath());
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			LogUtility.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	// ---- screen orientation

	private static Integer sOrientationBeforeLock;

	/** Keeps the screen in its current orientation until {@link #unlockOrientation(Activity)}. */
	public static void lockOrientation(Activity activity) {
		if (activity == null) {
			return;
		}
		if (sOrientationBeforeLock == null) {
			sOrientationBeforeLock = activity.getRequestedOrientation();
		}
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	/** Gives back the orientation the activity had before it was locked. */
	public static void unlockOrientation(Activity activity) {
		if (activity == null || sOrientationBeforeLock == null) {
			return;
		}
		activity.setRequestedOrientation(sOrientationBeforeLock);
		sOrientationBeforeLock = null;
	}

	/** The orientation from the settings: follows the sensor when landscape is enabled. */
	public static void setActivityOrientation(Activity activity) {
		if (activity == null) {
			return;
		}
		activity.setRequestedOrientation(SettingsSharePreferences.getSingleInstance().isLandscapeSupported()
				? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	/** Surface.ROTATION_0 .. ROTATION_270 of the activity's display. */
	public static int getActivityRotation(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getRotation();
	}

	// ---- sounds (a sound that cannot be played is logged and skipped)

	private static MediaPlayer sTipsPlayer;

	/** Plays a raw resource or a uri on the stream; repeat is the number of extra plays, -1 loops. */
	private static MediaPlayer play(Context context, int resId, Uri uri, int stream, int repeat) {
		final MediaPlayer mp = new MediaPlayer();
		try {
			mp.setAudioStreamType(stream);
			if (uri != null) {
				mp.setDataSource(context, uri);
			} else {
				AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			mp.setLooping(repeat < 0);
			final int[] left = { repeat };
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					if (left[0]-- > 0) {
						player.start();
					} else {
						releasePlayer(player);
					}
				}
			});
			mp.prepare();
			mp.start();
			return mp;
		} catch (Exception e) {
			LogUtility.warn("play sound failed", e);
			mp.release();
			return null;
		}
	}

	private static synchronized void releasePlayer(MediaPlayer player) {
		if (player == sTipsPlayer) {
			sTipsPlayer = null;
		}
		player.release();
	}

	public static void PlaySound(Context context, int resId, int streamType) {
		play(context, resId, null, streamType, 0);
	}

	/** The stream for chat sounds: the earpiece when the user listens to voice there, else the speaker. */
	public static int getChatSoundMode(Context context) {
		return MyUserInfo.getSingleton().getSoundMode(context) == AudioManager.MODE_IN_COMMUNICATION
				? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
	}

	public static void PlaySoundMusicMode(Context context, int resId, int repeat) {
		play(context, resId, null, AudioManager.STREAM_MUSIC, repeat);
	}

	public static void playSoundRingMode(Context context, int resId, int repeat) {
		play(context, resId, null, AudioManager.STREAM_RING, repeat);
	}

	public static void playShortSound(Context context, int resId, int streamType) {
		play(context, resId, null, streamType, 0);
	}

	public static void playNotiSound(Context context, int resId) {
		play(context, resId, null, AudioManager.STREAM_NOTIFICATION, 0);
	}

	public static void playShortNotifySound(Context context, int resId, int streamType) {
		play(context, resId, null, streamType, 0);
	}

	/** Ring or tip sound that runs until {@link #stopPlayTipsSound()} (or its end, when not looping). */
	public static synchronized void playLongSound(int resId, boolean loop) {
		stopPlayTipsSound();
		sTipsPlayer = play(GlobalContextHelper.getContext(), resId, null, AudioManager.STREAM_RING, loop ? -1 : 0);
	}

	public static synchronized void playLongSound(Uri uri, boolean loop) {
		stopPlayTipsSound();
		sTipsPlayer = play(GlobalContextHelper.getContext(), 0, uri, AudioManager.STREAM_RING, loop ? -1 : 0);
	}

	public static synchronized void stopPlayTipsSound() {
		if (sTipsPlayer != null) {
			try {
				sTipsPlayer.stop();
			} catch (IllegalStateException e) {
				LogUtility.warn(e);
			}
			sTipsPlayer.release();
			sTipsPlayer = null;
		}
	}

	/** The calling tone while an outgoing free call waits for an answer. */
	public static synchronized void PlayDuDuSound() {
		stopPlayTipsSound();
		sTipsPlayer = play(GlobalContextHelper.getContext(), R.raw.dudu, null, AudioManager.STREAM_VOICE_CALL, -1);
	}

	/** The call ringtone the user chose, else the bundled one, until stopped. */
	public static void PlayRingSound() {
		String path = DigiRingtoneManager.getCallRingtonePath();
		if (path == null) {
			playLongSound(R.raw.ringing, true);
		} else {
			playLongSound(Uri.parse(path), true);
		}
	}

	public static void PlayHangupSound(Context context) {
		stopPlayTipsSound();
		play(context, R.raw.hangup, null, AudioManager.STREAM_VOICE_CALL, 0);
	}

	/** A free call is connected: tones stop and audio is routed for a voice call. */
	public static void freeCallStarted(Context context) {
		stopPlayTipsSound();
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	public static void freeCallEnded(Context context) {
		stopPlayTipsSound();
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
	}
}
