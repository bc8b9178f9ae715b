/*
 * Keeps one shared record of the device's service region ("cn", "ap", "eu" or "use") and gives
 * static and instance ways to read it. The region comes from a table that maps two-letter country
 * codes to regions. At construction the region is seeded from the default locale's country. Later,
 * getAreaCodeFormIP asks NetworkEngine for city info. When the reply names a country whose region
 * differs from the stored one, it replaces the region, rebuilds the API root URL, resets the SPDY
 * connection and closes the notification socket.
 */
package com.fenlabex.utils;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.NotificationThread;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.Http;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Locale;

public class DataCenter {

	/**
	 * Created when the class loads. getDataCenter, areaCode and isChina all read this one
	 * instance.
	 */
	private static final DataCenter sDataCenter = new DataCenter();
	/**
	 * Seeded in the constructor and replaced by a successful IP lookup. Because getAreaCode falls
	 * back to "use", it is not null once construction ends.
	 */
	public String areaCodeFormIP=null;
	/**
	 * Raw country code from the last successful lookup. It is null before any reply, and "" if the
	 * reply's country object has no code.
	 */
	public String countryCodeFormIP=null;
	/**
	 * Keys are upper-case two-letter country codes. initAreaCode fills it once, and the code never
	 * changes it after that.
	 */
	private HashMap<String, String> mapAreaToCode = new HashMap<String, String>(); 
    
    public DataCenter() {
    	// The table must be filled before getAreaCode reads it. The stored region is still null
    	// here, so getAreaCode takes the locale branch: locale country "DE" gives "eu", and "BR",
    	// which is not in the table, gives "use".
    	initAreaCode();
    	areaCodeFormIP = getAreaCode();

    }
    
    
	public static DataCenter getDataCenter() {
		return sDataCenter;
	}
	
	public static String areaCode() {
		return sDataCenter.getAreaCode();
	}
	
	public static Boolean isChina() {
		return sDataCenter.isAreaChina();
	}
	
	/**
	 * Exact, case-sensitive match on "cn". For example, a device mapped from "HK" holds "ap" and
	 * gets false.
	 */
	public Boolean isAreaChina() {
		if (areaCodeFormIP!=null)
		{
			if(areaCodeFormIP.equals("cn"))
				return true;
			else
				return false;
		}else
		{
			String sLocalCountry = Locale.getDefault().getCountry();
			if(sLocalCountry.equals("CN"))
				return true;
			else
				return false;
		}
	}
	
	
	
