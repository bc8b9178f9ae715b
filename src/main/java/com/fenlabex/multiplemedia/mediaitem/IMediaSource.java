/*
 * Turns an item's stored URL into the URL used to fetch it.
 */
package com.fenlabex.multiplemedia.mediaitem;

public interface IMediaSource {
	public String getRealUrl(String url);
}
