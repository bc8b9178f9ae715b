package com.fenlabex.service;

/**
 * A task run by DigiAsyncTaskExecutor: onPreExecute on the caller's thread, doInBackground on a
 * thread of its own, onPostExecute back on the executor's looper.
 */
public abstract class DigiAsyncTask<Params, Progress, Result> {

	public void onPreExecute() {
	}

	public abstract Result doInBackground(Params... params);

	public void onPostExecute(Result result) {
	}
}
