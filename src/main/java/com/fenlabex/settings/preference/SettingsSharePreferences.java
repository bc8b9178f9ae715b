/*
 * Reads and writes a few boolean flags in one private SharedPreferences file through a single
 * instance created when the class loads. Every call looks the file up again through the
 * application context, so the object itself holds no state and callers never pass a context.
 */
package com.fenlabex.settings.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlabex.view.DigiApplication;

public class SettingsSharePreferences {
    private final static String SHARE_PREFERENCES_XML = "com.fenlabex.settings.preference";
    private final static String SHARE_PREFERENCES_LANDSCAPE_SUPPORT_KEY = "LandscapeSupport";
    /**
     * Returned while the landscape key has never been written.
     */
    private final static boolean SHARE_PREFERENCES_LANDSCAPE_SUPPORT_VALUE_DEFAULT = false;

    /**
     * Created eagerly at class load, so getSingleInstance never returns null and needs no locking.
     */
    private static final SettingsSharePreferences mSingleInstance = new SettingsSharePreferences();

    private SettingsSharePreferences() {
    }

    public static final SettingsSharePreferences getSingleInstance() {
        return mSingleInstance;
    }

    /**
     * The application singleton serves as the context, so no activity is captured by these
     * lookups.
     */
    private static final Context getDefaultContext() {
        return DigiApplication.getSingleton();
    }

    private static final SharedPreferences getSharedPreferences() {
        // MODE_PRIVATE limits the file to this app; the getters and setters all go through this
        // one file name.
        return getDefaultContext().getSharedPreferences(SHARE_PREFERENCES_XML, Context.MODE_PRIVATE);
    }

    public boolean isLandscapeSupported() {
        SharedPreferences settings = getSharedPreferences();
        boolean isLandscapeSupported = settings.getBoolean(SHARE_PREFERENCES_LANDSCAPE_SUPPORT_KEY, SHARE_PREFERENCES_LANDSCAPE_SUPPORT_VALUE_DEFAULT);
        return  isLandscapeSupported;
    }

    public void setLandscapeSupported(boolean isLandscapeSupported) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHARE_PREFERENCES_LANDSCAPE_SUPPORT_KEY, isLandscapeSupported);
        // commit() writes synchronously on the calling thread; its boolean success result is
        // ignored here.
        editor.commit();
    }

    /** Whether the album proxy fetches the first segments of a video before it is played. */
    public boolean isPreloadSegmentEnabled() {
        // Unlike the other flags, this one reads as true until something writes false.
        return getSharedPreferences().getBoolean("PreloadSegment", true);
    }

    /** Whether the cloud album lists screenshots too. */
    public boolean isVideoAlbumShowScreenshot() {
        return getSharedPreferences().getBoolean("VideoAlbumShowScreenshot", false);
    }

    public void setVideoAlbumShowScreenshot(boolean show) {
        // These keys are inline literals rather than constants, so the getter and setter must keep
        // the same spelling.
        getSharedPreferences().edit().putBoolean("VideoAlbumShowScreenshot", show).commit();
    }
}
