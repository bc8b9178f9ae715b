/*
 * Source used for local items; getRealUrl returns its input unchanged.
 */
package com.fenlabex.multiplemedia.mediaitem;

public class LocalMediaSource extends MediaSource {

	public LocalMediaSource() {
		super();
	}
	
	@Override
	public String getRealUrl(String url) {
		return url;
	}
}
