package com.fenlabex.multiplemedia.mediasource;

public class LocalMediaSource extends MediaSource {
	@Override
    public String getRealUrl(String url) {
		// the url is the file path;
		return url;
	}
}
