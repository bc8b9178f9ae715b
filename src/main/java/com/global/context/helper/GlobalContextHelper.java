/*
 * Process-wide singleton that holds the application Context and answers device, package, network
 * and display queries from it. setContext must be called before the other methods; until then
 * getContext logs an error and returns null, and the methods that check for that return a fallback
 * value. The device id, version code, version name and screen size are fetched on first use and
 * cached in fields. Network, power and keyguard state are read fresh on every call. The device id
 * falls back to a random id persisted in shared preferences.
 */
package com.global.context.helper;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;

import com.fenlabex.utils.MD5;

import java.lang.reflect.Field;
import java.util.UUID;

public class GlobalContextHelper {
    
    // single instance reference
    private static final GlobalContextHelper sSingleton = new GlobalContextHelper();
    
    // application context
    private Context mContext = null;

    /**
     * An empty string, -1 and an empty string mean "not yet loaded"; each getter re-reads while
     * its field still holds that marker.
     */
    private String mDeviceId = "";
    private Integer mVersionCode = -1;
    private String mVersionName = "";

	/**
	 * Both stay 0 until getScreenWidth first reads the display metrics.
	 */
	private int mScreenWidth;

	private int mScreenHeight;

    /**
     * get singleton instance
     * 
     * @return
     */
    public static GlobalContextHelper getSingleton() {
        return sSingleton;
    }

    /**
     * save the application context reference 
     * 
     * @param context
     */
    public void setContext(Context context) {
        // Only the first call takes effect, and the application context is stored rather than the
        // argument, so an Activity passed here is not retained.
        if (this.mContext == null) {
            this.mContext = context.getApplicationContext();
        }
    }

