/*
 * Loads, caches and tracks app-promotion ads. loadData sends two NetworkEngine requests whose
 * callbacks refill the singleton's callout (V1) and games (V2) lists, attach launch intents for
 * installed packages, and broadcast AdvertisementChange. Static methods serialize AppData lists to
 * per-type, per-user files that reportInstall later scans. Click flags and red-point versions live
 * in preferences named after this class. AppData.onClick either opens the installed app or
 * resolves the store URL's redirect on a worker thread and opens the store.
 */
package com.fenlabex.callout;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.fenlabex.baseinfo.ConfigManager;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.RedPointType;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.service.WebLog;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class AdvertisementData {

    public static final String TYPE_V1 = "callout_ad";
    public static final String TYPE_V2 = "games_ad";
    public static final String TYPE_V3 = "msg_ad";

    /**
     * reportInstall walks the cache file for each of these types.
     */
    private static final String[] TYPE_LIST = new String[] { TYPE_V1, TYPE_V2, TYPE_V3 };

    /**
     * Prefix for keys that hold the last seen V2 ad version per RedPointType name.
     */
    private static final String GAME_RED_POINT_V2 = "game_red_point_";
    /**
     * Prefix plus adId; reportClick sets it to 1, and reportInstall reports installs only for ads
     * flagged this way.
     */
    private static final String GAME_AD_CLICK = "game_ad_click_";

    private static final String AD_CACHE_PREFIX = "ad_cache_";

    /**
     * equals and hashCode use adId, packageNameList and storeUrl, which is how
     * addChatMessageAdToCache detects duplicates. launchIntent, progressDlg and isShowReported are
     * transient, so objects read from a cache file come back with them null or false.
     */
    public static class AppData implements Serializable {
        private static final long serialVersionUID = -2781915721319053242L;
        public ArrayList<String> packageNameList = new ArrayList<String>();
        public String adId;
        public String storeUrl;
        public transient Intent launchIntent = null;
        private transient Dialog progressDlg = null;

        /**
         * The dialog is cancelable; cancelling it dismisses it and drops the reference through
         * dismissDialog.
         */
        private void showDialog(Activity activity) {
            progressDlg =
                    DialogBuilder.showProgress(activity, activity.getString(R.string.app_tip),
                            activity.getString(R.string.app_waiting), true, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dismissDialog();
                                }
                            });
        }

        /**
         * The null check makes repeated calls harmless, since both the cancel listener and the
         * worker thread's posted callback call this.
         */
        private void dismissDialog() {
            if (progressDlg != null) {
                try {
                    progressDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressDlg = null;
            }
        }

        /**
         * Runs on the worker thread. It first targets the named store component explicitly. If
         * starting that throws, for example because the component is absent, it falls back to a
         * plain VIEW intent and lets the system choose a handler.
         */
        private void startMarket(Activity activity, String queryString) {
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(queryString));
                myIntent
                        .setComponent(ComponentName
                                .unflattenFromString("com.android.vending/com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
            } catch (Exception e) {
                Intent myIntent = new Intent("android.intent.action.VIEW", Uri.parse(queryString));
                activity.startActivity(myIntent);
            }
        }

        /**
         * An installed app is launched directly. If the launch fails, launchIntent is cleared so
         * the next click takes the store path, but this click ends there. Otherwise the click is
         * reported and the dialog shown before the network work starts.
         */
        public void onClick(final Activity activity) {

            if (launchIntent != null) {
                try {
                    activity.startActivity(launchIntent);
                } catch (Exception e) {
                    launchIntent = null;
                }
            } else {
                try {
                    reportClick();
                    // 弹窗提升用户等待跳转。
                    showDialog(activity);
                    // Created on the calling thread so the dismiss callbacks run back on it; that
                    // thread needs a Looper, and a failure here is caught below.
                    final Handler handler = new Handler();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                URL url = new URL(storeUrl);
                                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                                // Redirects are not followed, so the Location header of the first
                                // response is read and used as the store URI.
                                conn.setInstanceFollowRedirects(false);
                                conn.connect();
                                conn.getInputStream();
                                String queryString = conn.getHeaderField("Location");

                                startMarket(activity, queryString);

                                // The dialog is dismissed only after startMarket returns, and the
                                // catch does the same on any failure, so the dialog never stays
                                // up.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog();
                                    }
                                });
                            } catch (Exception e) {
                                LogUtility.error("tttt", "", e);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog();
                                    }
                                });
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    // Covers failures in reportClick, showDialog, Handler creation or thread
                    // start, before any worker thread runs.
                    LogUtility.error("tttt", "", e);
                    dismissDialog();
                }
            }
        }

        @Override
        public int hashCode() {
            // Combines the same three fields equals compares, using multiplier 31, so equal
            // objects hash equally.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((adId == null) ? 0 : adId.hashCode());
            result = prime * result + ((packageNameList == null) ? 0 : packageNameList.hashCode());
            result = prime * result + ((storeUrl == null) ? 0 : storeUrl.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison means an AppDataV1 and an AppDataV2 with the same base fields
            // are not equal. Subclass fields take no part in the comparison.
            if (getClass() != obj.getClass())
                return false;
            AppData other = (AppData) obj;
            if (adId == null) {
                if (other.adId != null)
                    return false;
            } else if (!adId.equals(other.adId))
                return false;
            if (packageNameList == null) {
                if (other.packageNameList != null)
                    return false;
            } else if (!packageNameList.equals(other.packageNameList))
                return false;
            if (storeUrl == null) {
                if (other.storeUrl != null)
                    return false;
            } else if (!storeUrl.equals(other.storeUrl))
                return false;
            return true;
        }

        /**
         * Sends a click event and sets the click flag that reportInstall needs; commit runs
         * synchronously on the calling thread.
         */
        public void reportClick() {
            NetworkEngine.getSingleton().reportAdvertisementData(adId, null, "click");
            SharedPreferences preferences =
                    ConfigManager.getSingleton().getPreferencesMyself(AdvertisementData.class.getName());
            preferences.edit().putInt(GAME_AD_CLICK + adId, 1).commit();
        }

        /**
         * Tracked per object, so each new object built from network data or read from a cache
         * reports its show once more.
         */
        protected transient boolean isShowReported = false;

        public void reportShow() {
            if (isShowReported == false) {
                NetworkEngine.getSingleton().reportAdvertisementData(adId, null, "show");
                isShowReported = true;
            }
        }
    }

    public static class AppDataV1 extends AppData {
        private static final long serialVersionUID = -5176722349850144464L;
        /**
         * Extra display fields for ads held in the callout list.
         */
        public String screenshotUrl;
        public int screenShotWidth;
        public int screenShotHeight;
    }

    public static class AppDataV2 extends AppData {
        private static final long serialVersionUID = 3149659422075023733L;
        public String avatarUrl;
        public int avatarWidth;
        public int avatarHeight;
        /**
         * Compared against the stored red-point version to decide whether a red point shows.
         */
        public int version;

        /**
         * Stores this version under the Setting red point, whatever type the caller checks, and
         * then delegates. The overriding reportClick replaces the base one, so the store path here
         * only logs to WebLog and sets no click flag. The broadcast afterwards lets the UI drop
         * the red point.
         */
        @Override
        public void onClick(Activity activity) {
            if (launchIntent != null) {
                WebLog.getSingleton().gamesAdvertisementClickOpenApp();
            }
            SharedPreferences preferences =
                    ConfigManager.getSingleton().getPreferencesMyself(AdvertisementData.class.getName());
            preferences.edit().putInt(GAME_RED_POINT_V2 + RedPointType.Setting.name(), version).commit();
            super.onClick(activity);
            updateUI();
        }

        @Override
        public void reportShow() {
            if (isShowReported == false) {
                WebLog.getSingleton().gamesAdvertisementShow();
                isShowReported = true;
            }
        }

        @Override
        public void reportClick() {
            WebLog.getSingleton().gamesAdvertisementClickOpenSotre();
        }
    }

    public static class AppDataV3 extends AppData {
        private static final long serialVersionUID = -3988460437500335041L;
    }

    private static AdvertisementData instance = null;

    /**
     * Creates the instance on first call; both ad lists live on it.
     */
    public static AdvertisementData getInstance() {
        if (instance == null) {
            instance = new AdvertisementData();
        }
        return instance;
    }

    /**
     * Reads the chat-message ad cache, appends the ad only if no equal entry exists, and rewrites
     * the whole file. Sharing the class lock with the other static synchronized cache methods
     * keeps this read-modify-write from interleaving with them.
     */
    public static synchronized void addChatMessageAdToCache(AppData adData) {
        ArrayList<AppData> cacheList = getCache(TYPE_V3);
        if (!cacheList.contains(adData)) {
            cacheList.add(adData);
            saveToCache(cacheList, TYPE_V3);
        }
    }
    
    /**
     * One file per type and logged-in user id in the app's private files directory, e.g.
     * ad_cache_msg_ad_7 for user 7. The whole list overwrites the file, and write errors are only
     * logged.
     */
    public static synchronized void saveToCache(ArrayList<AppData> list, String type) {
        int id = LoginInfo.getSingleton().getId();
        Context context = GlobalContextHelper.getContext();
        File file = context.getFileStreamPath(AD_CACHE_PREFIX + type + "_" + id);
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(list);
        } catch (Exception e) {
            LogUtility.error("tttt", "", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized ArrayList<AppData> getCache(String type) {
        int id = LoginInfo.getSingleton().getId();
        Context context = GlobalContextHelper.getContext();
        File file = context.getFileStreamPath(AD_CACHE_PREFIX + type + "_" + id);
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(file));
            Object object = input.readObject();
            return (ArrayList<AppData>) object;
        } catch (Exception e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return new ArrayList<AppData>();
    }

    /**
     * Deletes only the current user's file for this type; the result of delete is ignored.
     */
    public static synchronized void cleanCache(String type) {
        int id = LoginInfo.getSingleton().getId();
        Context context = GlobalContextHelper.getContext();
        File file = context.getFileStreamPath(AD_CACHE_PREFIX + type + "_" + id);
        file.delete();
    }

    /**
     * Filled only by the network callbacks; the first V2 entry drives the red-point checks.
     */
    private ArrayList<AppDataV1> advertisementListV1 = new ArrayList<AppDataV1>();
    private ArrayList<AppDataV2> advertisementListV2 = new ArrayList<AppDataV2>();

    private AdvertisementData() {
    }

    public int getCountV1() {
        return advertisementListV1.size();
    }

    public AppDataV1 getV1(int index) {
        return advertisementListV1.get(index);
    }

    public int getCountV2() {
        return advertisementListV2.size();
    }

    public AppDataV2 getV2(int index) {
        return advertisementListV2.get(index);
    }

    /**
     * For each cached ad of every type that was clicked earlier, sends an install event for each
     * packageNameList entry equal to the installed package. For example, if clicked ad a1 lists
     * [p, q], installing q sends (a1, q, install). The in-memory lists are not consulted.
     */
    public void reportInstall(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences preferences =
                    ConfigManager.getSingleton().getPreferencesMyself(AdvertisementData.class.getName());
            for (int k = 0; k < TYPE_LIST.length; k++) {
                ArrayList<AppData> list = getCache(TYPE_LIST[k]);
                for (int i = 0; i < list.size(); i++) {
                    AppData appData = list.get(i);
                    if (preferences.getInt(GAME_AD_CLICK + appData.adId, 0) == 1) {
                        for (int j = 0; j < appData.packageNameList.size(); j++) {
                            String pn = appData.packageNameList.get(j);
                            if (packageName.equals(pn)) {
                                NetworkEngine.getSingleton().reportAdvertisementData(appData.adId, pn, "install");
                            }
                        }// end for
                    }
                }// end for
            }
        }// end if
    }

    /**
     * The default -1 makes any non-negative version show a red point before one is recorded. If 3
     * is stored, version 4 shows a red point and 3 does not; an empty V2 list never shows one.
     */
    public boolean isShowRedPointV2(RedPointType type) {
        if (getCountV2() > 0) {
            AppDataV2 appData = getV2(0);
            SharedPreferences preferences =
                    ConfigManager.getSingleton().getPreferencesMyself(AdvertisementData.class.getName());
            int version = preferences.getInt(GAME_RED_POINT_V2 + type.name(), -1);
            return appData.version > version;
        }
        return false;
    }

    /**
     * Recording the current version makes isShowRedPointV2 return false until an ad with a higher
     * version arrives.
     */
    public void setShowRedPointV2(RedPointType type) {
        if (getCountV2() > 0) {
            AppDataV2 appData = getV2(0);
            SharedPreferences preferences =
                    ConfigManager.getSingleton().getPreferencesMyself(AdvertisementData.class.getName());
            preferences.edit().putInt(GAME_RED_POINT_V2 + type.name(), appData.version).commit();
        }
    }

    /**
     * Two independent asynchronous requests; each callback replaces its own list and broadcasts on
     * its own.
     */
    public void loadData() {
        NetworkEngine.getSingleton().getCalloutAdvertisement(new GetDataCallbackV1());
        NetworkEngine.getSingleton().getSettingAdvertisementV2(new GetDataCallbackV2());
    }

    /**
     * Cached responses are ignored, so the lists are filled only from fresh data.
     */
    private abstract class GetDataCallback implements NetworkEngine.GetDataListener<ArrayList<AppData>> {
        @Override
        public void onGetDataCache(ArrayList<AppData> data) {

        }

        public abstract void addToList(AppData info);

        /**
         * For each ad, every listed package is checked, and the last one with a launcher intent
         * wins. Each ad is added through the subclass, and one broadcast follows the whole batch.
         */
        @Override
        public void onGetData(ArrayList<AppData> data) {
            PackageManager pm = GlobalContextHelper.getContext().getPackageManager();
            for (AppData info : data) {
                for (String pn : info.packageNameList) {
                    try {
                        // Returns null when the package is not installed, leaving launchIntent
                        // unset, so onClick takes the store path.
                        Intent launcher = pm.getLaunchIntentForPackage(pn);
                        if (launcher != null) {
                            info.launchIntent = launcher;
                        }
                    } catch (Exception e) {
                    }
                }
                addToList(info);
            }
            updateUI();
        }

        @Override
        public void onGetDataError(ERROR_CODE.ErrorInfo error) {
            updateUI();
        }
    }

    private class GetDataCallbackV1 extends GetDataCallback {
        @Override
        public void addToList(AppData info) {
            // The callout request must deliver AppDataV1 objects, or this cast fails.
            advertisementListV1.add((AppDataV1) info);
        }

        @Override
        public void onGetData(ArrayList<AppData> data) {
            // Clearing before the base adds items keeps only this response, so repeated loads do
            // not pile up duplicates.
            advertisementListV1.clear();
            super.onGetData(data);
        }

        @Override
        public void onGetDataError(ERROR_CODE.ErrorInfo error) {
            // On error the list is emptied, listeners are told, and the current user's callout
            // cache file is deleted; the V2 callback deletes no file.
            advertisementListV1.clear();
            super.onGetDataError(error);
            cleanCache(TYPE_V1);
        }
    }

    private class GetDataCallbackV2 extends GetDataCallback {
        @Override
        public void addToList(AppData info) {
            // The settings request must deliver AppDataV2 objects, or this cast fails.
            advertisementListV2.add((AppDataV2) info);
        }

        @Override
        public void onGetData(ArrayList<AppData> data) {
            advertisementListV2.clear();
            super.onGetData(data);
        }

        @Override
        public void onGetDataError(ERROR_CODE.ErrorInfo error) {
            advertisementListV2.clear();
            super.onGetDataError(error);
        }
    }

    /**
     * Listeners are expected to re-read the counts and red-point state after this broadcast.
     */
    private static void updateUI() {
        BroadcastCenter.getInstance().send(BroadcastId.AdvertisementChange);
    }

}
