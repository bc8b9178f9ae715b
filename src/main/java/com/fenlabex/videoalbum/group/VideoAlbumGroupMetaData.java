package com.fenlabex.videoalbum.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.FastJSONArray;

import java.util.ArrayList;

/**
 * A named group of friends that a shared post can be limited to. Id 0 means not stored yet
 * (VideoAlbumGroupDatabaseHelper keeps the row id); the members are kept as JSON text there.
 */
public class VideoAlbumGroupMetaData implements Parcelable, Cloneable {

    public static class UserInfo {
        private int mId;

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            mId = id;
        }
    }

    public static class UserInfoList extends ArrayList<UserInfo> {

        public void toJson(FastJSONArray array) {
            for (UserInfo userInfo : this) {
                array.put(userInfo.getId());
            }
        }

        public void fromJson(FastJSONArray array) {
            for (int i = 0; array != null && i < array.length(); i++) {
                UserInfo userInfo = new UserInfo();
                userInfo.setId(array.optInt(i));
                add(userInfo);
            }
        }
    }

    private long mId;
    private String mName;
    private UserInfoList mUserInfoList;

    public VideoAlbumGroupMetaData(long id, String name, UserInfoList userInfoList) {
        mId = id;
        mName = name;
        mUserInfoList = userInfoList;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public UserInfoList getUserInfoList() {
        return mUserInfoList;
    }

    public void setUserInfoList(UserInfoList userInfoList) {
        mUserInfoList = userInfoList;
    }

    public ArrayList<Integer> getUserIdList() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (UserInfo userInfo : mUserInfoList) {
            ids.add(userInfo.getId());
        }
        return ids;
    }

    @Override
    public VideoAlbumGroupMetaData clone() {
        UserInfoList userInfoList = new UserInfoList();
        userInfoList.addAll(mUserInfoList);
        return new VideoAlbumGroupMetaData(mId, mName, userInfoList);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VideoAlbumGroupMetaData)) {
            return false;
        }
        VideoAlbumGroupMetaData other = (VideoAlbumGroupMetaData) o;
        return mId == other.mId && String.valueOf(mName).equals(String.valueOf(other.mName))
                && getUserIdList().equals(other.getUserIdList());
    }

    @Override
    public int hashCode() {
        return (int) mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeList(getUserIdList());
    }

    public static final Parcelable.Creator<VideoAlbumGroupMetaData> CREATOR = new Parcelable.Creator<VideoAlbumGroupMetaData>() {
        @Override
        public VideoAlbumGroupMetaData createFromParcel(Parcel source) {
            long id = source.readLong();
            String name = source.readString();
            ArrayList<Integer> ids = new ArrayList<Integer>();
            source.readList(ids, Integer.class.getClassLoader());
            UserInfoList userInfoList = new UserInfoList();
            for (int userId : ids) {
                UserInfo userInfo = new UserInfo();
                userInfo.setId(userId);
                userInfoList.add(userInfo);
            }
            return new VideoAlbumGroupMetaData(id, name, userInfoList);
        }

        @Override
        public VideoAlbumGroupMetaData[] newArray(int size) {
            return new VideoAlbumGroupMetaData[size];
        }
    };
}
