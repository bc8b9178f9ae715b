/*
 * Abstract base for media sources, with a factory for a pass-through default.
 */
package com.fenlabex.multiplemedia.mediaitem;

public abstract class MediaSource implements IMediaSource {
	
	public MediaSource() {
		super();
	}
	
	/**
	 * Returns a new anonymous source on each call whose getRealUrl returns its argument as is.
	 */
	public static final IMediaSource createDefaultMediaSource() {
		IMediaSource source = new IMediaSource() {
			@Override
			public String getRealUrl(String url) {
				return url;
			}
		};
		return source;
	}
}
