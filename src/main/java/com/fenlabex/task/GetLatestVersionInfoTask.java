/*
 * Fetches the latest version info in the background. Then, on the UI thread, it records the remote
 * version code in the application and keeps a download URL only when that code is newer than the
 * installed one, also posting a new-version notification.
 */
package com.fenlabex.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.NotificationInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngineImpl;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.DigiApplication;
import com.global.context.helper.GlobalContextHelper;

public class GetLatestVersionInfoTask extends AsyncTask< String, Void, FastJSONObject > {

	private DigiApplication app = null;

	public GetLatestVersionInfoTask( DigiBaseActivity _view ) {
		app = _view.getApp();
	}

	@Override
	protected FastJSONObject doInBackground( String... info ) {

		FastJSONObject obj = NetworkEngineImpl.getSingleton().readLastestVersionInfo();

		return obj;

	}
	

	/**
	 * @see android.os.AsyncTask#onPostExecute(Object)
	 */
	@Override
	protected void onPostExecute( FastJSONObject result ) {

		if ( result != null && !ERROR_CODE.hasSystemErrorCode( result ) ) {
			try {
				int code = result.getIntValue( "code" );
				
				app.setRemoteVersionCode( code );
				// Example: remote code 12 against installed 10 stores the url and notifies, while
				// 10 or lower clears the stored url; parse errors are logged and ignored.
				if (code > GlobalContextHelper.getSingleton().getVersionCode()) {
					String url = result.getString( "url" );
					app.setLatestDownloadFileUrl( url );
					NotificationInfoManager.getSingleton().notiNewVersion( code );
				} else {
					app.setLatestDownloadFileUrl( null );
				}
				
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
