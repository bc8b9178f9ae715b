/*
 * Converts a parcelled CommonMediaItem back into a MediaItem, attaching a url resolver chosen by
 * the stored source code.
 */
package com.fenlabex.multiplemedia.mediaitem.common;

import com.fenlabex.multiplemedia.mediaitem.IMediaItem;
import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.multiplemedia.mediaitem.IMediaSource;
import com.fenlabex.multiplemedia.mediaitem.MediaSource;
import com.fenlabex.multiplemedia.mediaitem.UriMediaSource;

public class MediaItemUtility {

    /**
     * Null input gives null. The URI code gets a UriMediaSource; the local code and every other
     * value, such as the cloud code 3 or an unset 0, get the default pass-through source, so their
     * urls come back unchanged. Each call builds a fresh source.
     */
    public static final IMediaItem convert(CommonMediaItem commonItem) {
        IMediaItem item = null;
        if (commonItem != null) {
            item = new MediaItem();
            IMediaSource source = null;
            switch (commonItem.getMediaSource()) {
                case CommonMediaItem.MediaSourceType.MEDIA_SOURCE_LOCAL:
                    source = MediaSource.createDefaultMediaSource();
                    break;
                case CommonMediaItem.MediaSourceType.MEDIA_SOURCE_URI:
                    source = new UriMediaSource();
                    break;
                default:
                    source = MediaSource.createDefaultMediaSource();
                    break;
            }
            item.setMediaSource(source);
            item.setMimeType(commonItem.getMimeType());
            item.setUrl(commonItem.getUrl());
            item.setThumbnaiUrl(commonItem.getThumbnaiUrl());
        }
        
        return item;
    }
}
