/*
 * Keeps the app's list of chat bubble styles and tracks which one is selected. The sources are a
 * built-in default, styles packaged under assets, and styles downloaded into a cache directory.
 * They are merged into one ordered list plus a type-keyed map, and every add and remove keeps the
 * two in step. The private singleton constructor loads preferences, then the three sources in that
 * order, then asks the server for the current bubble list. Missing or changed bubbles are
 * downloaded one at a time, checked by MD5, unzipped and moved into the cache. For each red point
 * entry, the set of already seen types is saved in preferences, and changes are announced through
 * one broadcast.
 */
package com.fenlabex.baseinfo;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.android.androidutil.ZipUtil;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import net.frakbot.cache.CacheHelper;
import net.frakbot.imageviewex.Converters;

public class ChatBubbleInfoManager {
    /**
     * Keeps insertion order, so downloads run in the order of the server list.
     */
    public static class DownloadInfoSet extends LinkedHashSet<DownloadInfo> {
        public static final long serialVersionUID = 0;
    }

    /**
     * Describes one downloadable bubble as listed by the server and as stored in the cache
     * config.json. It is an inner class because getDirPath needs the outer manager's cache path.
     * The name serves as the bubble type, and the file and directory names are derived from the
     * URL.
     */
    public class DownloadInfo {
        private String mName;
        private String mMd5;
        private String mUrl;
        private boolean mIsNew;

        // get
        public String getName() {
            return mName;
        }

        public String getMd5() {
            return mMd5;
        }

        public String getUrl() {
            return mUrl;
        }

        public void setIsNew(boolean value) {
            mIsNew = value;
        }

        public boolean isNew() {
            return mIsNew;
        }

        // to json
        public void toJson(FastJSONObject obj) {
            // Uses the same keys that fromJson reads, so a written config can be read back.
            obj.put("name", mName);
            obj.put("md5", mMd5);
            obj.put("url", mUrl);
            obj.put("isNew", mIsNew);
        }

        // from json
        public void fromJson(FastJSONObject obj) {
            // Missing keys become null (or false for isNew), and isValid then rejects the entry.
            mName = obj.optString("name", null);
            mMd5 = obj.optString("md5", null);
            mUrl = obj.optString("url", null);
            mIsNew = obj.optBoolean("isNew");
        }

        // valid
        public boolean isValid() {
            return mName != null && mMd5 != null && mUrl != null;
        }

