/*
 * Clears local data on an AsyncTask worker thread: it deletes the table through DataHelper, then
 * the image and voice file caches, using the activity as context. Back on the UI thread it passes
 * null to the listener and shows a done toast.
 */
package com.fenlabex.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.utils.FileManager;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class ClearCacheTask extends AsyncTask<String, Void, FastJSONObject> {

	
	private DigiBaseActivity view = null;
	
	private ITaskResultListener listener = null;
	
	public ClearCacheTask(final DigiBaseActivity _view) {
		view = _view;
	}

	public void execute(final ITaskResultListener listener) {
		this.listener = listener;
		// An AsyncTask can run only once, so calling this a second time on the same task throws
		// IllegalStateException.
		super.execute();
	}
	
	@Override
	protected FastJSONObject doInBackground(String... params) {
		
		DataHelper.deleteTable();
		FileManager.clearImageCache(view);
		FileManager.clearVoiceCache(view);
		return null;
	}
	
	@Override
	protected void onPostExecute(FastJSONObject result) {
		if (listener != null) {
			listener.onResult(result);
		}
		DialogBuilder.showToast(R.string.common_done);
	}
	

}
