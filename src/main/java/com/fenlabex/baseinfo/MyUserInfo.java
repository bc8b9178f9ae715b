/*
 * Keeps the signed-in user's profile as one shared instance on top of BaseUserInfo. It adds a
 * stealth flag to the JSON round trip, per-account settings in SharedPreferences and cache reads
 * and writes that go to DataHelper. Every per-account key is built from getId(), which reads the
 * id from LoginInfo and not from the stored field, so settings follow whoever is logged in when
 * the call runs. parseJson, getJsonObject and copyData keep the stealth flag in step with the base
 * fields. loadNewest sets the id before asking NetworkEngine to fill this object, and an avatar
 * change updates this object, the cached user JSON and the chat rows before refreshing the UI.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.data.db.SharedPreferencesManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.AsynDB;
import com.fenlabex.utils.Utils;
import com.global.context.helper.GlobalContextHelper;

public class MyUserInfo extends BaseUserInfo {
    /**
     * Created eagerly when the class loads; the private constructor means every caller shares this
     * one object.
     */
    private static final MyUserInfo sSingleton = new MyUserInfo();


    public static MyUserInfo getSingleton() {
        return sSingleton;
    }

    private MyUserInfo() {
    }


    /**
     * Written to JSON under "stealth" as "1" for on and "0" for off.
     */
    private boolean mStealthStatus; // 隐身状态，好友不可见

    public static final String JSON_STEALTH_KEY = "stealth";
    public static final String JSON_STEALTH_VALUE_ENABLE = "1";
    public static final String JSON_STEALTH_VALUE_DISABLE = "0";

    private static final String SHARE_PREFERENCES_ENABLE_SHOW_PREVIEW_TEXT_IN_NOTIFICATIONS = "enable_show_preview_text_in_notification";

    /**
     * Only setIsRegister changes this, and it only ever sets it to true; nothing here clears it.
     */
    private boolean mIsRegister;

    /** A local copy of the avatar: none is kept, so the friend space loads it by its URL. */
    public String getMyIconFilePath() {
        return "";
    }

    /** A local copy of the cover picture: none is kept, so the friend space loads it by its URL. */
    public String getMyUserBgFilePath() {
        return "";
    }


    @Override
    public void parseJson(FastJSONObject result, boolean dontUpdateStatusTime) {
        super.parseJson(result, dontUpdateStatusTime);
        // The base fields are parsed first. On a null result the stealth flag keeps its old value.
        // Otherwise a missing key or any value other than "1" gives false, so "2" gives false just
        // as "0" does.
        if (result != null) {
            String jsonValueStealth = null;
            if (result.has(JSON_STEALTH_KEY)) {
                jsonValueStealth = result.getString(JSON_STEALTH_KEY);
            }
            if (JSON_STEALTH_VALUE_ENABLE.equals(jsonValueStealth)) {
                mStealthStatus = true;
            } else if (JSON_STEALTH_VALUE_DISABLE.equals(jsonValueStealth)) {
                mStealthStatus = false;
            } else {
                mStealthStatus = false;
            }
        }
    }

    @Override
    public FastJSONObject getJsonObject() {
        FastJSONObject jso = super.getJsonObject();
        // When the base class gives no object, a new one is made, and it then holds only the
        // stealth key.
        if (jso == null) {
            jso = new FastJSONObject();
        }
        jso.put(JSON_STEALTH_KEY, mStealthStatus ? JSON_STEALTH_VALUE_ENABLE : JSON_STEALTH_VALUE_DISABLE);
        return jso;
    }

    @Override
    public void copyData(UserBean in) {
        super.copyData(in);
        // Stealth is copied only from another MyUserInfo; for any other UserBean the base copy
        // runs and this flag keeps its value.
        if (in != null && in instanceof MyUserInfo) {
            MyUserInfo mui = (MyUserInfo) in;
            mStealthStatus = mui.mStealthStatus;
        }
    }

    public boolean getStealthStatus() {
        return mStealthStatus;
    }

    public void setStealthStatus(boolean enabled) {
        mStealthStatus = enabled;
    }

    public boolean getIsRegister() {
        return mIsRegister;
    }

    public void setIsRegister() {
        mIsRegister = true;
        // Marking the account as registered also tells NewFriendInfoManager to send its web log.
        NewFriendInfoManager.getSingleton().setNeedSendWebLog(true);
    }

    public void enableSendContactSms(boolean isEnable) {
        // The preferences file is named after this class's full name, and each key ends with the
        // account id; for id 42 the key is "enableSendContactSms.42". commit writes before it
        // returns.
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(
                MyUserInfo.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean("enableSendContactSms." + getId(), isEnable);
        ed.commit();
    }

    public boolean isEnableSendContactSms() {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(
                MyUserInfo.class.getName(), Context.MODE_PRIVATE);
        // Reads true when nothing has been stored for this account.
        return sharedPrefs.getBoolean("enableSendContactSms." + getId(), true);
    }

    /** Whether this account has the cloud album turned on (VideoAlbumEnableActivity). */
    public boolean isVideoAlbumEnable() {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(
                MyUserInfo.class.getName(), Context.MODE_PRIVATE);
        // Reads false until setVideoAlbumEnable stores a value for the current id.
        return sharedPrefs.getBoolean("videoAlbumEnable." + getId(), false);
    }

    public void setVideoAlbumEnable(boolean isEnable) {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(
                MyUserInfo.class.getName(), Context.MODE_PRIVATE);
        sharedPrefs.edit().putBoolean("videoAlbumEnable." + getId(), isEnable).commit();
    }

    public void setSendContactSmsSelection(int selection) {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(
                MyUserInfo.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putInt("SendContactSmsSelection." + getId(), selection);
        ed.commit();
    }

    public int getSendContactSmsSelection() {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(
                MyUserInfo.class.getName(), Context.MODE_PRIVATE);
        // Returns -1 when no selection has been stored for this account.
        return sharedPrefs.getInt("SendContactSmsSelection." + getId(), -1);
    }

    public Boolean getIsBindMobile(Context app) {
        // Counts as bound only when the mobile number is non-empty and passes
        // Utils.isValidMobileNumber. Even then, a stored "no" under the login id followed directly
        // by "AGREE_TO_UPLOAD_MOBILE_CONTACTS" (for id 42, "42AGREE_TO_UPLOAD_MOBILE_CONTACTS")
        // makes it false; any other value, or none, gives true.
        if (mobile != null && mobile.length() > 0
                && Utils.isValidMobileNumber(mobile)) {
            String upload = SharedPreferencesManager.getStringInfo(app,
                    LoginInfo.getSingleton().getId()
                            + "AGREE_TO_UPLOAD_MOBILE_CONTACTS");
            if (upload != null && upload.equals("no")) {
                return false;
            }
            return true;

        } else {
            return false;
        }


    }

    /**
     * 通知中是否显示信息内容
     * 
     * @return
     */
    public boolean isEnableShowPreviewTextInNotification() {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(
                MyUserInfo.class.getName(), Context.MODE_PRIVATE);
        // Defaults to true; for id 42 the key is "enable_show_preview_text_in_notification.42".
        return sharedPrefs.getBoolean(SHARE_PREFERENCES_ENABLE_SHOW_PREVIEW_TEXT_IN_NOTIFICATIONS
                + "." + getId(), true);
    }

    /**
     * 设置通知中是否显示信息内容
     */
    public void setEnableShowPreviewTextInNotification(boolean enabled) {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(
                MyUserInfo.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean(
                SHARE_PREFERENCES_ENABLE_SHOW_PREVIEW_TEXT_IN_NOTIFICATIONS + "." + getId(),
                enabled);
        ed.commit();
    }

    public Boolean getIsBindFacebook() {
        // Bound when any non-empty Facebook id is held.
        if(facebookId != null && facebookId.length() > 0) {
            return true;
        }
        return false;
    }

    public Boolean getIsBindEmail() {
        Boolean isBindEmail = false;
        if (email != null && email.length() > 0) {
            // Filter Test mail address
            if (!email.matches("\\d{5,16}@test\\.app\\.example")) {
                isBindEmail = true;
            }
        }
        return isBindEmail;
    }

    public String getUnverifiedMobileNumber(Context ctx) {
        // These keys put the account id first; for id 42 the key is
        // "42.LOCAL_UNVERIFIED_MOBILE_NUMBER".
        String key = getId() + ".LOCAL_UNVERIFIED_MOBILE_NUMBER";
        return SharedPreferencesManager.getStringInfo(ctx, key);
    }

    public void setUnverifiedMobileNumber(Context ctx, String mobileNumber) {
        String key = getId() + ".LOCAL_UNVERIFIED_MOBILE_NUMBER";
        SharedPreferencesManager.saveStringInfo(ctx, key, mobileNumber);
    }

    public String getUnverifiedMobileCountryCode(Context ctx) {
        String key = getId() + ".LOCAL_UNVERIFIED_MOBILE_COUNTRY_CODE";
        return SharedPreferencesManager.getStringInfo(ctx, key);
    }

    public void setUnverifiedMobileCountryCode(Context ctx, String code) {
        String key = getId() + ".LOCAL_UNVERIFIED_MOBILE_COUNTRY_CODE";
        SharedPreferencesManager.saveStringInfo(ctx, key, code);
    }

    public void deleteUnverifiedMobileNumber(Context ctx) {
        String key = getId() + ".LOCAL_UNVERIFIED_MOBILE_NUMBER";
        // Removes only the number; the stored country code stays.
        SharedPreferencesManager.remove(ctx, key);
    }
    public String getUnverifiedEmail(Context ctx) {
        String key = getId() + ".LOCAL_UNVERIFIED_EMAIL";
        return SharedPreferencesManager.getStringInfo(ctx, key);
    }

    public void setUnverifiedEmail(Context ctx, String email) {
        String key = getId() + ".LOCAL_UNVERIFIED_EMAIL";
        SharedPreferencesManager.saveStringInfo(ctx, key, email);
    }

    public void deleteUnverifiedEmail(Context ctx) {
        String key = getId() + ".LOCAL_UNVERIFIED_EMAIL";
        SharedPreferencesManager.remove(ctx, key);
    }

    public String getCacheNewsList(Context ctx) {
        // The read goes straight to DataHelper and uses neither ctx nor the id. The write below is
        // handed to AsynDB, tagged 120, with the id as text.
        return DataHelper.GetNewsCache();
    }

    public void setCacheNewsList(Context ctx, String json) {
        new AsynDB(120, ctx, "" + getId(), json).execute();
    }

    public String getCacheCommentList(Context ctx, String feedId) {
        // feedId must be a decimal integer string; Integer.parseInt throws NumberFormatException
        // on anything else, including null.
        return DataHelper.GetCommentCache(Integer.parseInt(feedId));
    }

    public void setCacheCommentList(Context ctx, String feedId, String json) {
        DataHelper.InsertCommentCache(Integer.parseInt(feedId), json);
    }


    public void setNotiFeedList(Context ctx, String msgId, String msgTime, String szCache) {
        // Both msgId and msgTime must parse as numbers, or the parse throws before anything is
        // stored.
        DataHelper.InsertNotiFeedListCache(Integer.parseInt(msgId), Long.parseLong(msgTime),
                szCache);
    }

    public void delNotiFeedList(Context ctx, String msgId) {
        // An empty msgId clears every cached notification feed; any other value deletes only the
        // entry with that id.
        if (Utils.isEmpty(msgId)) {
            DataHelper.deleteAllNotiFeedListCache();
        } else {
            DataHelper.deleteNotiFeedListCache(Integer.parseInt(msgId));
        }
    }

    public FastJSONArray getNotiFeedList(Context ctx) {
        // With id 0 this returns null without reading the cache.
        if (getId() == 0) {
            return null;
        }
        return DataHelper.GetNotiFeedListCache();
    }

    @Override
    public int getId() {
        // The id always comes from LoginInfo, so every id-based key and cache check in this class
        // follows the current login, whatever setId stored.
        return LoginInfo.getSingleton().getId();
    }

    public String getProfileCache(Context ctx) {
        if (getId() == 0) {
            return null;
        }
        return DataHelper.GetProfileCache();
    }

    public void setProfileCache(Context ctx, String json) {
        // Unlike the read, the write does not check for id 0.
        DataHelper.InsertProfileCache(json);
    }

    public String getCacheHotlist(Context ctx) {
        if (getId() == 0) {
            return null;
        }
        return DataHelper.GetHotCache();
    }

    public void setHotlistCache(Context ctx, String json) {
        // The same AsynDB path as the news cache, tagged 110.
        new AsynDB(110, ctx, "" + getId(), json).execute();
    }

    public String getCacheTaglist(Context ctx) {
        if (getId() == 0) {
            return null;
        }
        return DataHelper.GetTagCache();
    }

    public void setTaglistCache(Context ctx, String json) {

    }

    public void setCacheChatMessage(Context ctx, String chatWithId, long time, String json) {

    }

    public void delCacheChatMessageByMsgId(Context ctx, String messageId) {

    }

    public void delCacheChatMessageByUserId(Context ctx, String userId) {

    }

    public String getCacheChatMessage(Context ctx, String chatWith, String count) {
        return null;
    }

    public String getUpdateTime(Context ctx) {

        // The time is stored and returned as text, exactly as given.
        String key = getId() + ".LOCAL_LAST_UPDATE_TIME";
        return SharedPreferencesManager.getStringInfo(ctx, key);
    }

    public void setUpdateTime(Context ctx, String time) {
        String key = getId() + ".LOCAL_LAST_UPDATE_TIME";
        SharedPreferencesManager.saveStringInfo(ctx, key, time);
    }

    public int getlastFeedId(Context ctx) {
        // A null context gives 0 without reading preferences.
        if (ctx == null) {
            return 0;
        }
        String key = getId() + ".LOCAL_LAST_FEED_ID";
        return SharedPreferencesManager.getIntInfo(ctx, key);

    }

    public void setLastFeedId(Context ctx, int feed_id) {
        // The stored value only ever grows. With 100 stored, a call with 90 leaves it at 100,
        // while a call with 120 saves 120.
        int maxId = getlastFeedId(ctx);
        if (feed_id > maxId) {
            String key = getId() + ".LOCAL_LAST_FEED_ID";
            SharedPreferencesManager.saveIntInfo(ctx, key, feed_id);
        }

    }

    public String getDiscReceiveMsg(Context ctx, int szDiscId) {
        // The key is the account id, a dot and the id passed in; for account 42 and id 7 it is
        // "42.7".
        String key = getId() + "." + szDiscId;
        return SharedPreferencesManager.getStringInfo(ctx, key);
    }

    public void setDiscReceiveMsg(Context ctx, int szDiscId, String value) {
        String key = getId() + "." + szDiscId;
        SharedPreferencesManager.saveStringInfo(ctx, key, value);
    }

    public int getSoundMode(Context ctx) {
        String key = getId() + ".LOCAL_SOUND_MODE";
        String szRet = SharedPreferencesManager.getStringInfo(ctx, key);
        // With nothing stored the mode is 3. Values are saved as text and parsed back, so a stored
        // non-numeric string would make parseInt throw.
        if (szRet == null) {
            szRet = String.valueOf(3);
        }
        int nRet = Integer.parseInt(szRet);
        return nRet;
    }

    public void setSoundMode(Context ctx, int value) {
        String key = getId() + ".LOCAL_SOUND_MODE";
        SharedPreferencesManager.saveStringInfo(ctx, key, String.valueOf(value));
    }

    public UserBean getUserBean() {
        // Returns this same object, so changes made through the result change the shared instance.
        return this;
    }

    public void updateGender(final int gender, final DigiJsonHttpResponseHandler handler) {
        // The wrapper stores the new gender only when a response came back without a system error
        // code. It then always passes the same content, null included, on to the caller's handler.
        NetworkEngine.getSingleton().updateSex(gender, new DigiJsonHttpResponseHandler() {
            @Override
            public void onFinish(FastJSONObject content) {
                if (content != null) {
                    if (!ERROR_CODE.hasSystemErrorCode(content)) {
                        getSingleton().setGender(gender);
                    }
                }
                if (handler != null) {
                    handler.onFinish(content);
                }
            }
        });
    }
    public void resetLocal(){
        // Replaces the current account's cached user entry with an empty string.
        DataHelper.insertUserCache(getId(), "");
    }
    /**
     * content must not be null. Each size is copied only when its key is present, so absent sizes
     * keep their URLs. "mid_icon_url" sets both profile_image_url2 and the main profile_image_url.
     */
    public void setAvatarByJson(FastJSONObject content) {
        if (content.has("higt_icon_url")) {
            String url = content.getString("higt_icon_url");
            setProfile_image_url4(url);
        }
        if (content.has("large_icon_url")) {
            String url = content.getString("large_icon_url");
            setProfile_image_url3(url);
        }
        if (content.has("mid_icon_url")) {
            String url = content.getString("mid_icon_url");
            setProfile_image_url2(url);
            setProfile_image_url(url);
        }
        String userStr = DataHelper.getMyUserCache();
        // When a user cache exists, only the four image URL fields are replaced in it and the rest
        // of the cached JSON is kept.
        if (userStr != null) {
            FastJSONObject userObject = JSON.parseObject(userStr);
            userObject.put("profile_image_url", getProfile_image_url());
            userObject.put("profile_image_url2", getProfile_image_url2());
            userObject.put("profile_image_url3", getProfile_image_url3());
            userObject.put("profile_image_url4", getProfile_image_url4());
            DataHelper.insertMyUserCache(userObject.toString());

        }
        // The main image URL is also written to the chat message rows for the logged-in id, and
        // then the UI is redrawn.
        ChatMsgInfoManager.getSingleton().getDbHelper()
                .setMsgIconUrl(LoginInfo.getSingleton().getId(), getProfile_image_url());
        updateUI();
    }

    @Override
    public void loadNewest() {
        // Returns at once when the data is already current or a load is running. Setting the
        // loading flag before the request makes repeat calls return early while it stays set.
        if(mIsNewest || mIsLoadingNew){
            return;
        }
        mIsLoadingNew = true;
        // The login id is stored in the object first, so that the request fills this object for
        // the current account.
        setId(LoginInfo.getSingleton().getId());
        NetworkEngine.getSingleton().getMyUserInfo(this, null);
    }
    @Override
    public String toString()
    {
        // Lists only the name, screen name and original name.
        String retString = "";
        retString = retString + "name: " + getName() + "; ";
        retString = retString + "screen_name: " + getScreen_name() + "; " ;
        retString = retString + "origin_name: " + getOriginalName() + "; " ;
        return retString;
    }

}
