/*
 * Copies each media item's file into an app-named folder in public external storage on a worker
 * thread. For each item it then reports the outcome on the UI thread, with a toast and a media
 * scan. doInBackground picks a free target path, copies the file, and stores a CopyResult in
 * mResults keyed by the item. It then publishes that item, and onProgressUpdate looks the item up
 * again to report it. For remote URLs the file is copied from the image cache when a cached copy
 * exists. The task's result is the number of successful copies.
 */
package com.fenlabex.multiplemedia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.utils.FileUtils;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.frakbot.imageviewex.ImageViewNext;

public class CopyAsyncTask extends AsyncTask<MediaItem, MediaItem, Integer>{
	
    private static final String TAG = "CopyAsyncTask";

    /**
     * Written on the worker thread and read in onProgressUpdate. It is created only when at least
     * one item is passed, so otherwise it stays null.
     */
    Map<MediaItem, CopyResult> mResults;
    
    /**
     * Application context, so toasts and broadcasts do not depend on any activity being alive.
     */
    private Context mContext = DigiApplication.getSingleton();
	
	@Override
	protected Integer doInBackground(MediaItem... params) {
		int result = 0;
		if (params != null && params.length > 0) {
			mResults = new HashMap<MediaItem, CopyResult>();
			for (int i = 0; i < params.length; i++) {
				MediaItem item = params[i];
				// Items whose source gives no URL are skipped with no result stored, no progress
				// published and no count.
				String realUrl = item.getRealUrlBySource();
				if (realUrl != null) {
					String targetFilePath = getMediaItemPathSaveTo(item);
					boolean copyResult = copyFile(realUrl, targetFilePath);
					CopyResult copyResultObj = new CopyResult();
					copyResultObj.setmTargetFilePath(targetFilePath);
					copyResultObj.setResult(copyResult);
					mResults.put(item, copyResultObj);

					// Published only after the result is stored, so onProgressUpdate can find it
					// in mResults.
					publishProgress(item);
					if (copyResult) {
						// Only copies that FileUtils reports as successful are counted toward the
						// returned total.
						result++;
					}
				}
			}
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(MediaItem... values) {
		super.onProgressUpdate(values);
		// Only the first value is handled; doInBackground publishes one item per call.
		if (values.length > 0) {
			MediaItem item = values[0];
			if (item != null && mResults != null) {
				CopyResult result = mResults.get(item);
				if (result != null) {
					String targetFilePath = result.getmTargetFilePath();
					String toast = null;
					// A reported success still needs the target file to exist before it is scanned
					// and announced as saved.
					if (result.isResult()) {
						File targetFile = new File(targetFilePath);
						if (targetFile.exists()) {
							// Asks the media scanner to index the new file so gallery and music
							// apps can see it.
							Intent actionFile = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							actionFile.setData(Uri.fromFile(targetFile));
							mContext.sendBroadcast(actionFile);
							toast = mContext.getString(R.string.Saved);
						} else {
							toast = mContext
									.getString(R.string.SaveToGalleryFailed);
						}
					} else {
						toast = mContext.getString(R.string.SaveToGalleryFailed);
					}
					if (toast == null) {
						toast = mContext.getString(R.string.SaveToGalleryFailed);
					}
					Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
	}

	/**
	 * Builds the target path. The directory is chosen from the MIME family under public external
	 * storage plus an app-name folder. The file name is the last path segment of the real URL,
	 * with a "(n)" suffix added if that name is taken. Returns null when the item or URL is null,
	 * or when the URL has no separator.
	 */
	private String getMediaItemPathSaveTo(MediaItem item) {
		String result = null;
		if (item != null) {
			String realUrl = item.getRealUrlBySource();
			if (realUrl != null) {
				String targetDirectoryPath = null;
				String targetFilePath = null;
				String storageState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(storageState)) {
					String type = null;
					String mimeType = item.getMimeType();
					if (mimeType != null) {
						String mt = ConstantsUtility.getMimeTypeAll(mimeType
								.trim());
						if (mt != null) {
							if (mt.equals(Constants.MimeType.MIME_TYPE_ALL)) {
								type = Environment.DIRECTORY_DOWNLOADS;
							} else if (mt
									.equals(Constants.MimeType.MIME_TYPE_AUDIO_ALL)) {
								type = Environment.DIRECTORY_MUSIC;
							} else if (mt
									.equals(Constants.MimeType.MIME_TYPE_VIDEO_ALL)) {
								type = Environment.DIRECTORY_MOVIES;
							} else if (mt
									.equals(Constants.MimeType.MIME_TYPE_IMAGE_ALL)) {
								type = Environment.DIRECTORY_PICTURES;
							}
						} else {
							type = Environment.DIRECTORY_DOWNLOADS;
						}
					} else {
						type = Environment.DIRECTORY_DOWNLOADS;
					}
					String publicDirectoryRootPath = Environment
							.getExternalStoragePublicDirectory(type).getPath();
					targetDirectoryPath = publicDirectoryRootPath
							+ File.separator
							+ mContext.getString(R.string.app_name);
				} else {
					LogUtility
							.debug(TAG,
									"getMediaItemFileSaveTo. External storage is not mounted READ/WRITE.");
				}
				int index = realUrl.lastIndexOf(File.separatorChar);
				if (index >= 0) {
					String fileName = realUrl.substring(index + 1,
							realUrl.length());
					targetFilePath = targetDirectoryPath + File.separator
							+ fileName;
					String fileNameFirst = fileName;
					String fileNameLast = null;
					// Only the last dot marks the extension: "a.b.jpg" splits into "a.b" and
					// "jpg".
					index = fileName.lastIndexOf('.');
					if (index >= 0) {
						fileNameFirst = fileName.substring(0, index);
						fileNameLast = fileName.substring(index + 1);
					}
					// append "(n)" until the target name is not taken
					int i = 0;
					while (true) {
						File file = new File(targetFilePath);
						if (!file.exists()) {
							break;
						} else {
							i++;
						}
						// Example: if pic.jpg and pic(1).jpg both exist, the loop tries
						// pic(1).jpg, then pic(2).jpg, and stops there. A name with no dot gets
						// the suffix at its end, as in readme(1).
						String newFileName;
						if (fileNameLast != null) {
							newFileName = fileNameFirst + "(" + i + ")" + "."
									+ fileNameLast;
						} else {
							newFileName = fileName + "(" + i + ")";
						}
						targetFilePath = targetDirectoryPath + File.separator
								+ newFileName;
					}
				}
				result = targetFilePath;
			}
		}
		return result;
	}

	/**
	 * For http, https or ftp URLs, copies from the ImageViewNext file cache when the cache holds
	 * an existing file for that URL. Otherwise the original path is passed to FileUtils.copyFile
	 * as given.
	 */
	private boolean copyFile(String oldPath, String newPath) {
		if ((oldPath.startsWith("http://") || oldPath.startsWith("https://") || oldPath
				.startsWith("ftp://"))) {
			String filePath = ImageViewNext.getDefaultDrawableCacheManager().getFileCacheManager().getCacheFilePath(oldPath);
			if (filePath != null) {
				filePath = filePath.trim();
				File file = new File(filePath);
				if (file.exists()) {
					oldPath = filePath;
				}
			}
		}
		return FileUtils.copyFile(oldPath, newPath);
	}
	
	/**
	 * Per-item outcome: the path the file was copied to and whether FileUtils reported success.
	 */
	class CopyResult {
		private String mTargetFilePath;

		private boolean result; // if copy file succeed, return true

		public String getmTargetFilePath() {
			return mTargetFilePath;
		}

		public void setmTargetFilePath(String mTargetFilePath) {
			this.mTargetFilePath = mTargetFilePath;
		}

		public boolean isResult() {
			return result;
		}

		public void setResult(boolean result) {
			this.result = result;
		}
	}
}
