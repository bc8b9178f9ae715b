/*
 * Starts an asynchronous download of a URL into a file path through the library's shared default
 * client, reporting through the supplied callback.
 */
package com.fenlabex.service;

import com.koushikdutta.async.http.AsyncHttpClient;

public class DownloadHelper {
	public static void downloadFile(String url, String filePath, FileCallback callback) {
		com.koushikdutta.async.http.AsyncHttpClient.FileCallback fileCb = callback;
		AsyncHttpClient.getDefaultInstance().getFile(url, filePath, fileCb);
	}

	public static abstract class FileCallback extends com.koushikdutta.async.http.AsyncHttpClient.FileCallback {

	}
}
