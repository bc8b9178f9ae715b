/*
 * Opens an HTTP stream for a chat file's URL and reads the response's Content-Range header; an
 * IOException only prints its stack trace.
 */
package com.fenlabex.service;

import com.fenlabex.baseinfo.ChatFileItem;

import java.io.IOException;
import java.io.InputStream;

public class SendFileDownloadManager {
	
	
	public static final void downloadFile(ChatFileItem item){
		try {
			Http.HttpBuilder hb = new Http.HttpBuilder(item.getFileUrl());
			Http.HttpResult<InputStream> is = hb.getStreamExt();
			is.header.get("Content-Range");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
