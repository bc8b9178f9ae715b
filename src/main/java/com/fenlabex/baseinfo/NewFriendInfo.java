/*
 * Holds one new-friend entry, either a suggestion or a request, and maps it to and from JSON using
 * the names of JsonKey.NewFriendKey. setFromFastJSONObject fills the fields only for a non-zero
 * id, and toFastJSONObject writes the same keys back. mIsNetData is not part of the JSON and
 * changes only through its setter. UserFromType turns source codes into the strings the server
 * uses.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.constant.JsonKey;

public class NewFriendInfo {

    /**
     * mMobile has no initial value, so it stays null until it is parsed or set, while the other
     * strings start empty.
     */
    private String mOriginalName = "", mName = "", mIconUrl = "",
            mReqContent = ""/* 添加好友时验证消息的内容,可以为空 */,
            mMobile/* 手机号码，等 */;
    private int mId, mFromType/* 好友来源 */, mSuggestType/* 0:通讯录建议,1:被请求 */;
    private long mTime;
    private boolean mIsFriend, mIsNetData;

    public boolean setFromFastJSONObject(FastJSONObject json) {
        mId = json.optInt(JsonKey.NewFriendKey.id.name());
        // A zero id makes the method return false and leaves every other field untouched.
        if (mId != 0) {
            mIconUrl = json.optString(JsonKey.NewFriendKey.profile_image_url2.name(), "");
            mOriginalName = json.optString(JsonKey.NewFriendKey.original_name.name(), "");
            mName = json.optString(JsonKey.NewFriendKey.name.name(), "");
            mTime = json.optLong(JsonKey.NewFriendKey.time.name());
            // Any non-zero value counts as a friend, so 2 gives true as well as 1.
            mIsFriend = 0 == json.optInt(JsonKey.NewFriendKey.isFriend.name()) ? false : true;
            mReqContent = json.optString(JsonKey.NewFriendKey.req_content.name(), "");
            mFromType = json.optInt(JsonKey.NewFriendKey.from_type.name());
            mSuggestType = json.optInt(JsonKey.NewFriendKey.suggest_type.name());
            mMobile = json.optString(JsonKey.NewFriendKey.mobile.name(), "");
            return true;
        } else {
            return false;
        }
    }

    public FastJSONObject toFastJSONObject() {
        FastJSONObject obj = new FastJSONObject();
        // isFriend is written as the string "1" or "0", not as a number.
        try {
            obj.put(JsonKey.NewFriendKey.id.name(), mId);
            obj.put(JsonKey.NewFriendKey.profile_image_url2.name(), mIconUrl);
            obj.put(JsonKey.NewFriendKey.original_name.name(), mOriginalName);
            obj.put(JsonKey.NewFriendKey.name.name(), mName);
            obj.put(JsonKey.NewFriendKey.time.name(), mTime);
            obj.put(JsonKey.NewFriendKey.isFriend.name(), mIsFriend ? "1" : "0");
            obj.put(JsonKey.NewFriendKey.req_content.name(), mReqContent);
            obj.put(JsonKey.NewFriendKey.from_type.name(), mFromType);
            obj.put(JsonKey.NewFriendKey.suggest_type.name(), mSuggestType);
            obj.put(JsonKey.NewFriendKey.mobile.name(), mMobile);
        } catch (Exception e) {
            // A failed put is printed, and the object is returned with the keys written before it.
            e.printStackTrace();
        }
        return obj;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getOriginalName() {
        return mOriginalName;
    }

    public void setOriginalName(String name) {
        mOriginalName = name;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public boolean isFriend() {
        return mIsFriend;
    }

    public void setIsFriend(boolean isFriend) {
        mIsFriend = isFriend;
    }

    public String getReqContent() {
        return mReqContent;
    }

    public void setReqContent(String reqContent) {
        mReqContent = reqContent;
    }

    public int getFromType() {
        return mFromType;
    }

    public void setFromType(int fromType) {
        mFromType = fromType;
    }

    public int getSuggestType() {
        return mSuggestType;
    }

    public void setSuggestType(int suggestType) {
        mSuggestType = suggestType;
    }

    public boolean isNetData() {
        return mIsNetData;
    }

    public void setIsNetData(boolean isNetData) {
        mIsNetData = isNetData;
    }

    public String getMobile(){
        return mMobile;
    }

    public void setMobile(String mobile){
       mMobile = mobile;
    }

    /**
     * Values used for mSuggestType.
     */
    public static class NewComeFriendType {
        public static final int Suggest = 0; // 推荐好友
        public static final int Request = 1; // 申请（回请）好友
    }

    /**
     * Codes for where a user came from.
     */
    public static class UserFromType {
        public static final int Normal = 0;
        public static final int Facebook = 4;
        public static final int ExploreWorld = 13;
        public static final int City = 14;
        public static final int Search = 15;
        public static final int Mobile = 6;

        public static String convertToServerType(int nFrom) {
            String s ="";
            // Codes that are not listed, Normal among them, give an empty string; for example, 0
            // gives "" and 6 gives "mobile".
            switch(nFrom) {
                case Facebook:
                    s = "facebook";
                    break;
                case ExploreWorld:
                    s ="explore_world";
                    break;
                case City:
                    s = "city";
                    break;
                case Search:
                    s = "search";
                    break;
                case Mobile:
                    s = "mobile";
                    break;
            }
            return s;
        }
    }
}
