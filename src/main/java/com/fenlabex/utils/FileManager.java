package com.fenlabex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Cache and photo folders. Every folder path returned ends with a separator.
 */
public class FileManager {

	private static String cacheDir(Context context, String name) {
		File base = context.getExternalCacheDir();
		if (base == null) {
			base = context.getCacheDir();
		}
		File dir = new File(base, name);
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	public static String getImageCachePath(Context context) {
		return cacheDir(context, "image");
	}

	public static String getVoiceCachePath(Context context) {
		return cacheDir(context, "voice");
	}

	public static String getTakePhotoSavingPath() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/** Writes a PNG for a ".png" path, otherwise a JPEG of quality 90. */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			boolean png = path.toLowerCase().endsWith(".png");
			boolean ok = bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return ok;
		} catch (Exception e) {
			LogUtility.error("saveBitmap " + path, e);
			return false;
		}
	}

	public static void clearImageCache(Context context) {
		deleteContents(new File(getImageCachePath(context)));
	}

	public static void clearVoiceCache(Context context) {
		deleteContents(new File(getVoiceCachePath(context)));
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteContents(f);
				}
				f.delete();
			}
		}
	}
}
