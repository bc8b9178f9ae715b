/*
 * Keeps one shared copy of the device's city, region, country and coordinates, fetched from the
 * network by NetworkEngine.getCityInfo. status moves 0 to 1 when a request starts, then to 2 on a
 * usable reply or back to 0 on failure. init or start begins a request, and reload also lets
 * callers register an Android Handler to be told when it ends. Each getter returns null until
 * status is 2.
 */
package com.fenlabex.location;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.view.DigiApplication;

public class LocationFromHttp {

    public int status = 0;//0, 1 loading, 2 done;
	public String JsoStr = null;
	private String fcode = null;
	private String country_name = null;
	private String country_code = null;
	private String latitude = null;
	private String longitude = null;
	private String region_name = null;
	private String region_code = null;
	private String city = null;
	private FastJSONObject cityInfo = null;
	private Handler hdl = null;
	/**
	 * Holds handlers displaced by a later reload call, so each still gets its single message when
	 * the running request ends.
	 */
	private final List<Handler> pending = new ArrayList<Handler>();
	private Context context;
	
    public boolean hasResult() {
    	if (status != 2)
    		return false;
    	return true;
    }

    public String getLatitude() {
    	if (status != 2)
    		return null;
    	return latitude;
    }

    public String getLongitude() {
    	if (status != 2)
    		return	null;	
    	return longitude;
    }

    public String getCityName() {
    	if (status != 2)
    		return	null;
    	return city;
    }

    public String getCountryName() {
    	if (status != 2)
    		return	null;
    	return country_name;
    }

    public String getCountryCode() {
    	if (status != 2)
    		return	null;
    	return country_code;
    }

    public FastJSONObject getCityInfo() {
    	if (status != 2)
    		return	null;
    	return cityInfo;
    }

    public String getRegionName() {
    	if (status != 2)
    		return	null;
    	return region_name;
    }

    public String getRegionCode() {
    	if (status != 2)
    		return	null;
    	return region_code;
    }

    /**
     * Empty parts are skipped. For example, city "Lyon", region "" and country "France" give
     * "Lyon, France".
     */
    public String getLocationName() {
    	if (status != 2)
    		return	null;
    	
    	StringBuilder sb = new StringBuilder();
    	if (city.length() > 0) {
    		sb.append(city);
    		sb.append(", ");
    	}
    	
    	if (region_name.length() > 0) {
    		sb.append(region_name);
    		sb.append(", ");
    	}
    	
    	sb.append(country_name);
    	
    	return sb.toString();
    }

    public DigiApplication getApp() {
        return (DigiApplication)context.getApplicationContext();
    }
    
    public void init(Context cxt) {
    	context = cxt;
    	start();
    }
    
    private LocationFromHttp() {
    }
    /**
     * init must run before getApp, because context stays null until then.
     */
    private static final LocationFromHttp instance = new LocationFromHttp();
    public static synchronized LocationFromHttp getInstance() {
    	return instance;
    }
    
    /**
     * Resetting to 0 forces a fresh request even after a result is held. The handler gets one
     * message when that request ends. While a request is loading, the handler waits for it instead.
     */
    public synchronized void reload(Handler handler) {
    	if (status != 1)
    		status = 0;
    	// Passing the same handler again does not queue it, so it still gets only one message.
    	if (hdl != null && hdl != handler)
    		pending.add(hdl);
    	hdl = handler;
    	start();
    }
    
    public synchronized void start() {
	    // Only state 0 starts a request. While one is loading, or after a success, this does
	    // nothing, so at most one request runs at once.
	    if (status == 0) {
	    	status = 1;
	    	new getCityInfoTask().execute();
	    }
    }
	
    class getCityInfoTask {
	    protected void doInBackground(String... info) {
	    	// The reply arrives through onFinish, which hands it to onPostExecute.
	    	NetworkEngine.getSingleton().getCityInfo(new DigiJsonHttpResponseHandler() {
					@Override
					public void onFinish(FastJSONObject content) {
				    	onPostExecute(content);
					}
	    	});
	    	 
	    }
	     
	    protected void onPostExecute(FastJSONObject result) {
	    	if (result != null && !ERROR_CODE.hasSystemErrorCode(result)) {
	    		cityInfo = result; 
	    		// Missing keys become empty strings, so getLocationName can test lengths without
	    		// null checks.
	    		fcode = result.optString("fcode", "");
	    		latitude = result.optString("latitude", "");
	    		longitude = result.optString("longitude", "");
	    		city = result.optString("city", "");
	    		
	    		FastJSONObject obj;
	    		obj = result.optJSONObject("country");
	    		if ( obj != null) {
	    			country_name = obj.optString("name", "");
	    			country_code = obj.optString("code", "");
	    		} else {
	    			country_name = "";
	    			country_code = "";	    			
	    		}
	    		
	    		obj = result.optJSONObject("region");
	    		if ( obj != null) {
	    			region_name = obj.optString("name", "");
	    			region_code = obj.optString("code", "");
	    		} else {
	    			region_name = "";
	    			region_code = "";
	    		}
	    		
	    		JsoStr = result.toString();
	    		status = 2;
	    	} else {
	    		// Going back to 0 lets the next start or reload retry. Values from an earlier
	    		// success stay in the fields, but the getters hide them.
	    		status = 0;
	    	}
	    	
	    	// Handlers are told only after status is final, so they read the new state. The lock
	    	// keeps this in step with reload changing hdl and pending.
	    	synchronized (LocationFromHttp.this) {
	    		for (Handler h : pending)
	    			h.sendEmptyMessage(0);
	    		pending.clear();
	    		if (hdl != null) {
	    			hdl.sendEmptyMessage(0);
	    			hdl = null;
	    		}
	    	}

	    }
	    
	    public void execute() {
	    	doInBackground();
	    }
    }
}
