/*
 * Builds a MediaItem from a CommonMediaItem by copying each field and turning the int source code
 * into an IMediaSource object. A null input gives a null result.
 */
package com.fenlabex.multiplemedia.mediaitem;

public class MediaItemUtility {

    public static final MediaItem convert(CommonMediaItem commonItem) {
        MediaItem item = null;
        if (commonItem != null) {
            item = new MediaItem();
            item.setOwnerUID(commonItem.getOwnerUID());
            item.setSentTime(commonItem.getSentTime());
            IMediaSource source;
            // Only MEDIA_SOURCE_URI gets a UriMediaSource; LOCAL, CLOUD, VIDEOALBUM, UNKNOWN and
            // any unlisted code all get the pass-through default source.
            switch (commonItem.getMediaSource()) {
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
            item.setRotation(commonItem.getRotation());
            item.setSelectState(commonItem.getSelectState());
        }
        return item;
    }
}
