package com.fenlabex.utils;

import android.content.Context;
import android.util.Log;

import com.global.context.helper.GlobalContextHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Logging to logcat and, when {@link AVC#enabled_write_log} is set, to a log file. When the file
 * passes 1 MB it is zipped to {@link #getFirstZipLogFilePath()} and a new one is started.
 * {@link #isEnable()} guards the optional traces: on for alpha and dev builds or with file logging.
 */
public class LogUtility {

	private static final String TAG = "Digi";
	private static final long MAX_LOG_SIZE = 1024 * 1024;
	private static boolean sEnable = false;
	private static final ThreadLocal<Long> sBeginTime = new ThreadLocal<Long>();

	public static void initConfig() {
		sEnable = AVC.compile_version != AVC.CompileVersion.release || AVC.enabled_write_log;
	}

	public static boolean isEnable() {
		return sEnable;
	}

	public static void trace() {
		log(Log.DEBUG, TAG, caller(), null);
	}

	public static void trace(Object msg) {
		if (msg instanceof Throwable) {
			log(Log.DEBUG, TAG, caller(), (Throwable) msg);
		} else {
			log(Log.DEBUG, TAG, caller() + " " + msg, null);
		}
	}

	public static void traceBegin() {
		sBeginTime.set(System.currentTimeMillis());
	}

	public static void traceEnd() {
		Long begin = sBeginTime.get();
		long elapsed = begin == null ? 0 : System.currentTimeMillis() - begin;
		log(Log.DEBUG, TAG, caller() + " took " + elapsed + " ms", null);
	}

	public static void debug(String msg) {
		log(Log.DEBUG, TAG, msg, null);
	}

	public static void debug(String tag, String msg) {
		log(Log.DEBUG, tag, msg, null);
	}

	public static void debug(String tag, String msg, Throwable t) {
		log(Log.DEBUG, tag, msg, t);
	}

	public static void info(String msg) {
		log(Log.INFO, TAG, msg, null);
	}

	public static void warn(String msg) {
		log(Log.WARN, TAG, msg, null);
	}

	public static void warn(Throwable t) {
		log(Log.WARN, TAG, caller(), t);
	}

	public static void warn(String msg, Throwable t) {
		log(Log.WARN, TAG, msg, t);
	}

	public static void error(String msg) {
		log(Log.ERROR, TAG, msg, null);
	}

	public static void error(Throwable t) {
		log(Log.ERROR, TAG, caller(), t);
	}

	public static void error(String msg, Throwable t) {
		log(Log.ERROR, TAG, msg, t);
	}

	public static void error(String tag, String msg) {
		log(Log.ERROR, tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable t) {
		log(Log.ERROR, tag, msg, t);
	}

	private static File logDir() {
		Context context = GlobalContextHelper.getContext();
		File dir = context == null ? new File(System.getProperty("java.io.tmpdir")) : new File(context.getFilesDir(), "log");
		dir.mkdirs();
		return dir;
	}

	public static String getLogFilePath() {
		return new File(logDir(), "digi.log").getAbsolutePath();
	}

	public static String getFirstZipLogFilePath() {
		return new File(logDir(), "digi_0.log.zip").getAbsolutePath();
	}

	/** "Class.method(line)" of the code that called into this class. */
	private static String caller() {
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			String cls = e.getClassName();
			if (!cls.equals(LogUtility.class.getName()) && !cls.equals(Thread.class.getName())) {
				return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName() + "(" + e.getLineNumber() + ")";
			}
		}
		return "";
	}

	private static void log(int level, String tag, String msg, Throwable t) {
		if (t != null) {
			msg = msg + "\n" + Log.getStackTraceString(t);
		}
		Log.println(level, tag == null ? TAG : tag, msg == null ? "null" : msg);
		if (AVC.enabled_write_log) {
			write(tag + ": " + msg);
		}
	}

	private static synchronized void write(String line) {
		try {
			File file = new File(getLogFilePath());
			if (file.length() > MAX_LOG_SIZE) {
				ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(getFirstZipLogFilePath()));
				zip.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					zip.write(buf, 0, n);
				}
				in.close();
				zip.close();
				file.delete();
			}
			FileWriter writer = new FileWriter(file, true);
			writer.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line + "\n");
			writer.close();
		} catch (Exception e) {
			Log.w(TAG, "log file write failed", e);
		}
	}
}
