/*
 * Lists the device's system ringtones, plays notification and call sounds, and stores which
 * ringtone the user picked. getRingtoneList reads RingtoneManager's cursor into DigiRingtoneInfo
 * items whose path is a URI string, and playRingtone and playCallRingtone take such a string back,
 * using a bundled raw sound when it is null. Notification playback can be throttled through one
 * static timestamp shared by all callers. The setters and getters store name/path pairs for
 * notification, call and per-chat-session ringtones in preferences scoped to this class through
 * ConfigManager.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.List;

public class DigiRingtoneManager {

    /**
     * Time in milliseconds of the last throttled notification sound; starting at 0 lets the first
     * limited call always play. Only calls with limitSpeed true read or update it.
     */
    private static long lastRingtonePlayTime = 0;

    /**
     * Turns a stored URI string back into a playable Ringtone. RingtoneManager.getRingtone returns
     * null when nothing can be resolved, so callers must null-check the result, as playRingtone
     * does.
     */
    public static Ringtone getRingtoneByUriPath(String uriPath) {
        Ringtone ringtone = null;

        Context ctx = GlobalContextHelper.getContext();

        RingtoneManager ringtoneManager = new RingtoneManager(ctx);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        
        Uri pickedUri = Uri.parse(uriPath);        
        ringtone = RingtoneManager.getRingtone(ctx, pickedUri);
        
        return ringtone;
    }
    
    /**
     * type is one of the RingtoneManager.TYPE_* constants. Returns an empty list when the cursor
     * has no rows, and skips rows without a URI, so the result can be shorter than the cursor.
     */
    public static List<DigiRingtoneInfo> getRingtoneList(int type) {
        Context ctx = GlobalContextHelper.getContext();
        
        List<DigiRingtoneInfo> resArr = new ArrayList<DigiRingtoneInfo>();

        RingtoneManager ringtoneManager = new RingtoneManager(ctx);
        ringtoneManager.setType(type);

        // The manager owns this cursor; it is closed once the loop has copied every row into plain
        // objects.
        Cursor cursor = ringtoneManager.getCursor();
        cursor.getCount();

        int sum = 0;

        while (cursor.moveToNext()) {

            // Columns 0, 1 and 2 are RingtoneManager's ID, TITLE and URI columns.
            String title = cursor.getString(1);

            String path = cursor.getString(2);
            int id = cursor.getInt(0);
            if (path != null) {
                path += "/" + id;

                DigiRingtoneInfo item = new DigiRingtoneInfo();
                item.setName(title);
                item.setPath(path);
                resArr.add(item);

                sum++;
            }
        }
        
        cursor.close();
        return resArr;
    }
    
    /**
     * With limitSpeed, at most one sound plays per second. For example, calls at 1000 ms and 1500
     * ms play only the first, and a call at 2000 ms plays again. A dropped call does not move the
     * timestamp, so drops never extend the window.
     */
    public static void playRingtone(String uriPath, boolean limitSpeed) {
        
        if (limitSpeed) {
            long now = System.currentTimeMillis();
            boolean isCanPlay = (now - lastRingtonePlayTime) >= 1 * 1000;
            if (!isCanPlay) {
                return;
            } else {
                lastRingtonePlayTime = now;
            }
        }

        // A null path means no ringtone was chosen, so the bundled message sound plays on the ring
        // stream instead.
        if (uriPath == null) {
            if (LogUtility.isEnable()) {
                LogUtility.trace("play_hi_ringtone");
            }
            
            Utils.playShortNotifySound(GlobalContextHelper.getContext(), R.raw.message_sound, AudioManager.STREAM_RING);
        } else {
            Ringtone ringtone = getRingtoneByUriPath(uriPath);

            if (ringtone != null) {
                if (LogUtility.isEnable()) {
                    LogUtility.trace("play_hi_ringtone_2");
                }
                
                // The stream type is set before play() so the sound follows the ring volume, the
                // same stream the bundled fallback uses.
                ringtone.setStreamType(AudioManager.STREAM_RING);
                ringtone.play();
            }
        }
    }
    
    /**
     * Null selects the bundled ringing resource; otherwise the string is parsed into a Uri. Both
     * go through Utils.playLongSound, which stopCallRingtone ends through Utils.
     */
    public static void playCallRingtone(String uriPath) {
        
        if (uriPath == null) {
            Utils.playLongSound(R.raw.ringing, false);            
        } else {
            Uri sound = Uri.parse(uriPath);
            Utils.playLongSound(sound, false);
        }
        
    }
    
    public static void stopCallRingtone() {
        Utils.stopPlayTipsSound();
    }
    
    private static final String KEY_NOTI_RINGTONE_NAME = "noti_ringtone_name";
    private static final String KEY_NOTI_RINGTONE_PATH = "noti_ringtone_path";
    
    /**
     * Name and path are written in one commit so they stay paired; commit writes synchronously on
     * the calling thread.
     */
    public static void setNotiRingtonePath(String name, String path) {
        SharedPreferences.Editor editor = ConfigManager.getSingleton().getEditorMySelf(DigiRingtoneManager.class);
        editor.putString(KEY_NOTI_RINGTONE_NAME, name);
        editor.putString(KEY_NOTI_RINGTONE_PATH, path);
        editor.commit();
    }
    /**
     * Returns null when nothing was saved; passing that null path to playRingtone selects the
     * bundled sound.
     */
    public static String getNotiRingtoneName() {
        SharedPreferences preference = ConfigManager.getSingleton().getPreferencesMyself(DigiRingtoneManager.class);
        return preference.getString(KEY_NOTI_RINGTONE_NAME, null);
    }
    public static String getNotiRingtonePath() {
        SharedPreferences preference = ConfigManager.getSingleton().getPreferencesMyself(DigiRingtoneManager.class);
        return preference.getString(KEY_NOTI_RINGTONE_PATH, null);
    }
    
    private static final String KEY_CALL_RINGTONE_NAME = "call_ringtone_name";
    private static final String KEY_CALL_RINGTONE_PATH = "call_ringtone_path";
    
    /**
     * Same paired-write pattern as the notification setting, under separate keys so the two
     * choices are independent.
     */
    public static void setCallRingtonePath(String name, String path) {
        SharedPreferences.Editor editor = ConfigManager.getSingleton().getEditorMySelf(DigiRingtoneManager.class);
        editor.putString(KEY_CALL_RINGTONE_NAME, name);
        editor.putString(KEY_CALL_RINGTONE_PATH, path);
        editor.commit();
    }
    public static String getCallRingtoneName() {
        SharedPreferences preference = ConfigManager.getSingleton().getPreferencesMyself(DigiRingtoneManager.class);
        return preference.getString(KEY_CALL_RINGTONE_NAME, null);
    }
    public static String getCallRingtonePath() {
        SharedPreferences preference = ConfigManager.getSingleton().getPreferencesMyself(DigiRingtoneManager.class);
        return preference.getString(KEY_CALL_RINGTONE_PATH, null);
    }
    
    private static final String KEY_CHAT_RINGTONE_NAME = "chat_ringtone_name";
    private static final String KEY_CHAT_RINGTONE_PATH = "chat_ringtone_path";
    
    /**
     * Keys are suffixed with the type name and session id. For example, a type whose name() is T
     * and session 42 give chat_ringtone_path.T.42, so equal ids under different types keep
     * separate entries.
     */
    public static void setChatRingtonePath(ChatSessionInfo.Type type, int sessionId, String name, String path) {
        SharedPreferences.Editor editor = ConfigManager.getSingleton().getEditorMySelf(DigiRingtoneManager.class);
        editor.putString(KEY_CHAT_RINGTONE_NAME+"."+type.name()+"."+sessionId, name);
        editor.putString(KEY_CHAT_RINGTONE_PATH+"."+type.name()+"."+sessionId, path);
        editor.commit();
    }
    public static String getChatRingtoneName(ChatSessionInfo.Type type, int sessionId) {
        SharedPreferences preference = ConfigManager.getSingleton().getPreferencesMyself(DigiRingtoneManager.class);
        return preference.getString(KEY_CHAT_RINGTONE_NAME+"."+type.name()+"."+sessionId, null);
    }
    /**
     * Returns null for sessions that never had a ringtone set.
     */
    public static String getChatRingtonePath(ChatSessionInfo.Type type, int sessionId) {
        SharedPreferences preference = ConfigManager.getSingleton().getPreferencesMyself(DigiRingtoneManager.class);
        return preference.getString(KEY_CHAT_RINGTONE_PATH+"."+type.name()+"."+sessionId, null);
    }
}
