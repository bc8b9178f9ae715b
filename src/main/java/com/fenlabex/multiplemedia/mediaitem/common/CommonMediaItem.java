/*
 * Parcelable carrier of a media entry's source type, MIME type, url and thumbnail url, so lists of
 * entries can travel in an Intent to another screen. The source is stored as an int code rather
 * than an object, and MediaItemUtility turns that code back into a resolver object.
 */
package com.fenlabex.multiplemedia.mediaitem.common;

import android.os.Parcel;
import android.os.Parcelable;

public class CommonMediaItem implements Parcelable {

    /**
     * Codes stored in mMediaSource; a newly built item holds 0, which matches none of them.
     */
    public static interface MediaSourceType {
        public static final int MEDIA_SOURCE_LOCAL = 0x1;
        public static final int MEDIA_SOURCE_URI = 0x2;
        public static final int MEDIA_SOURCE_CLOUD = 0x3;
    }
    
    private int mMediaSource;
    private String mMimeType;
    private String mUrl;
    private String mThumbnaiUrl;

    public int getMediaSource() {
        return mMediaSource;
    }

    public void setMediaSource(int mediaSource) {
        mMediaSource = mediaSource;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getThumbnaiUrl() {
        return mThumbnaiUrl;
    }

    public void setThumbnaiUrl(String thumbnaiUrl) {
        mThumbnaiUrl = thumbnaiUrl;
    }

    public static final Parcelable.Creator<CommonMediaItem> CREATOR = new Parcelable.Creator<CommonMediaItem>() {

        @Override
        public CommonMediaItem[] newArray(int size) {
            return new CommonMediaItem[size];
        }

        @Override
        public CommonMediaItem createFromParcel(Parcel source) {
            return new CommonMediaItem(source);
        }

    };

    /**
     * Reads the fields in the exact order writeToParcel writes them (one int, then three strings);
     * changing one side without the other shifts every later field.
     */
    private CommonMediaItem(Parcel in) {
        mMediaSource = in.readInt();
        mMimeType = in.readString();
        mUrl = in.readString();
        mThumbnaiUrl = in.readString();
    }

    public CommonMediaItem() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediaSource);
        dest.writeString(mMimeType);
        dest.writeString(mUrl);
        dest.writeString(mThumbnaiUrl);
    }

}