        // equals
        public boolean isStringEquals(String lhs, String rhs) {
            if ((lhs == null) && (rhs != null)) {
                return false;
            } else if ((lhs != null) && (rhs == null)) {
                return false;
            } else if (lhs == rhs) {
                return true;
            } else if (lhs.equals(rhs)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean equals(Object o) {
            // Falls back from identity to comparing name, md5 and url. isNew is ignored, so two
            // entries that differ only in isNew count as equal.
            boolean rs = super.equals(o);
            if (!rs) {
                if (o instanceof DownloadInfo) {
                    DownloadInfo rhs = (DownloadInfo) o;
                    if (isStringEquals(mName, rhs.mName) && isStringEquals(mMd5, rhs.mMd5) && isStringEquals(mUrl, rhs.mUrl)) {
                        rs = true;
                    } else {
                        rs = false;
                    }
                } else {
                    rs = false;
                }
            }
            return rs;
        }

        /**
         * Takes the text after the last File.separator of the URL, e.g. a/b/blue.zip gives
         * blue.zip. A URL without a separator is returned whole.
         */
        String getFileName() {
            if (mUrl == null) {
                return null;
            } else {
                int index = mUrl.lastIndexOf(File.separator);
                if (index < 0) {
                    return mUrl;
                } else {
                    return mUrl.substring(index + 1);
                }
            }
        }

        /**
         * Drops the last extension, so blue.zip gives blue, and a name with no dot is kept as is.
         * An archive is expected to unpack into a directory with this name.
         */
        String getDirName() {
            String fileName = getFileName();
            if (fileName == null) {
                return null;
            } else {
                int index = fileName.lastIndexOf('.');
                if (index >= 0) {
                    return fileName.substring(0, index);
                } else {
                    return fileName;
                }
            }
        }

        /**
         * Resolves to <cache path>/blue for the example above. initCacheResource loads a bubble
         * from here, and the download callback moves the unpacked directory to this place.
         */
        String getDirPath() {
            String dirName = getDirName();
            if (dirName == null) {
                return null;
            } else {
                return getCachePath() + File.separator + dirName;
            }
        }

        // toString
        public String toString() {
            return "type: " + mName + "| md5: " + mMd5 + "| url: " + mUrl;
        }
    }

    public static class StringSet extends HashSet<String> {
        public static final long serialVersionUID = 0;
    }

    /**
     * Maps each red point entry to the set of bubble types the user has already seen there.
     */
    public static class StringSetMap extends HashMap<RedPointType, StringSet> {
        public static final long serialVersionUID = 0;
    }

    /**
     * Ordered list of bubbles. Index 0 holds the default bubble, which is added first, and
     * getInfoByType falls back to it.
     */
    public static class ChatBubbleInfoList extends LinkedList<ChatBubbleInfoBase> {
        public static final long serialVersionUID = 0;
    }

    public static class ChatBubbleInfoMap extends HashMap<String, ChatBubbleInfoBase> {
        public static final long serialVersionUID = 0;
    }

    private static final ChatBubbleInfoManager sSingleton = new ChatBubbleInfoManager();

    public static ChatBubbleInfoManager getSingleton() {
        return sSingleton;
    }

    // infos
    public ChatBubbleInfoList mInfos = new ChatBubbleInfoList();
    /**
     * Indexes the same objects as mInfos by type. addInfo and removeInfo update both collections
     * together so they never disagree.
     */
    public ChatBubbleInfoMap mInfoMap = new ChatBubbleInfoMap();
    // cur type
    public String mCurType;
    // readed types
    private StringSetMap mRedPointReadedTypeSetMap = new StringSetMap();
    /**
     * Refers to the Setting entry of mRedPointReadedTypeSetMap rather than to a separate set.
     */
    private StringSet mReadedTypeSet;
    // download
    private String mCachePath;
    private String mCacheTempPath;
    /**
     * mIsLoadingNew blocks a second loadNew while a request or download chain is running.
     * mIsNewest is set once a chain ends with no failures.
     */
    private boolean mIsLoadingNew;
    private boolean mIsNewest;

    // constructor
    private ChatBubbleInfoManager() {
        // Restores the selected type. For each of the three red point entries it also restores the
        // JSON array of seen types stored under readed_type_set.<name>.
        SharedPreferences sharedPrefs = ConfigManager.getSingleton().getPreferencesMyself();
        mCurType = sharedPrefs.getString("cur_type", null);
        RedPointType[] redPointTypes = {
                RedPointType.MainFrameOverflow,
                RedPointType.OverflowPopupWindowSettingItem,
                RedPointType.Setting,
        };
        for (RedPointType redPointType : redPointTypes) {
            StringSet readedTypeSet = createReadedTypeSet(redPointType);
            String readTypesStr = sharedPrefs.getString("readed_type_set." + redPointType.name(), null);
            if (readTypesStr != null) {
                // Each element is cast to String, so the stored value must be an array of strings
                // like the one setLocalNewest writes.
                FastJSONArray arr = (FastJSONArray) JSON.parseArray(readTypesStr);
                Iterator iter = arr.iterator();
                while (iter.hasNext()) {
                    String str = (String) iter.next();
                    readedTypeSet.add(str);
                }
            }
        }
        // createReadedTypeSet returns the set already built in the loop, so this field shares that
        // set rather than creating a new one.
        mReadedTypeSet = createReadedTypeSet(RedPointType.Setting);

        if (LogUtility.isEnable()) {
            LogUtility.trace("test_chat_bubble: initLocalResource");
        }
        // Order matters here. The default bubble must be first in mInfos, because cache bubbles
        // are inserted from index 1 and lookups fall back to index 0. Asset bubbles come next,
        // then cached downloads, then the network refresh.
        initLocalResource();
        if (LogUtility.isEnable()) {
            LogUtility.trace("test_chat_bubble: initAssetResource");
        }
        initAssetResource();
        if (LogUtility.isEnable()) {
            LogUtility.trace("test_chat_bubble: initCacheResource");
        }
        initCacheResource();
        loadNew();
    }

    // init base
    private void initLocalResource() {
        // Builds the default bubble entirely from app resources, with type default, black text and
        // a transparent shadow.
        Resources res = GlobalContextHelper.getContext().getResources();
        int textColor = res.getColor(R.color.color_txt_black);
        int textShadowColor = GlobalContextHelper.getContext().getResources().getColor(R.color.transparent);
        LocalChatBubbleInfo.MsgInfo leftTxtMsgInfo = new LocalChatBubbleInfo.MsgInfo(
                R.drawable.chat_bubble_txt_left,
                R.drawable.chat_bubble_txt_left_pressed,
                R.drawable.chat_bubble_img_left,
                R.drawable.chat_bubble_img_left_pressed,
                0,
                R.drawable.chat_voice_play_left1, R.drawable.chat_voice_play_left2, R.drawable.chat_voice_play_left3
        );
        LocalChatBubbleInfo.MsgInfo rightTxtMsgInfo = new LocalChatBubbleInfo.MsgInfo(
                R.drawable.chat_bubble_txt_right,
                R.drawable.chat_bubble_txt_right_pressed,
                R.drawable.chat_bubble_img_right,
                R.drawable.chat_bubble_img_right_pressed,
                0,
                R.drawable.chat_voice_play_right1, R.drawable.chat_voice_play_right2, R.drawable.chat_voice_play_right3
        );
        final ChatBubbleInfoBase info = new LocalChatBubbleInfo(
                "default",
                textColor, textShadowColor,
                R.drawable.chat_bubble_cover,
                R.drawable.chat_bubble_icon,
                leftTxtMsgInfo, rightTxtMsgInfo
        );
        addInfo(info);
    }

    private void initAssetResource() {
        // bubble list
        try {
            // Reads assets/skin/text_bubble/config.json, whose type array names one subdirectory
            // per bubble. Each subdirectory has its own config.json holding the text colors.
            final String parentPath = "skin" + File.separator + "text_bubble";
            String bubbleTypesConfigFilePath = parentPath + File.separator + "config.json";
            byte[] bubbleTypesConfigFileData = Converters.assetToByteArray(GlobalContextHelper.getContext().getAssets(), bubbleTypesConfigFilePath);
            String bubbleTypesConfigFileStr = new String(bubbleTypesConfigFileData);
            FastJSONObject bubbleTypesConfigJson = null;
            try {
                bubbleTypesConfigJson = JSON.parseObject(bubbleTypesConfigFileStr);
            } catch (Throwable e) {
                LogUtility.warn(e);
            }

            if (bubbleTypesConfigJson != null) {
                final FastJSONArray dirArray = bubbleTypesConfigJson.optJSONArray("type");
                // A failed read or parse of one directory's config skips only that directory. A
                // missing type array, or any exception after that per-directory read (such as a
                // bad color), is caught by the outer handler and stops all remaining directories.
                for (int i = 0; i < dirArray.length(); ++i) {
                    final String dirName = dirArray.getString(i);
                    FastJSONObject bubbleTypeConfigJson = null;
                    try {
                        String bubbleTypeConfigFilePath = parentPath + File.separator + dirName + File.separator + "config.json";
                        byte[] bubbleTypeConfigFileData = Converters.assetToByteArray(GlobalContextHelper.getContext().getAssets(), bubbleTypeConfigFilePath);
                        String bubbleTypeConfigFileStr = new String(bubbleTypeConfigFileData);
                        bubbleTypeConfigJson = (FastJSONObject)JSON.parseObject(bubbleTypeConfigFileStr);
                    } catch (Throwable e) {
                        LogUtility.warn(e);
                        continue;
                    }

                    String colorStr = bubbleTypeConfigJson.optString("text_color");
                    // Colors are ARGB hex without a prefix. Parsing as long and then narrowing
                    // keeps the bits: ff000000 parses to 4278190080, which is above
                    // Integer.MAX_VALUE, and the cast yields -16777216, the int 0xFF000000. An
                    // empty or missing value throws.
                    long color0 = Long.parseLong(colorStr, 16);
                    int color = (int)color0;

                    String shadowColorStr = bubbleTypeConfigJson.optString("text_shadow_color");
                    long shadowColor0 = Long.parseLong(shadowColorStr, 16);
                    int shadowColor = (int)shadowColor0;

                    // Left messages use the _l suffix and right messages use none. Cache bubbles
                    // use the same pair of suffixes.
                    AssetChatBubbleInfo.MsgInfo leftTxtMsgInfo = new AssetChatBubbleInfo.MsgInfo(parentPath, dirName, "_l");
                    AssetChatBubbleInfo.MsgInfo rightTxtMsgInfo = new AssetChatBubbleInfo.MsgInfo(parentPath, dirName, "");
                    final ChatBubbleInfoBase info = new AssetChatBubbleInfo(dirName, parentPath, color, shadowColor, leftTxtMsgInfo, rightTxtMsgInfo);
                    addInfo(info);

                    // Asset types are added to every red point set, so bubbles shipped with the
                    // app never count as unseen.
                    Iterator iter = mRedPointReadedTypeSetMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry)iter.next();
                        StringSet readedTypeSet = (StringSet)entry.getValue();
                        readedTypeSet.add(dirName);
                    }
                }
            }
        } catch (Throwable e) {
            LogUtility.warn(e);
        }
    }

