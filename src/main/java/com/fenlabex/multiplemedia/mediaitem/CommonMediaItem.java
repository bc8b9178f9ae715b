/*
 * A Parcelable record for one media item, carrying the item's owner and timing, where it came
 * from, its type and URLs, and view state such as rotation and selection. Its values cross process
 * or component boundaries through writeToParcel and the private Parcel constructor. These two must
 * keep the same field order. The source kind is held as a plain int code from MediaSourceType,
 * which MediaItemUtility.convert later maps to a source object.
 */
package com.fenlabex.multiplemedia.mediaitem;

import android.os.Parcel;
import android.os.Parcelable;

public class CommonMediaItem  implements Parcelable{

    private int mOwnerUID;

    private long mSentTime;

    /**
     * Holds one of the MediaSourceType codes; the field is not checked, so any int is accepted.
     */
    private int mMediaSource;

    private String mMimeType;

    private String mUrl;

    private String mThumbnaiUrl;

    private boolean mSelectState;

    private int mRotation;

    public int getOwnerUID() {
        return mOwnerUID;
    }

    public void setOwnerUID(int ownerUID) {
        this.mOwnerUID = ownerUID;
    }

    public long getSentTime() {
        return mSentTime;
    }

    public void setSentTime(long sentTime) {
        mSentTime = sentTime;
    }

    public int getMediaSource() {
        return mMediaSource;
    }

    public void setMediaSource(int mediaSource) {
        this.mMediaSource = mediaSource;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getThumbnaiUrl() {
        return mThumbnaiUrl;
    }

    public void setThumbnaiUrl(String thumbnaiUrl) {
        this.mThumbnaiUrl = thumbnaiUrl;
    }

    public boolean getSelectState() {
        return mSelectState;
    }

    public void setSelectState(boolean selectState) {
        this.mSelectState = selectState;
    }

    public int getRotation() {
        return mRotation;
    }

    public void setRotation(int rotation) {
        this.mRotation = rotation;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, rotation before the select
     * flag; changing the order on one side only misreads every field after the change.
     */
    private CommonMediaItem(Parcel in) {
        this.mOwnerUID = in.readInt();
        this.mSentTime = in.readLong();
        this.mMediaSource = in.readInt();
        this.mMimeType = in.readString();
        this.mUrl = in.readString();
        this.mThumbnaiUrl = in.readString();
        this.mRotation = in.readInt();
        // The boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        this.mSelectState = (in.readByte() == (byte) 1);
    }

    /**
     * Lets Android rebuild items and arrays of items from a Parcel through the private
     * constructor.
     */
    public static final Creator<CommonMediaItem> CREATOR = new Creator<CommonMediaItem>() {
        public CommonMediaItem createFromParcel(Parcel source) {
            return new CommonMediaItem(source);
        }

        public CommonMediaItem[] newArray(int size) {
            return new CommonMediaItem[size];
        }
    };

    /**
     * Leaves every field at its Java default (0, false or null), so the source code starts as
     * MEDIA_SOURCE_UNKNOWN.
     */
    public CommonMediaItem() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mOwnerUID);
        dest.writeLong(mSentTime);
        dest.writeInt(mMediaSource);
        dest.writeString(mMimeType);
        dest.writeString(mUrl);
        dest.writeString(mThumbnaiUrl);
        dest.writeInt(mRotation);
        dest.writeByte((byte) (mSelectState ? 1 : 0));
    }

    /**
     * Integer codes stored in mMediaSource; MediaItemUtility.convert gives only MEDIA_SOURCE_URI
     * its own source class.
     */
    public interface MediaSourceType {
        public static final int MEDIA_SOURCE_UNKNOWN = 0;
        public static final int MEDIA_SOURCE_LOCAL = 1;
        public static final int MEDIA_SOURCE_URI = 2;
        public static final int MEDIA_SOURCE_CLOUD = 3;
        public static final int MEDIA_SOURCE_VIDEOALBUM = 4;
    }
}
