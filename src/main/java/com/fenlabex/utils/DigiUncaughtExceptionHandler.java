package com.fenlabex.utils;

import com.fenlabex.baseinfo.ExceptionMailHelper;

/**
 * Default handler for uncaught exceptions: logs the exception, stores it as a crash report for
 * ExceptionMailHelper to send, then hands it on to the handler that was installed before.
 */
public class DigiUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler mPrevious = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			LogUtility.error("uncaught exception in " + thread.getName(), ex);
			ExceptionMailHelper.getSingleton().send(ex);
		} catch (Throwable t) {
			LogUtility.error(t);
		}
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, ex);
		}
	}
}
