/*
 * Resolver for the URI source code; returns each url unchanged.
 */
package com.fenlabex.multiplemedia.mediasource;

public class UriMediaSource extends MediaSource {
	@Override
    public String getRealUrl(String url) {
		return url;
	}
}
