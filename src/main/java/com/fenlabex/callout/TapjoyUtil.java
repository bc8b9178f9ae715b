/*
 * Connects the Tapjoy SDK with the user's login data packed into its user id, and opens the
 * offerwall placement behind a progress dialog. showOfferWall shows the dialog and requests
 * content. The listener callbacks show the content when it is ready, and remove the dialog when
 * content shows, when the request fails, or when no content is available. The placement and the
 * connected flag are static and shared by all instances, while each instance owns its own dialog.
 */
package com.fenlabex.callout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.service.WebLog;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class TapjoyUtil implements TJPlacementListener {

	private static String TAPJOY_KEY = "YOUR_TAPJOY_SDK_KEY";
	/**
	 * Cleared on dismiss, on failure or when there is no content; onContentReady shows content
	 * through this field, not through its argument.
	 */
	private static TJPlacement offerwallPlacement;
	private Dialog progressDlg;
	private static boolean isTapjoyConnected = false;

	@Override
	public void onContentDismiss(TJPlacement placement) {
		offerwallPlacement = null;
	}

	@Override
	public void onContentReady(TJPlacement arg0) {
		offerwallPlacement.showContent();
	}

	@Override
	public void onContentShow(TJPlacement arg0) {
		removeProgressDlg();
	}

	@Override
	public void onPurchaseRequest(TJPlacement placement,
			TJActionRequest request, String productId) {
	}

	@Override
	public void onRequestFailure(TJPlacement placement, TJError error) {
		removeProgressDlg();
		offerwallPlacement = null;
	}

	@Override
	public void onRequestSuccess(TJPlacement placement) {
		// A successful request may still have no content, in which case the dialog is removed and
		// the placement dropped here.
		if (!placement.isContentAvailable()) {
			LogUtility.debug("tttt", "tapjoy error");
			removeProgressDlg();
			offerwallPlacement = null;
		}
	}

	@Override
	public void onRewardRequest(TJPlacement placement,
			TJActionRequest request, String itemId, int quantity) {
	}

	public void showOfferWall(Activity activity) {
		createProgressDialog(activity);
		offerwallPlacement = new TJPlacement(activity, "offerwall_unit", this);
		offerwallPlacement.requestContent();
		WebLog.getSingleton().clickTapjoy();
	}

	private void createProgressDialog(Activity activity) {
		// Only one dialog per instance; cancelling it removes the dialog but leaves the content
		// request running.
		if (progressDlg == null) {
			progressDlg = DialogBuilder
					.showProgress(activity,
							activity.getString(R.string.app_tip),
							activity.getString(R.string.login_logining), true,
							(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {
									removeProgressDlg();
								}
							}));
		}
	}

	private void removeProgressDlg() {
		if (progressDlg != null) {
			// Exceptions from dismiss are swallowed, and the field is cleared only when dismiss
			// returns normally.
			try {
				progressDlg.dismiss();
				progressDlg = null;
			} catch (Exception e) {
			}
		}
	}

	public static void connect(Context activity) {
		// The flag turns true only in onConnectSuccess, so a call made while a connect is still
		// pending starts another connect.
		if (!isTapjoyConnected) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("apptype",
						NetworkEngine.getSingleton().getAppType());
				jo.put("lsi", LoginInfo.getSingleton().getToken());
				jo.put("lsk", LoginInfo.getSingleton().getTokenSecret());
				jo.put("__imei", GlobalContextHelper.getSingleton()
						.getIMEI());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
			// The JSON string carries the app type, login token and secret, and IMEI; if a put
			// throws, the fields added so far are still sent.
			connectFlags.put("TJC_OPTION_USER_ID", jo.toString());
			Tapjoy.connect(activity, TAPJOY_KEY, connectFlags,
					new TJConnectListener() {
						@Override
						public void onConnectSuccess() {
							// SDK debug logging is turned on for every build that is not release.
							if (AVC.compile_version != AVC.CompileVersion.release) {
								Tapjoy.setDebugEnabled(true);
							}
							isTapjoyConnected = true;
							LogUtility.trace("test_tapjoy: connect success");
						}

						@Override
						public void onConnectFailure() {
							LogUtility.trace("test_tapjoy: connect failed");
							isTapjoyConnected = false;
						}
					});
		}
	}
}
