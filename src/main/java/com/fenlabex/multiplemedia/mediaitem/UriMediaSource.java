/*
 * Source used for URI items; getRealUrl returns its input unchanged.
 */
package com.fenlabex.multiplemedia.mediaitem;

public class UriMediaSource extends MediaSource{

	public UriMediaSource() {
		super();
	}
	
	@Override
	public String getRealUrl(String url) {
		return url;
	}
}
