/*
 * Holds one emoticon tab entry: a group id, a favorite time, a type and two cover image URLs. It
 * can be passed between Android components as a Parcelable.
 */
package com.fenlabex.baseinfo;

import android.os.Parcel;
import android.os.Parcelable;

public class EmoTabBarBean implements Parcelable {

    private String groupId;//表情ID

    private long favTime;

    private String type;//网络表情和本地的表情类别

    private String favCoverUrl;//底部tabbar显示的高亮灰色图片

    private String favCoverHighlightUrl;//底部tabbar显示的高亮彩色图片

    public EmoTabBarBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other shifts every later field into the wrong slot, and the long read would then consume
     * string data.
     */
    public EmoTabBarBean(Parcel in) {

        groupId = in.readString();
        favTime = in.readLong();
        type = in.readString();
        favCoverUrl = in.readString();
        favCoverHighlightUrl = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR. createFromParcel delegates to the Parcel
     * constructor, and newArray only allocates a typed array of the requested size.
     */
    public static final Parcelable.Creator<EmoTabBarBean> CREATOR = new Parcelable.Creator<EmoTabBarBean>() {
        @Override
        public EmoTabBarBean createFromParcel(Parcel source) {
            return new EmoTabBarBean(source);
        }

        @Override
        public EmoTabBarBean[] newArray(int size) {
            return new EmoTabBarBean[size];
        }
    };

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public long getFavTime() {
        return favTime;
    }

    public void setFavTime(long favTime) {
        this.favTime = favTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFavCoverUrl() {
        return favCoverUrl;
    }

    public void setFavCoverUrl(String favCoverUrl) {
        this.favCoverUrl = favCoverUrl;
    }

    public String getFavCoverHighlightUrl() {
        return favCoverHighlightUrl;
    }

    public void setFavCoverHighlightUrl(String favCoverHighlightUrl) {
        this.favCoverHighlightUrl = favCoverHighlightUrl;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nulls are allowed for the string fields. writeString records the null, and readString
        // returns null for it on the other side.
        dest.writeString(groupId);
        dest.writeLong(favTime);
        dest.writeString(type);
        dest.writeString(favCoverUrl);
        dest.writeString(favCoverHighlightUrl);
    }
}