	/**
	 * A stored region wins. Otherwise the locale country is looked up, and an unlisted or empty
	 * country yields "use".
	 */
	public String getAreaCode() {
		String strAreaCode = null;
		if (areaCodeFormIP!=null)
		{
			strAreaCode = areaCodeFormIP;
		}
		else{
	    	String sLocalCountry = Locale.getDefault().getCountry();
	    	
	    	strAreaCode = mapAreaToCode.get(sLocalCountry);
	    	
	    	if(TextUtils.isEmpty(strAreaCode))
	    		strAreaCode = "use";
		}
	    return strAreaCode;
	}
	
	
	/**
	 * Uses the same table and fallback as getAreaCode. Keys are upper-case, so "cn" gives "use"
	 * while "CN" gives "cn". A null code also misses the HashMap and gives "use".
	 */
	public String areaCodeFromCountryCode(String countryCode){
	
    	String strAreaCode = mapAreaToCode.get(countryCode);
    	
    	if(TextUtils.isEmpty(strAreaCode))
    		strAreaCode = "use";
	    return strAreaCode;	
	}


	
    /**
     * Countries not listed here get "use" from the callers' fallback, so the "US" entry gives the
     * same result as the fallback.
     */
    private  void  initAreaCode()
    {
    	// CN
    	mapAreaToCode.put("CN", "cn");
    	
    	// Asia
    	mapAreaToCode.put("AS", "ap");
    	mapAreaToCode.put("AU", "ap");
    	mapAreaToCode.put("BN", "ap");
    	mapAreaToCode.put("KH", "ap");
    	mapAreaToCode.put("HK", "ap");
    	mapAreaToCode.put("ID", "ap");
    	mapAreaToCode.put("JP", "ap");
    	mapAreaToCode.put("KP", "ap");
    	mapAreaToCode.put("KR", "ap");
    	mapAreaToCode.put("LA", "ap");
    	mapAreaToCode.put("MO", "ap");
    	mapAreaToCode.put("MY", "ap");
    	mapAreaToCode.put("MN", "ap");
    	mapAreaToCode.put("MM", "ap");
    	mapAreaToCode.put("NZ", "ap");
    	mapAreaToCode.put("PG", "ap");
    	mapAreaToCode.put("PH", "ap");
    	mapAreaToCode.put("SG", "ap");
    	mapAreaToCode.put("TW", "ap");
    	mapAreaToCode.put("TH", "ap");
    	mapAreaToCode.put("TL", "ap");
    	mapAreaToCode.put("VN", "ap");
    	
    	// Europe
    	mapAreaToCode.put("AL", "eu");
    	mapAreaToCode.put("AD", "eu");
    	mapAreaToCode.put("AM", "eu");
    	mapAreaToCode.put("AT", "eu");
    	mapAreaToCode.put("AZ", "eu");
    	mapAreaToCode.put("BY", "eu");
    	mapAreaToCode.put("BE", "eu");
    	mapAreaToCode.put("BA", "eu");
    	mapAreaToCode.put("BG", "eu");
    	mapAreaToCode.put("HR", "eu");
    	mapAreaToCode.put("CY", "eu");
    	mapAreaToCode.put("CZ", "eu");
    	mapAreaToCode.put("DK", "eu");
    	mapAreaToCode.put("EE", "eu");
    	mapAreaToCode.put("FI", "eu");
    	mapAreaToCode.put("FR", "eu");
    	mapAreaToCode.put("GE", "eu");
    	mapAreaToCode.put("DE", "eu");
    	mapAreaToCode.put("GR", "eu");
    	mapAreaToCode.put("HU", "eu");
    	mapAreaToCode.put("IS", "eu");
    	mapAreaToCode.put("IE", "eu");
    	mapAreaToCode.put("IT", "eu");
    	mapAreaToCode.put("KZ", "eu");
    	mapAreaToCode.put("LV", "eu");
    	mapAreaToCode.put("LI", "eu");
    	mapAreaToCode.put("LT", "eu");
    	mapAreaToCode.put("LU", "eu");
    	mapAreaToCode.put("MK", "eu");
    	mapAreaToCode.put("MT", "eu");
    	mapAreaToCode.put("MD", "eu");
    	mapAreaToCode.put("MC", "eu");
    	mapAreaToCode.put("ME", "eu");
    	mapAreaToCode.put("NL", "eu");
    	mapAreaToCode.put("NO", "eu");
    	mapAreaToCode.put("PL", "eu");
    	mapAreaToCode.put("PT", "eu");
    	mapAreaToCode.put("RO", "eu");
    	mapAreaToCode.put("RU", "eu");
    	mapAreaToCode.put("SM", "eu");
    	mapAreaToCode.put("RS", "eu");
    	mapAreaToCode.put("SK", "eu");
    	mapAreaToCode.put("SI", "eu");
    	mapAreaToCode.put("ES", "eu");
    	mapAreaToCode.put("SE", "eu");
    	mapAreaToCode.put("CH", "eu");
    	mapAreaToCode.put("TR", "eu");
    	mapAreaToCode.put("UA", "eu");
    	mapAreaToCode.put("GB", "eu");
    	mapAreaToCode.put("VA", "eu");
    	
    	// USE
    	mapAreaToCode.put("US", "use");
    	
    }
	

	
	/**
	 * Returns at once. The fields change only later, inside the response callback, and only when a
	 * usable reply arrives.
	 */
	public void getAreaCodeFormIP()
	{
		Log.d("DataCenter", "DataCenter getAreaCodeFormIP");
		NetworkEngine.getSingleton().getCityInfo(new DigiJsonHttpResponseHandler() {
			
			@Override
			public void onFinish(FastJSONObject response) {
				// A missing reply or a system error code leaves both stored codes as they were.
				if (response == null || ERROR_CODE.hasSystemErrorCode(response)) { 
    				return;
    			}
				
    			
    			FastJSONObject data = response.optJSONObject("country");
    			if (data != null) {
					// A reply without a code stores "" and maps to "use".
					String tmpCountryCode = data.optString("code", "");

					Log.d("DataCenter","旧国家: "+countryCodeFormIP+" 新国家: "+tmpCountryCode);
					countryCodeFormIP = tmpCountryCode;
					
					String tmpCode = areaCodeFromCountryCode(tmpCountryCode);
					// Reconnects only on a real region change. For example, if "eu" is stored and
					// the reply says "FR", nothing happens; if the reply says "JP", the region
					// becomes "ap" and the steps below run.
					if (areaCodeFormIP==null||!tmpCode.equals(areaCodeFormIP))
					{
						Log.d("DataCenter","旧区域: "+areaCodeFormIP+" 新区域: "+tmpCode);
						// The new region is stored before the URL is rebuilt and the connections
						// are reset.
						areaCodeFormIP = tmpCode;
						NetworkEngine.getSingleton().api_rootUrl = AVC.getApiHost() + "/api.php";
						Http.resetSPDYConnection();
						// Runs closeSocket through an AsyncTask so that it happens off the thread
						// running this callback.
						new AsyncTask<Void, Void, Void>(){
							protected Void doInBackground(Void... params) {
								NotificationThread.getSingleton().closeSocket();
								return null;
							}
						}.execute();
						Log.d("DataCenter","重连channel");
					}
    			}
			}
		});
	}

}
