/*
 * Extracts a zip archive into a directory, either directly or on an AsyncTask that reports success
 * and counts to a listener when done. unzip walks the entries, skips any whose canonical path
 * falls outside the target, creates directories, and overwrites files. It tallies counts into an
 * UnzipOutInfo that the task shares between its background and completion steps. Errors are caught
 * inside unzip and show only through that info's failed flag.
 */
package com.android.androidutil;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	private static final String TAG = ZipUtil.class.getSimpleName();
	
	/**
	 * Although IOException is declared, every Exception is caught here. It is logged and sets
	 * outInfo.mFailed, so callers must check that flag rather than rely on a throw.
	 */
	public static void unzip(String zipFile, String location, UnzipOutInfo outInfo) throws IOException{
		try {
			File f = new File(location);
			if(!f.isDirectory()) {
				f.mkdirs();
			}
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
			if (!location.endsWith(File.separator)) {
				location = location + File.separator;
			}
			try {
				// The trailing separator keeps a sibling such as "/data/out2" from passing the
				// prefix test against "/data/out".
				String canonicalLocation = new File(location).getCanonicalPath() + File.separator;
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					String path = location + ze.getName();

					// skip entries that would be written outside the target directory
					if (!new File(path).getCanonicalPath().startsWith(canonicalLocation)) {
						continue;
					}

					if (ze.isDirectory()) {
						File unzipFile = new File(path);
						if(!unzipFile.isDirectory()) {
							unzipFile.mkdirs();
							// A directory counts only when this call created it; one that already
							// existed is not tallied.
							if (outInfo != null && unzipFile.exists()) {
								++outInfo.mDirNum;
							}
						}
					}
					else {
						File parent = new File(path).getParentFile();
						if (parent != null && !parent.isDirectory()) {
							parent.mkdirs();
						}
						FileOutputStream fout = new FileOutputStream(path, false);
						
						try {
							int c;
							// read returns -1 at the end of the current entry, not the whole
							// archive, so each file receives only its own bytes.
							while ((c = zin.read()) != -1) {
                                fout.write(c);
                            }

							zin.closeEntry();
							
							if (outInfo != null) {
								++outInfo.mFileNum;
							}
						}
						finally {
							fout.close();
						}
					}
				}
			}
			finally {
				zin.close();
			}
		}
		catch (Exception e) {
			if (outInfo != null) {
				outInfo.mFailed = true;
			}
			Log.e(TAG, "Unzip exception", e);
		}
	}
	
	/**
	 * 解压
	 */
	public static void asyncUnzip(String zipFile, String location, UnzipListener listener) {
		// The listener is called from onPostExecute, on the UI thread, after the background unzip
		// ends.
		UnzipTask task = new UnzipTask(zipFile, location, listener);
		task.execute();
	}

	private static class UnzipTask extends AsyncTask<Void, Void, Boolean> {

		private String mZipFile;
		private String mLocation;
		private UnzipListener mListener;
		private UnzipOutInfo mOutInfo = new UnzipOutInfo();
		
		public UnzipTask(String zipFile, String location, UnzipListener listener) {
			super();
			mZipFile = zipFile;
			mLocation = location;
			mListener = listener;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = Boolean.TRUE;
			
			try {
				unzip(mZipFile, mLocation, mOutInfo);
				// unzip swallows its own errors, so failure is detected through the shared flag;
				// the catch below covers anything thrown outside that.
				if (mOutInfo.mFailed) {
					result = Boolean.FALSE;
				}
			} catch (Throwable e) {
				e.printStackTrace();
				result = Boolean.FALSE;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mListener != null) {
				mListener.onFinish(result, mZipFile, mLocation, mOutInfo.mDirNum, mOutInfo.mFileNum);
			}
		}
		
		
	}


	public static interface UnzipListener {

		void onFinish(boolean success, String zipFile, String location, int dirNum, int fileNum);
	}
	
	/**
	 * Written by unzip on the background thread and read in onPostExecute once it has finished.
	 */
	private static class UnzipOutInfo {
		
		int mDirNum;
		int mFileNum;
		boolean mFailed;
	}
}