    /**
     * get application context reference 
     * 
     * @return app context reference
     */
    public static Context getContext() {
        // Calls made before setContext still return null; the error log is the only signal.
        if (getSingleton().mContext == null) {
            Log.e(GlobalContextHelper.class.getSimpleName(), "context is null");
        }
        
        return getSingleton().mContext;
    }
    final private String KEY_RAND_UUID_FOR_DEVICE = "genUUID";
    private String genRamdomUUIDasDeviceId(){
    	String uuid;
    	
    	// The id lives in the RANDOM_GEN_DEVICE_ID preferences file, so it stays the same across
    	// launches until app data is cleared.
    	SharedPreferences settings = GlobalContextHelper.getContext().getSharedPreferences("RANDOM_GEN_DEVICE_ID", 0);
    	if (settings.contains(KEY_RAND_UUID_FOR_DEVICE)){
    		uuid = settings.getString(KEY_RAND_UUID_FOR_DEVICE, "");
    	}else{
			// On first run only, a fresh random UUID is passed through MD5.mD5 and committed
			// synchronously, so any later call reads the same value.
			uuid = MD5.mD5(UUID.randomUUID()
					.toString());
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(KEY_RAND_UUID_FOR_DEVICE, uuid);
			editor.commit();
    	}
    	
    	return uuid;
    }
    /**
     * Get the device id (IMEI; falls back to a stored random id when unavailable).
     * 
     * @return
     */
    public String getIMEI() {
        // This call only triggers the null-context log; its result is ignored.
        GlobalContextHelper.getContext();
        // Double-checked, so only the first caller resolves the id; later calls return the cached
        // value without locking.
        if (mDeviceId.equals("")) {
            synchronized (mDeviceId) {
                if (mDeviceId.equals("")) {
                    try {
                        if (mContext == null) {
                            // Returning before the field changes leaves it empty, so a call made
                            // after setContext tries again.
                            return null;
                        }
                        // If getDeviceId returns null, the id keeps this literal "0" and the check
                        // below replaces it with the stored random id. If a later step throws, it
                        // is replaced by the stored random id as well.
                        mDeviceId = "0";
                        TelephonyManager tm = (TelephonyManager) mContext
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        String temp = tm.getDeviceId();
                        if (temp != null)
                            mDeviceId = temp;
                        if (mDeviceId == "0"){
                        	mDeviceId = this.genRamdomUUIDasDeviceId();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // This applies only when the failure came before a real id was stored; an
                        // id already taken from getDeviceId is kept.
                        if (mDeviceId == "0") {
                            mDeviceId = this.genRamdomUUIDasDeviceId();
                        }
                    }
                }
            }
        }
        return mDeviceId;
    }

    /**
     * Get version code.
     * 
     * @return
     */
    public int getVersionCode() {
        int code = 0;

        GlobalContextHelper.getContext();
        if (mVersionCode == -1) {
            synchronized (mVersionCode) {
                if (mVersionCode == -1) {
                    try {
                        if (mContext == null) {
                            // Returns 0 without caching when no context is set; a lookup failure
                            // instead leaves -1 in place, which is returned and retried on the
                            // next call.
                            return code;
                        }
                        Integer temp = mContext.getPackageManager().getPackageInfo(
                                mContext.getPackageName(), 0).versionCode;
                        if (temp != null)
                            mVersionCode = temp;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        code = mVersionCode;

        return code;
    }

    /**
     * Get version name.
     * 
     * @return
     */
    public String getVersionName() {

        GlobalContextHelper.getContext();
        if (mVersionName.equals("")) {
            synchronized (mVersionName) {
                if (mVersionName.equals("")) {
                    try {
                        // A null context and a failed lookup both yield an empty name and leave
                        // the field empty, so the next call retries.
                        if (mContext == null) {
                            return "";
                        }
                        String temp = mContext.getPackageManager().getPackageInfo(
                                mContext.getPackageName(), 0).versionName;
                        if (temp != null)
                            mVersionName = temp;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mVersionName;
    }

    public String getSystemSdkName() {
        // Matches the running SDK_INT against the public constants of Build.VERSION_CODES and
        // returns the first matching constant's name, or null if none matches.
        Field[] fields= Build.VERSION_CODES.class.getFields();
        for(Field field:fields) {
            try {
                // The instance argument is ignored for static fields; a field that is not an int
                // throws and is skipped by the empty catch.
                int value = field.getInt(new Object());
                if(value == Build.VERSION.SDK_INT) {
                    return field.getName();
                }
            } catch(Throwable t) {
            }
        }
        return null;
    }
    
    public boolean isCanAccessNetwork() {
        boolean empty = false;

        GlobalContextHelper.getContext();
        if (mContext != null) {
            ConnectivityManager connec = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo temp = connec.getActiveNetworkInfo();
            // True only with a context set and an active network that reports connected; a network
            // that is still connecting counts as false.
            if (temp != null && temp.isConnected()) {
                empty = true;
            }
        }

        return empty;
    }

    /**
     * 网络类型
     */
    public static enum NetState {
        NoNet, WIFI, CMWAP, CMNET, MOBILE_UNKNOW
    };

    /**
     * 获得网络状态
     * 
     * @return
     */
    public NetState getNetType() {
        // No active network, or any type other than Wi-Fi or mobile, leaves the result as NoNet.
        NetState netType = NetState.NoNet;
        ConnectivityManager connMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = NetState.WIFI;
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {

                String extraInfo = networkInfo.getExtraInfo();
                // The mobile extra info is compared case-insensitively: "cmnet" gives CMNET, any
                // other non-null value gives CMWAP, and null gives MOBILE_UNKNOW.
                if (extraInfo != null) {
                    if (extraInfo.toLowerCase().equals("cmnet")) {
                        netType = NetState.CMNET;
                    } else {
                        netType = NetState.CMWAP;
                    }
                } else {
                    netType = NetState.MOBILE_UNKNOW;
                }
            }
        }

        return netType;
    }

    /**
     * get local mac address
     * 
     * @return
     */
	public String getLocalMacAddress() {
        WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * get local ip address
     * 
     * @return
     */
	public String getLocalIpAddress() {
        WifiManager wifi = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // Formats the int address from WifiInfo as dotted-quad text.
        return Formatter.formatIpAddress(info.getIpAddress());
    }

    
	/**
	 * 获取屏幕宽度信息
	 * @return 像素单位，无需转换
	 */
	public int getScreenWidth(){		
		// Width and height are read together on the first call and cached, so a later rotation or
		// resize is not reflected.
		if(mScreenWidth == 0){
			mScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
			mScreenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		}
		return mScreenWidth;
	}

	public int getScreenHeight(){		
		// Delegates to getScreenWidth, which fills both fields.
		if(mScreenHeight == 0){
			getScreenWidth();
		}
		
		return mScreenHeight;
	}

	public boolean isScreenOn(){
		PowerManager mPowerManager = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
		return mPowerManager.isScreenOn();
	}
	
	public boolean isScreenLocked() { 
	    KeyguardManager mKeyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE); 
	    return mKeyguardManager.inKeyguardRestrictedInputMode(); 
	}
	
	public AudioManager getAudioManager() { 
		return (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	public LayoutInflater getLayoutInflater() { 
		return (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Uses the theme-less Resources.getColor, deprecated on newer platforms, hence the warning
	 * suppression.
	 */
	@SuppressWarnings("deprecation")
	public int getColor(int id) { 
		return getContext().getResources().getColor(id); 
	}
}
