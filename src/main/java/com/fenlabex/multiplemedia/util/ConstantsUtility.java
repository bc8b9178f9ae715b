/*
 * Reduces a concrete MIME type to its family wildcard; CopyAsyncTask uses the result to choose a
 * save folder.
 */
package com.fenlabex.multiplemedia.util;

public class ConstantsUtility {
	
	public static String getMimeTypeAll(String mimeType) {
		String mimeTypeAll = null;
		if (mimeType != null) {
			String type = mimeType.trim();
			if (type.matches(Constants.MimeType.MIME_TYPE_AUDIO_BASE + "/.*")) {
				mimeTypeAll = Constants.MimeType.MIME_TYPE_AUDIO_ALL;
			} else if (type.matches(Constants.MimeType.MIME_TYPE_VIDEO_BASE + "/.*")) {
				mimeTypeAll = Constants.MimeType.MIME_TYPE_VIDEO_ALL;
			} else if (type.matches(Constants.MimeType.MIME_TYPE_IMAGE_BASE + "/.*")) {
				mimeTypeAll = Constants.MimeType.MIME_TYPE_IMAGE_ALL;
			} else if (type.matches(".*/.*")){
				mimeTypeAll = Constants.MimeType.MIME_TYPE_ALL;
			} else {
				mimeTypeAll = null;
			}
		}
		return mimeTypeAll;
	}
}
