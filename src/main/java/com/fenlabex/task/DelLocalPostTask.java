/*
 * Removes one post from the locally cached news list on an AsyncTask worker thread. It reads the
 * cached JSON string from MyUserInfo, rebuilds the statuses array without any entry whose id
 * matches delPostId, and writes the result back. The listener then receives null on the UI thread.
 */
package com.fenlabex.task;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.view.DigiApplication;

public class DelLocalPostTask extends AsyncTask<String, Void, FastJSONArray> {

	
	private Context context = null;
	
	private ITaskResultListener listener = null;
	
	private String delPostId;
	
	public DelLocalPostTask(final Context context, String delPostId ) {
		this.context = context;
		this.delPostId = delPostId;
	}
	
	public DigiApplication getApp() {
		return (DigiApplication) context.getApplicationContext();
	}
	
	
	public void execute(final ITaskResultListener listener) {
		this.listener = listener;
		super.execute();
	}
	
	@Override
	protected FastJSONArray doInBackground(String... params) {
		String szArray = MyUserInfo.getSingleton().getCacheNewsList(context);
		if ( szArray != null ) {
			try {
				FastJSONObject jso = JSON.parseObject(szArray);
				if (jso.has("statuses")) {
					FastJSONArray pList = jso.getJSONArray("statuses");
                    FastJSONArray pListNew = new FastJSONArray();
				    // Copies every entry except the matches, so duplicates all go. For example,
				    // ids a, b, a with delPostId a leave only b.
				    for(int i=0;i<pList.length();++i){
					    String id = pList.getJSONObject(i).getString("id");
					    if(!id.equals(delPostId)) {
					        pListNew.put(pList.getJSONObject(i));
                        }
                    }
					jso.remove("statuses");
					jso.put("statuses", pListNew);

					MyUserInfo.getSingleton().setCacheNewsList(context, jso.toString());
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(FastJSONArray result) {
		// The cast makes Java pick the FastJSONObject overload below rather than this method. The
		// listener therefore always receives null.
		onPostExecute((FastJSONObject) null);
	}
	
	protected void onPostExecute(FastJSONObject result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
	

}