    /**
     * Rebuilds the cached part of the list from config.json in the cache directory. It first
     * removes all current cache bubbles, then adds back each valid entry whose directory loads.
     * loadNew calls it again after overwriting that file, so the list follows the latest server
     * list.
     */
    private void initCacheResource() {
        removeAllCacheResource();
        String cachePath = getCachePath();
        String configFilePath = cachePath + File.separator + "config.json";
        File configFile = new File(configFilePath);
        FastJSONArray array = (FastJSONArray)JSON.parseArray(configFile);
        if (array != null) {
            Iterator iter = array.iterator();
            while (iter.hasNext()) {
                Object object = iter.next();
                // Non-object elements are skipped. Entries that fail are only logged and stay out
                // of the list.
                if (object instanceof FastJSONObject) {
                    FastJSONObject jsonObj = (FastJSONObject)object;
                    DownloadInfo downloadInfo = new DownloadInfo();
                    downloadInfo.fromJson(jsonObj);
                    boolean isValid = initCacheResource(downloadInfo);
                    if (!isValid) {
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("test_chat_bubble: download info invalid: " + downloadInfo);
                        }
                    }
                }
            }
        }
    }

    private void removeAllCacheResource() {
        // Collects the entries first and removes them afterwards, so mInfos is not changed while
        // it is walked by index.
        ChatBubbleInfoList mRemoveInfos = new ChatBubbleInfoList();
        for (int i = 0; i < mInfos.size(); ++i) {
            ChatBubbleInfoBase infoBase = mInfos.get(i);
            if (infoBase instanceof CacheChatBubbleInfo) {
                mRemoveInfos.add(infoBase);
            }
        }
        Iterator iter = mRemoveInfos.iterator();
        while (iter.hasNext()) {
            ChatBubbleInfoBase infoBase = (ChatBubbleInfoBase)iter.next();
            removeInfo(infoBase.getType());
        }
    }

    /**
     * Returns true only when the entry has a name, md5 and url, its directory passes
     * isPathCanUsed, and init succeeds. Any bubble with the same type is then replaced.
     */
    private boolean initCacheResource(DownloadInfo downloadInfo) {
        if (downloadInfo.isValid()) {
            String resDirName = downloadInfo.getDirName();
            if (resDirName != null) {
                String resDirPath = downloadInfo.getDirPath();
                CacheChatBubbleInfo.MsgInfo rightTxtMsgInfo = new CacheChatBubbleInfo.MsgInfo("");
                CacheChatBubbleInfo.MsgInfo leftTxtMsgInfo = new CacheChatBubbleInfo.MsgInfo("_l");
                final CacheChatBubbleInfo info = new CacheChatBubbleInfo(downloadInfo, resDirPath, leftTxtMsgInfo, rightTxtMsgInfo);
                if (!info.isPathCanUsed()) {
                    LogUtility.warn("cache bubble path can't be used: " + info.getPath());
                } else {
                    boolean rs = info.init();
                    if (rs) {
                        removeInfo(info.getType());
                        // insert after the cache bubbles that follow the default one
                        int index;
                        // Worked case: [default, assetA] gives index 1, producing [default,
                        // cacheX, assetA]. Adding cacheY next stops at assetA with index 2,
                        // producing [default, cacheX, cacheY, assetA]. With fewer than two entries
                        // the loop does not run, and index 1 either inserts or appends.
                        for (index = 1; index < mInfos.size(); ++index) {
                            ChatBubbleInfoBase infoBase = mInfos.get(index);
                            if (!(infoBase instanceof CacheChatBubbleInfo)) {
                                break;
                            }
                        }
                        addInfo(index, info);
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("test_chat_bubble: add cache bubble: " + resDirPath);
                        }
                        return true;
                    } else {
                        LogUtility.warn("cache bubble init failed: " + info.getPath());
                    }
                }
            }
        }
        return false;
    }

    // private method
    private void addInfo(ChatBubbleInfoBase info) {
        // Appends at the end of the list.
        addInfo(mInfos.size(), info);
    }

    private void removeInfo(String type) {
        // Removes the type from the map, then removes the same object from the list. An unknown
        // type changes nothing.
        ChatBubbleInfoBase oldInfo = mInfoMap.remove(type);
        if (oldInfo != null) {
            mInfos.remove(oldInfo);
        }
    }

    private void addInfo(int index, ChatBubbleInfoBase info) {
        // Negative indexes are ignored. Adding the same instance again does nothing. A different
        // instance with an existing type replaces the old one, which is removed from the list
        // before insertion. An index past the end appends, which also covers the list shrinking
        // after that removal.
        if (index >= 0) {
            ChatBubbleInfoBase oldInfo = mInfoMap.get(info.getType());
            if (oldInfo != null) {
                if (oldInfo == info) {
                    return;
                } else {
                    mInfos.remove(oldInfo);
                    LogUtility.warn("repeat bubble type: " + info.getType());
                }
            }
            mInfoMap.put(info.getType(), info);
            if (index > mInfos.size()) {
                mInfos.add(info);
            } else {
                mInfos.add(index, info);
            }
        }
    }

    private void _setCurTupe(String type) {
        mCurType = type;
    }

    // public method
    public void setCurType(String type) {
        // Stores the type in memory and under cur_type in preferences, then broadcasts. The type
        // is not checked against the map, and getCurInfo falls back to the default when the type
        // is unknown.
        _setCurTupe(type);
        SharedPreferences.Editor ed = ConfigManager.getSingleton().getEditorMySelf();
        ed.putString("cur_type", mCurType);
        ed.commit();

        updateUI();
    }

    // getters
    public final StringSet getReadedTypeSet() {
        // Returns the live Setting set, so callers see later changes to it.
        return mReadedTypeSet;
    }

    public final ChatBubbleInfoList getInfos() {
        return mInfos;
    }

    public final ChatBubbleInfoBase getInfoByIndex(int index) {
        // An index outside the list gives null instead of throwing.
        return (index >= 0 && index < mInfos.size()) ? mInfos.get(index) : null;
    }

    public final ChatBubbleInfoBase getCurInfo() {
        return getInfoByType(mCurType, true);
    }

    public ChatBubbleInfoBase getInfoByType(String type, boolean isReturnDefault) {
        // A cached bubble whose directory can no longer be used is treated as missing. When
        // nothing usable is found, isReturnDefault selects mInfos.get(0), the default bubble;
        // otherwise the result is null.
        ChatBubbleInfoBase info = mInfoMap.get(type);
        if (info != null) {
            if (info instanceof CacheChatBubbleInfo) {
                CacheChatBubbleInfo cacheInfo = (CacheChatBubbleInfo)info;
                if (!cacheInfo.isPathCanUsed()) {
                    info = null;
                }
            }
        }
        if (info == null) {
            if (!mInfos.isEmpty() && isReturnDefault) {
                info = mInfos.get(0);
            }
        }
        return info;
    }

    // red point
    public StringSet createReadedTypeSet(RedPointType redPointType) {
        // Gets the set for the entry or creates and registers a new one, so later calls share the
        // same instance.
        StringSet mRedPointReadedTypeSet = mRedPointReadedTypeSetMap.get(redPointType);
        if (mRedPointReadedTypeSet == null) {
            mRedPointReadedTypeSet = new StringSet();
            mRedPointReadedTypeSetMap.put(redPointType, mRedPointReadedTypeSet);
        }
        return mRedPointReadedTypeSet;
    }

    public boolean isLocalNewest(RedPointType redPointType) {
        StringSet mRedPointReadedTypeSet = mRedPointReadedTypeSetMap.get(redPointType);
        // Counts as up to date only when the number of seen types equals the number of bubbles. It
        // compares sizes rather than contents, and returns false when the entry has no set yet.
        return mRedPointReadedTypeSet != null && mRedPointReadedTypeSet.size() == mInfos.size();
    }

    public void setLocalNewest(RedPointType redPointType, boolean isUpdateUI) {
        StringSet mRedPointReadedTypeSet = createReadedTypeSet(redPointType);
        // Marks every current type as seen and stores the current types as a JSON array under
        // readed_type_set.<name>. Example: with three bubbles and a set of two, all three are
        // added, stored and broadcast if asked. Nothing is written or broadcast when the sizes
        // already match.
        if (mRedPointReadedTypeSet.size() != mInfoMap.size()) {
            Set<String> types = mInfoMap.keySet();
            FastJSONArray arr = new FastJSONArray();
            Iterator iter = types.iterator();
            while (iter.hasNext()) {
                String type = (String) iter.next();
                mRedPointReadedTypeSet.add(type);
                arr.add(type);
            }

            SharedPreferences.Editor ed = ConfigManager.getSingleton().getEditorMySelf();
            ed.putString("readed_type_set." + redPointType.name(), arr.toJSONString());
            ed.commit();

            if (isUpdateUI) {
                updateUI();
            }
        }
    }

    // BroadcastCenter
    private void updateUI() {
        // This is the single notification point for changes to the list, the selection and the red
        // points.
        BroadcastCenter.getInstance().send(BroadcastId.ChatBubbleInfo);
    }

    // download
    private String getCachePath() {
        // Computed once and then reused: <app cache>/skin/text_bubble. When CacheHelper returns
        // null, a directory named unfound under external storage is used instead.
        if (mCachePath == null) {
            final String logDir = "skin";
            String cacheRoot = CacheHelper.getCachePath(GlobalContextHelper.getContext());
            if (cacheRoot == null) {
                cacheRoot = Environment.getExternalStorageDirectory().getPath() + File.separator + "unfound";
            }
            String mResDirName = "text_bubble";
            String temp = cacheRoot + File.separator + logDir + File.separator + mResDirName;
            mCachePath = temp;
            if (LogUtility.isEnable()) {
                LogUtility.trace("test_chat_bubble: chat_bubble_cache_path: " + mCachePath);
            }
        }
        return mCachePath;
    }

    private String getCacheTempPath() {
        if (mCacheTempPath == null) {
            // Archives are downloaded here first and unpacked next to themselves before being
            // moved up into the cache path.
            mCacheTempPath = getCachePath() + "/temp";
        }
        return mCacheTempPath;
    }

    /**
     * Downloads the entries of one set strictly one after another. Every outcome callback,
     * including the unzip listener, ends by calling download(), which takes the next entry from
     * the shared iterator. mDownloadingInfo holds the entry being handled so the callbacks can
     * record it.
     */
    private class DownloadCallback implements NetworkEngine.FileCallback {
        DownloadInfoSet mDownloadInfoSet;
        Iterator<DownloadInfo> mIterator;
        DownloadInfo mDownloadingInfo;
        DownloadInfoSet mDownloadFailedUrls = new DownloadInfoSet();
        DownloadInfoSet mUnzipFailedUrls = new DownloadInfoSet();

        DownloadCallback(DownloadInfoSet downloadSet) {
            mDownloadInfoSet = downloadSet;
            mIterator = mDownloadInfoSet.iterator();
        }

        private void startDownload() {
            download();
        }

        private void download() {
            mDownloadingInfo = null;
            boolean startDownload = false;
            // Once any failure is recorded, no further download starts. The chain then ends with
            // mIsNewest false, so a later loadNew can run again.
            if (mDownloadFailedUrls.isEmpty() && mUnzipFailedUrls.isEmpty()) {
                // download
                while (mIterator.hasNext()) {
                    DownloadInfo info = mIterator.next();
                    String fileName = info.getFileName();
                    // Entries whose URL yields no file name are skipped.
                    if (fileName != null && fileName.length() > 0) {
                        String fullFilePath = getCacheTempPath() + File.separator + fileName;
                        mDownloadingInfo = info;
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("test_chat_bubble: download begin: " + mDownloadingInfo);
                        }
                        NetworkEngine.getSingleton().downloadFile(info.mUrl, fullFilePath, this);
                        startDownload = true;
                        break;
                    }
                }
            }
            // The chain is over at this point. Only a run with no download or unzip failure marks
            // the list newest and broadcasts.
            if (!startDownload) {
                mIsLoadingNew = false;
                if (mDownloadFailedUrls.isEmpty() && mUnzipFailedUrls.isEmpty()) {
                    mIsNewest = true;
                    updateUI();
                } else {
                    mIsNewest = false;
                }
            }
        }

        // download callback
        @Override
        public void onFileDownloadError(Exception e) {
            mDownloadFailedUrls.add(mDownloadingInfo);
            if (LogUtility.isEnable()) {
                LogUtility.trace("test_chat_bubble: download failed: " + mDownloadingInfo + " " + e);
            }
            download();
        }

        @Override
        public void onFileDownloadCompleted(File result) {
            if (LogUtility.isEnable()) {
                LogUtility.trace("test_chat_bubble: download success: " + mDownloadingInfo + "| file size:" + result.length());
            }
            // The file's MD5 must match the listed value. A mismatch deletes the archive and
            // counts as a download failure, which ends the chain.
            if (!isFileMd5Matched(result, mDownloadingInfo.getMd5())) {
                mDownloadFailedUrls.add(mDownloadingInfo);
                LogUtility.warn("downloaded file md5 mismatch: " + mDownloadingInfo);
                result.delete();
                download();
                return;
            }
            String newResDirPath = result.getAbsolutePath();
            // The unpack target is the archive path before its last .zip, e.g. temp/blue.zip
            // unpacks into temp/blue.
            int index = newResDirPath.lastIndexOf(".zip");
            newResDirPath = newResDirPath.substring(0, index);
            if (LogUtility.isEnable()) {
                LogUtility.trace("test_chat_bubble: unzip begin: " + result.getAbsolutePath());
            }
            ZipUtil.asyncUnzip(result.getAbsolutePath(), newResDirPath, new ZipUtil.UnzipListener() {
                @Override
                public void onFinish(boolean isSuccess, String zipFilePath, String location, int dirNum, int fileNum) {
                    if (!isSuccess) {
                        mUnzipFailedUrls.add(mDownloadingInfo);
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("test_chat_bubble: unzip end failed: " + zipFilePath);
                        }
                        download();
                    } else {
                        File zipFile = new File(zipFilePath);
                        if (LogUtility.isEnable()) {
                            LogUtility.trace("test_chat_bubble: unzip end success: " + zipFilePath
                                    + "| zip file size:" + zipFile.length() + "| unzip file num:" + fileNum + "| unzip dir num:" + dirNum);
                        }
                        // An unzip that reports success but extracted no files is treated as a
                        // failure.
                        final boolean isUnzipWrong = (fileNum <= 0);
                        if (isUnzipWrong) {
                            mUnzipFailedUrls.add(mDownloadingInfo);
                            LogUtility.warn("unzip file num wrong: " + fileNum);
                            download();
                        } else {
                            String type = mDownloadingInfo.mName;
                            CacheChatBubbleInfo.MsgInfo rightTxtMsgInfo = new CacheChatBubbleInfo.MsgInfo("");
                            CacheChatBubbleInfo.MsgInfo leftTxtMsgInfo = new CacheChatBubbleInfo.MsgInfo("_l");
                            // Checks the unpacked layout inside the temp directory before anything
                            // in the cache is touched.
                            CacheChatBubbleInfo testInfo = new CacheChatBubbleInfo(mDownloadingInfo, location, leftTxtMsgInfo, rightTxtMsgInfo);
                            if (!testInfo.isPathCanUsed()) {
                                mUnzipFailedUrls.add(mDownloadingInfo);
                                LogUtility.warn("cache bubble path can't be used: " + testInfo);
                                download();
                            } else {
                                File tempResDir = new File(location);
                                // The unpacked directory moves from temp into the cache path under
                                // its same last path segment. For a URL ending in blue.zip, this
                                // is <cache path>/blue, where getDirPath looks.
                                int index = location.lastIndexOf(File.separator);
                                String newResDirName = location.substring(index);
                                String newResDirPath = getCachePath() + File.separator + newResDirName;
                                File newResDir = new File(newResDirPath);
                                boolean isRename = tempResDir.renameTo(newResDir);
                                if (isRename) {
                                    ChatBubbleInfoBase oldInfo = getInfoByType(type, false);
                                    if (oldInfo != null && oldInfo instanceof CacheChatBubbleInfo) {
                                        String path = ((CacheChatBubbleInfo) oldInfo).getPath();
                                        File dir = new File(path);
                                    }
                                    // Loads the bubble from its new directory, replacing any older
                                    // bubble of that type. A failed rename is only logged and,
                                    // unlike the other failures, does not stop the chain.
                                    boolean isValid = initCacheResource(mDownloadingInfo);
                                    if (isValid) {
                                        if (LogUtility.isEnable()) {
                                            LogUtility.trace("test_chat_bubble: add downloaded bubble: " + mDownloadingInfo.getDirName());
                                        }
                                    } else {
                                        String dirPath = mDownloadingInfo.getDirPath();
                                        File dir = new File(dirPath);
                                        if (dir.exists()) {
                                            if (LogUtility.isEnable()) {
                                                LogUtility.trace("test_chat_bubble: download info invalid: " + mDownloadingInfo);
                                            }
                                        }
                                    }
                                } else {
                                    LogUtility.warn("rename failed: " + tempResDir.getAbsolutePath() + " ||| " + newResDir.getAbsolutePath());
                                }
                                download();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Hashes the file in 8 KB blocks and compares the lowercase hex digest with the given text,
     * trimmed and ignoring case. A null file or md5, or any read error, gives false.
     */
    private static boolean isFileMd5Matched(File file, String md5) {
        if (file == null || md5 == null) {
            return false;
        }
        FileInputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString().equalsIgnoreCase(md5.trim());
        } catch (Throwable e) {
            LogUtility.warn(e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                    LogUtility.warn(e);
                }
            }
        }
    }

    private void loadNew() {
        // Runs at most one refresh at a time, and none after a chain has finished without
        // failures.
        if (!mIsNewest && !mIsLoadingNew) {
            mIsLoadingNew = true;
            NetworkEngine.getSingleton().getBubbleFileList(new DigiJsonHttpResponseHandler() {
                @Override
                public void onFinish(FastJSONObject response) {
                    if (response != null) {
                        FastJSONArray arr = response.optJSONArray("array");
                        if (arr != null) {
                            // The raw server array is written to the cache config.json first, so
                            // initCacheResource() below reads exactly this list.
                            writeConfigFile(arr.toString());
                            DownloadInfoSet urlSet = new DownloadInfoSet();
                            for (int i = 0; i < arr.length(); ++i) {
                                FastJSONObject obj = arr.optJSONObject(i);
                                if (obj != null) {
                                    DownloadInfo downloadInfo = new DownloadInfo();
                                    downloadInfo.fromJson(obj);
                                    if (downloadInfo.isValid()) {
                                        boolean isDownload = true;
                                        // Decides per entry. A cached bubble with the same md5
                                        // only takes over the isNew flag. An unknown type is first
                                        // tried from an existing cache directory. Anything else is
                                        // queued for download, including a default or asset bubble
                                        // of the same name and a cached one with a different md5.
                                        ChatBubbleInfoBase info = getInfoByType(downloadInfo.getName(), false);
                                        if (info != null) {
                                            if (info instanceof CacheChatBubbleInfo) {
                                                CacheChatBubbleInfo cacheInfo = (CacheChatBubbleInfo)info;
                                                if (cacheInfo.getDownloadInfo().getMd5().equals(downloadInfo.getMd5())) {
                                                    cacheInfo.getDownloadInfo().setIsNew(downloadInfo.isNew());
                                                    isDownload = false;
                                                }
                                            }
                                        } else {
                                            boolean isValid = initCacheResource(downloadInfo);
                                            if (isValid) {
                                                isDownload = false;
                                            } else {
                                                if (LogUtility.isEnable()) {
                                                    LogUtility.trace("test_chat_bubble: download info invalid: " + downloadInfo);
                                                }
                                            }
                                        }
                                        if (isDownload) {
                                            urlSet.add(downloadInfo);
                                        }
                                    }
                                }
                            }
                            if (!urlSet.isEmpty()) {
                                DownloadCallback task = new DownloadCallback(urlSet);
                                task.startDownload();
                            }
                            // Rebuilds the cache bubbles from the new config.json, so types
                            // dropped from the server list disappear and the cached order follows
                            // it. This runs right after the first download has been started.
                            initCacheResource();
                            updateUI();
                        }
                    }
                }
            });
        }
    }

    // write config
    private void writeConfigFile(String str) {
        // Creates the cache directory if needed and overwrites config.json with the text in the
        // platform default charset. Errors are only logged.
        if (str != null) {
            File dir = new File(getCachePath());
            dir.mkdirs();
            String configFilePath = getCachePath() + File.separator + "config.json";
            FileOutputStream configFile = null;
            try {
                configFile = new FileOutputStream(configFilePath);
                configFile.write(str.getBytes());
            } catch (Throwable e) {
                LogUtility.warn(e);
            } finally {
                if (configFile != null) {
                    try {
                        configFile.close();
                    } catch (Throwable e) {
                        LogUtility.warn(e);
                    }
                }
            }
        }
    }

    private void writeCacheConfigFile() {
        // Writes the download info of every cached bubble, in list order, in the same format that
        // initCacheResource() reads back.
        FastJSONArray array = new FastJSONArray();
        Iterator iter = mInfos.iterator();
        while (iter.hasNext()) {
            ChatBubbleInfoBase infoBase = (ChatBubbleInfoBase)iter.next();
            if (infoBase instanceof CacheChatBubbleInfo) {
                CacheChatBubbleInfo cacheInfo = (CacheChatBubbleInfo)infoBase;
                FastJSONObject obj = new FastJSONObject();
                ChatBubbleInfoManager.DownloadInfo downloadInfo = cacheInfo.getDownloadInfo();
                downloadInfo.toJson(obj);
                array.add(obj);
            }
        }
        String str = array.toJSONString();
        writeConfigFile(str);
    }
}
