/*
 * Base for url resolvers; its factory returns an anonymous resolver that gives back each url
 * unchanged.
 */
package com.fenlabex.multiplemedia.mediasource;

public abstract class MediaSource implements IMediaSource {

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
