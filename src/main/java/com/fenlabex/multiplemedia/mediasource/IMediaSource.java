/*
 * Maps a stored url to the location used to load the media.
 */
package com.fenlabex.multiplemedia.mediasource;

public interface IMediaSource {

	public String getRealUrl(String url);
}
