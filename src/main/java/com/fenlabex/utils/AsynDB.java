package com.fenlabex.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.fenlabex.data.db.DataHelper;

/**
 * Writes a list cache off the main thread: type 110 the hot list, 120 the news list. The cache
 * row belongs to the logged-in user, as DataHelper keys it.
 */
public class AsynDB extends AsyncTask<Void, Void, Void> {
	private int type;
	private String json;

	public AsynDB(int type, Context ctx, String userId, String json) {
		this.type = type;
		this.json = json;
	}

	@Override
	protected Void doInBackground(Void... params) {
		switch (type) {
		case 110:
			DataHelper.InsertHotListCache(json);
			break;
		case 120:
			DataHelper.InsertNewsCache(json);
			break;
		default:
			break;
		}
		return null;
	}
}
