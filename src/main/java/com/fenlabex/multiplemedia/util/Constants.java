/*
 * Shared string constants: intent extra keys for passing media item lists, counts, positions and
 * sources, and the MIME type strings used to sort files.
 */
package com.fenlabex.multiplemedia.util;

public interface Constants {

	/**
	 * Each key's value is the same text as its name.
	 */
	public interface ExtraKey {
		public static final String MEDIA_ITEM_ARRAYLIST = "MEDIA_ITEM_ARRAYLIST";

		public static final String MEDIA_ITEM_COUNT = "MEDIA_ITEM_COUNT";

		public static final String MEDIA_ITEM_POSITION = "MEDIA_ITEM_POSITION";

		public static final String MEDIA_ITEM_MEDIASOURCE = "MEDIA_ITEM_MEDIASOURCE";
	}

	/**
	 * The *_BASE values are the top-level types that ConstantsUtility.getMimeTypeAll matches. The
	 * *_ALL wildcards are its possible results, and CopyAsyncTask maps them to storage folders.
	 */
	public interface MimeType {
		public static final String MIME_TYPE_ALL = "*/*";

		public static final String MIME_TYPE_IMAGE_BASE = "image";
		public static final String MIME_TYPE_IMAGE_ALL = "image/*";
		public static final String MIME_TYPE_IMAGE_GIF = "image/gif";
		public static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
		public static final String MIME_TYPE_IMAGE_PNG = "image/png";

		public static final String MIME_TYPE_VIDEO_BASE = "video";
		public static final String MIME_TYPE_VIDEO_ALL = "video/*";

		public static final String MIME_TYPE_AUDIO_BASE = "audio";
		public static final String MIME_TYPE_AUDIO_ALL = "audio/*";

	}
}
