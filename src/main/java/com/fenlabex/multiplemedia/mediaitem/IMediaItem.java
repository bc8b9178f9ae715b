/*
 * Contract for a media entry with source, MIME type, url and thumbnail url, resolving urls through
 * its source.
 */
package com.fenlabex.multiplemedia.mediaitem;

public interface IMediaItem {

	IMediaSource getMediaSource();
    void setMediaSource(IMediaSource mediaSource);

	String getMimeType();
	void setMimeType(String mimeType);

	String getUrl();
	void setUrl(String url);

	String getThumbnaiUrl();
	void setThumbnaiUrl(String thumbnaiUrl);

    String getUrlBySource(String url);
}
