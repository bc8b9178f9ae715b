/*
 * Shares one CameraHandler, one CameraController and two bar heights across the process.
 * getInstance lazily creates the shared factory, and reset drops it so the next call builds a
 * fresh one. The getMain methods create their object on first call and ignore their arguments
 * afterwards.
 */
package com.zalvano.spycamera.utility;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.fenlabex.utils.Utils;
import com.zalvano.spycamera.CameraController;
import com.zalvano.spycamera.CameraHandler;

public class CameraFactory {

	private static CameraFactory instance = null;
	private String savingPath = null;

	private CameraHandler mainHandler;
	private CameraController mainController;
	private int topHeight, bottomHeight;

	public static void reset() {
		instance = null;
	}

	public static synchronized CameraFactory getInstance() {
		if (instance == null) {
			instance = new CameraFactory();
		}
		return instance;
	}

	public synchronized CameraHandler getMainHandler(Activity activity) {
		if (mainHandler == null) {
			mainHandler = new CameraHandler(activity);
		}
		return mainHandler;
	}

	public synchronized CameraController getMainController(Activity activity, Handler handler) {
		if (mainController == null) {
			mainController = new CameraController(activity, handler);
		}
		return mainController;
	}

	public String getSavingPath() {
		if (savingPath==null) {
			
		}
		return savingPath;
	}

	public CameraFactory() {

	}

	/**
	 * Runs only while topHeight is 0. The two bars together take heightPixels minus widthPixels,
	 * leaving a square of screen width between them. Example: 1080x1920 at density 2 gives
	 * 1080+260 < 1920, so top is 160 px and bottom is 680 px.
	 */
	public void setParams(Activity activity) {
		if (topHeight == 0) {
			DisplayMetrics dm = activity.getApplicationContext().getResources().getDisplayMetrics();

			float bottomMinHeight = 130.0F;
			int topAvaiableHeight = Utils.dipToInt(activity, (bottomMinHeight));

			if (dm.widthPixels + topAvaiableHeight < dm.heightPixels) {
				topHeight = Utils.dipToInt(activity, 80.0F);
				bottomHeight = dm.heightPixels - dm.widthPixels - topHeight;
			} else {
				bottomHeight = Utils.dipToInt(activity, 50.0F);
				topHeight = dm.heightPixels - dm.widthPixels - bottomHeight;
			}
		}
	}

	public int topHeight() {
		return topHeight;
	}

	public int bottomHeight() {
		return bottomHeight;
	}

}
