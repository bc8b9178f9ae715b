/*
 * Finds the device's position by falling back through several sources and hands each result to an
 * MLocationListener. The asynchronous chain starts in requestLongtidueAndLatidue: a background
 * task tries an APN lookup, then a wifi lookup. If neither gives a usable fix, requestGPSAddress
 * registers GPS and network listeners and starts a two-second timer that polls last-known
 * positions until a fresh one appears or gps_timeout passes. Network and listener fixes pass
 * through an AddressTask reverse lookup before delivery. Blocking variants poll on the calling
 * thread instead, and all paths append progress text to szLogInfo and share gpsNewTask's latest
 * resolved fix.
 */
package com.fenlabex.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.FastJSONArray;
import com.fenlabex.utils.HttpConnectionCallback;
import com.fenlabex.utils.HttpConnectionUtil;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

/**
 * Although it extends Activity, it is built through its constructor and reaches system services
 * and preferences only through the Activity passed in.
 */
public class LocationInfo extends Activity {
    private Activity context;

    private MLocationListener locationListener;
    private LocationManager locationManager;
    private LocationListener locatListener;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms; onTimeup ignores last-known fixes older than this until the
     * GPS timeout has passed.
     */
    public static long location_expire_time = 30*60*1000; // ms

    Timer timer;
    TimerTask task;
    /**
     * Last wifi fix, kept even when its accuracy was rejected, so it can serve as the final
     * fallback in GetLocationTask and onTimeup.
     */
    IAddressTask.MLocation wifiLocation;
    /**
     * Set by startTimer; onTimeup measures gps_timeout from this instant.
     */
    private long gpsStartCheckTime;
    /**
     * The running background lookup, either the APN/wifi task or a reverse lookup; removeGpsUpdate
     * cancels it and onPostExecute clears it.
     */
    private GetLocationByApnNetworkTask apnTask;

    public LocationInfo(Activity context, MLocationListener locationListener) {
        super();
        this.context = context;
        this.locationListener = locationListener;
    }

    /**
     * Only the give-up check in onTimeup reads this, on every tick, so a change takes effect
     * during a run already in progress.
     */
    public void setGpsTimeout(long timeout_val_in_ms) {
        gps_timeout =  timeout_val_in_ms;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Parses the "longitude,latitude,time" string written by saveCachedLocation, e.g.
     * "12.5,41.9,1000" gives Longitude 12.5, Latitude 41.9, time 1000. Returns null when nothing
     * is stored or fewer than three fields are present; a non-numeric field throws
     * NumberFormatException.
     */
    public IAddressTask.MLocation getCachedLocation(Context cxt) {
        IAddressTask.MLocation location = null;
        SharedPreferences settings = cxt.getSharedPreferences("com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
        String szLoc = settings.getString("LOCAL_LAST_KNOWN_LOCATION", null);

        if(szLoc != null) {
            String[] xvals = szLoc.split(",");
            if(xvals.length >= 3) {
                location = new IAddressTask.MLocation();
                location.Longitude = Double.parseDouble(xvals[0]);
                location.Latitude = Double.parseDouble(xvals[1]);
                location.time = Long.parseLong(xvals[2]);
            }
        }
        return location;
    }

    public void saveCachedLocation(Context cxt, IAddressTask.MLocation loc) {
        // save last known location.
        SharedPreferences settings = cxt.getSharedPreferences("com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        // Field order must stay longitude, latitude, time to match the parsing in
        // getCachedLocation.
        String szloc = loc.Longitude + "," + loc.Latitude + "," + loc.time;
        ed.putString("LOCAL_LAST_KNOWN_LOCATION", szloc);
        // commit writes synchronously, so the value is stored before this method returns.
        ed.commit();
    }
    public void clearCachedLocation(Context cxt) {
        // clear last known location.
        SharedPreferences settings = cxt.getSharedPreferences("com.fenlabex.HISTORY_DATA", Context.MODE_PRIVATE);
        settings.edit().remove("LOCAL_LAST_KNOWN_LOCATION").commit();
    }
    /**
     * gpsInit creates the manager and listener only on its first call. Clearing the shared
     * mLocation stops a previous run's fix from ending the new poll loop at once.
     */
    public void GetLocation() {
        gpsInit();
        gpsNewTask.mLocation = null;
        GetLocationTask getLocation = new GetLocationTask();
        getLocation.execute();
    }

    /**
     * Uses its own GpsNewTask rather than the shared field, so it does not disturb other runs.
     * Spins on the calling thread and returns null if no location arrives within 60 s.
     */
    public IAddressTask.MLocation GetLocationAccurate()
    {
        GpsNewTask gpsNewTask = new GpsNewTask();
        GpsTask gpstask = new GpsTask(context, gpsNewTask, 30*1000);
        long last_shaketime = System.currentTimeMillis();
        gpstask.execute();
        // busy-wait until the GPS task resolved a location or 60 s have passed
        while ((System.currentTimeMillis() - last_shaketime < 60*1000) && gpsNewTask.mLocation == null)
        {

        }
        return gpsNewTask.mLocation;
    }

    private String nearPlaces;
    /**
     * Builds a Places search for a 500 m radius around the point, latitude first. The '|'-joined
     * type list is URL-encoded (each '|' becomes %7C), and the language comes from the default
     * locale, e.g. "en_US". The response goes to the callback asynchronously.
     */
    public void getNearPlaces(IAddressTask.MLocation location, HttpConnectionCallback httpConnCallBack) {
        FastJSONArray types = new FastJSONArray();

        HttpConnectionUtil httpObj = new HttpConnectionUtil();
        String sUrl = "https://maps.googleapis.com/maps/api/place/search/json?location=";
        sUrl += location.Latitude;
        sUrl += ",";
        sUrl += location.Longitude;
        String strTypes = "food|bakery|cafe|bar|bank|church|clothing_store|hospital|library|store|university|park|bus_station";
        strTypes = URLEncoder.encode(strTypes);
        sUrl += "&radius=500&types=";
        sUrl += strTypes;
        sUrl += "&sensor=false&key=YOUR_API_KEY&language=";
        sUrl += Locale.getDefault().toString();

        httpObj.asyncConnect(sUrl, HttpConnectionUtil.HttpMethod.GET, httpConnCallBack);
	}
	
    public String getNearPlaces() {
        return nearPlaces;
    }

	/**
	 * Holds text accumulated over every run; the shown code only appends to it.
	 */
	public String getLogInfo()
    {
        return  szLogInfo;
    }
    private String szLogInfo = "";
    /**
     * Tries APN, then wifi, then polls the network provider's last-known position for up to 60 s,
     * and delivers the outcome in onPostExecute.
     */
    private class GetLocationTask extends
            AsyncTask<Void, Void, IAddressTask.MLocation> {

        @Override
        protected IAddressTask.MLocation doInBackground(Void... params) {
            IAddressTask.MLocation location = null;
            // Stays null if the constructor throws, which is why the catch checks it.
            AddressTask addressTask = null;
            try {
                szLogInfo += "正在使用APN进行定位\r\n";
                addressTask = new AddressTask(context, 1);
                location = addressTask.doApnPost();
                szLogInfo += addressTask.getLogInfo();
            } catch (Exception e) {
                if (addressTask != null){
                    szLogInfo += addressTask.getLogInfo();
                }
            }

            if (location == null) {
                try {
                    szLogInfo += "APN定位失败，改用wifi定位进行定位\r\n";
                    // Reuses the AddressTask created for the APN step.
                    location = addressTask.doWifiPost();
                    szLogInfo += addressTask.getLogInfo();
                } catch (Exception e) {
                    if (addressTask != null){
                        szLogInfo += addressTask.getLogInfo();
                    }
                }
                // Reset so a fix from an earlier run cannot become this run's fallback.
                wifiLocation = null;
                if (location != null) {
                    szLogInfo += "WIFI定位成功，位置信息为：" + location.toString() + "\r\n";

                    wifiLocation = location;

                    // Accuracy is a string. For example, "1500" is accepted at once, while
                    // "25000", an empty value or null falls through to polling.
                    if (wifiLocation.Accuracy != null && wifiLocation.Accuracy.length() > 0 && Double.parseDouble(wifiLocation.Accuracy) < 20000)
                        return location;
                }

                szLogInfo += "开始使用GPS进行定位\r\n";
                long last_shaketime = System.currentTimeMillis();
                Location locat;
                // Polls without sleeping. Every non-null network position triggers gpsConnected,
                // which blocks until the reverse lookup completes.
                while ((System.currentTimeMillis() - last_shaketime < 60*1000)) {
                    locat = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if ((locat != null)){
                        if(gpsNewTask != null) {
                            gpsNewTask.gpsConnected(transData(locat));
                        }
                    }

                    // Set either by the gpsConnected call above or by the GPS listener registered
                    // in onPreExecute.
                    if(gpsNewTask.mLocation != null) {
                        szLogInfo += "GPS定位成功,位置信息为：" + gpsNewTask.mLocation.toString();
                        return gpsNewTask.mLocation;
                    }
                }
                // After 60 s without a result, returns the wifi fix even if its accuracy was
                // rejected, or null.
                return wifiLocation;
            } else {
                szLogInfo += "APN定位成功，位置信息为：" +  location.toString() + "\r\n";
            }

            return location;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread and asks for GPS updates every 5 s. It is skipped when
            // gpsInit found GPS disabled, because locatListener then stays null.
            if (locationManager != null && locatListener != null) {
                locationManager.requestLocationUpdates("gps", 5000, 0,
                        locatListener);
            }
        }

        @Override
        protected void onPostExecute(IAddressTask.MLocation result) {
            // The result may be null when every source failed, so the listener must handle null.
            locationListener.doLocation(result);

            if (locationManager != null && locatListener != null) {

                locationManager.removeUpdates(locatListener);
            }
        }

    }

    /**
     * Limits getLocationBlock to sending one network position for reverse lookup per run.
     */
    private Boolean bHasSend = false;
    /**
     * mLocation is shared by every polling loop and is cleared when GetLocation or
     * getLocationBlock starts a run.
     */
    private GpsNewTask gpsNewTask = new GpsNewTask();
    /**
     * Default 30 s; can be changed through setGpsTimeout.
     */
    private long gps_timeout = 30000;

    /**
     * Turns raw coordinates into an address-resolved MLocation and stores it in mLocation, which
     * the polling loops watch.
     */
    public class GpsNewTask implements GpsTaskCallBack
    {
        public IAddressTask.MLocation mLocation;

        public GpsNewTask()
        {
            super();
        }

        @Override
        public void gpsConnected(GpsTask.GpsData gpsdata) {
            GetLocationByGPS location3 = new GetLocationByGPS();
            location3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gpsdata);
            try {
                mLocation = location3.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void gpsConnectedTimeOut() {

        }
    }

    /**
     * Copies the Android Location fields into GpsData and appends a log line on every call, so
     * repeated polls log repeatedly.
     */
    private GpsTask.GpsData transData(Location location)
    {
        szLogInfo += "GPS获取坐标成功，发送坐标向网络请求具体街道信息。\r\n";
        GpsTask.GpsData gpsData = new GpsTask.GpsData();
        gpsData.setAccuracy(location.getAccuracy());
        gpsData.setAltitude(location.getAltitude());
        gpsData.setBearing(location.getBearing());
        gpsData.setLatitude(location.getLatitude());
        gpsData.setLongitude(location.getLongitude());
        gpsData.setSpeed(location.getSpeed());
        gpsData.setTime(location.getTime());

        return gpsData;
    }
    /**
     * Does network I/O on the calling thread; GetLocationByApnNetworkTask runs it in the
     * background. Returns the APN fix if there is one, otherwise the wifi fix only when its
     * accuracy is below 20000, otherwise null.
     */
    public IAddressTask.MLocation getApnAndNetworkLocationBlock()
    {
        IAddressTask.MLocation location = null;
        AddressTask addressTask = null;
        try {
            szLogInfo += "正在使用APN进行定位\r\n";
            addressTask = new AddressTask(context, 1);
            location = addressTask.doApnPost();
            szLogInfo += addressTask.getLogInfo();
        } catch (Exception e) {
            if (addressTask != null){
                szLogInfo += addressTask.getLogInfo();
            }
        }

        if (location != null)
        {
            szLogInfo += "APN定位成功，位置信息为：" +  location.toString() + "\r\n";
        }
        else
        {
            try {
                szLogInfo += "APN定位失败，改用wifi定位进行定位\r\n";
                // Wifi lookups use AddressTask mode 2; APN uses mode 1.
                addressTask = new AddressTask(context, 2);
                location = addressTask.doWifiPost();
                szLogInfo += addressTask.getLogInfo();
            } catch (Exception e) {
                if (addressTask != null) {
                    szLogInfo += addressTask.getLogInfo();
                }
            }

            if (location != null) {
                // Stored before the accuracy check, so onTimeup can still deliver a rejected wifi
                // fix when it gives up.
                wifiLocation = location;

                szLogInfo += "WIFI定位成功，位置信息为：" + location.toString() + "\r\n";

                if (wifiLocation.Accuracy != null && wifiLocation.Accuracy.length() > 0 && Double.parseDouble(wifiLocation.Accuracy) < 20000)
                    return location;
            }
            return null;
        }

        return location;
    }
    /**
     * Needs GPS enabled and polls for up to 60 s, sleeping 1 s between checks. It should run off
     * the main thread, since the listener's callbacks are posted to the main looper and could not
     * run while this loop sleeps there.
     */
    public IAddressTask.MLocation getLocationBlock()
    {
        IAddressTask.MLocation location = getApnAndNetworkLocationBlock();

        if(location == null) {
            // gps
            szLogInfo += "开始使用GPS进行定位\r\n";
            // Cleared so a fix from an earlier run does not end the loop immediately.
            gpsNewTask.mLocation = null;
            LocationManager locationManager;
            try {
                locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                LocationListener locatListener = new LocationListener() {
                    public void onStatusChanged(String provider, int status,
                                                Bundle extras) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onProviderDisabled(String provider) {
                    }

                    public void onLocationChanged(Location l) {
                        gpsNewTask.gpsConnected(transData(l));
                    }
                };

                locationManager.requestLocationUpdates("gps", 5000, 0,
                        locatListener, Looper.getMainLooper());
                long last_shaketime = System.currentTimeMillis();
                Location locat;
                bHasSend = false;
                while ((System.currentTimeMillis() - last_shaketime < 60*1000))
                {
                    locat = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // Registering the same listener again replaces its earlier request. Each pass
                    // therefore leaves a single request at 60 s / 1 m in place of the initial 5 s
                    // / 0 m.
                    locationManager.requestLocationUpdates("gps", 60 * 1000, 1, locatListener, Looper.getMainLooper());
                    // Only the first non-null network position is sent for reverse lookup; later
                    // passes just wait for mLocation.
                    if ((locat != null) && gpsNewTask != null && !bHasSend){
                        szLogInfo += "已通过GPS获取到坐标信息，坐标为：lat=" + locat.getLatitude() + "  Lng=" + locat.getLongitude() + "开始发送坐标到google解析坐标\r\n";
                        gpsNewTask.gpsConnected(transData(locat));
                        bHasSend = true;
                    }

                    if(gpsNewTask.mLocation == null)
                    {
                        try { Thread.sleep(1000); }catch (InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        szLogInfo += "GPS定位成功,位置信息为：" + gpsNewTask.mLocation.toString();
                        break;
                    }
                }
                // Unregisters the listener whether or not a fix was found.
                locationManager.removeUpdates(locatListener);
                if((gpsNewTask.mLocation == null))
                {
                    szLogInfo += "GPS定位失败，请检查您的网络连接或对应服务是否开启，定位结束";
                }

                return (gpsNewTask.mLocation);
            }
            else
            {
                szLogInfo += "GPS定位未开启，定位失败，定位结束。\r\n";
                return null;
            }
        }
        return location;
    }
    /**
     * Does nothing once locationManager is set. The listener is created only when GPS is enabled,
     * and it unregisters itself after its first fix.
     */
    private void gpsInit() {

        if (locationManager == null) {
            try{
                locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
            }catch(Exception ex){
                ex.printStackTrace();
                return;
            }

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                szLogInfo += "GPS定位未开启，转而使用其它定位方式。\r\n";
            } else {
                locatListener = new LocationListener() {
                    public void onStatusChanged(String provider, int status,
                                                Bundle extras) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onProviderDisabled(String provider) {
                    }

                    public void onLocationChanged(Location l) {
                        gpsNewTask.gpsConnected(transData(l));
                        locationManager.removeUpdates(locatListener);
                    }
                };
            }
        }
    }

    /**
     * Stops the GPS listener and cancels any background lookup with interruption. locatListener is
     * only ever set after locationManager has been obtained, so the manager is non-null here.
     */
    public void removeGpsUpdate() {

        if (locatListener != null) {
            locationManager.removeUpdates(locatListener);
            locatListener = null;
        }
        if(apnTask != null)
        {
            apnTask.cancel(true);
            apnTask = null;
        }
    }

    /**
     * Hands a non-null result to the listener; a null result moves on to the GPS phase.
     */
    private class GetLocationByApnNetworkTask extends
            AsyncTask<Void, Void, IAddressTask.MLocation> {
        @Override
        protected IAddressTask.MLocation doInBackground(Void... params) {
            return getApnAndNetworkLocationBlock();
        }

        @Override
        protected void onPostExecute(IAddressTask.MLocation result) {
            if (result != null) {
                if (locationListener != null) {
                    locationListener.doLocation(result);
                }
            } else {
                requestGPSAddress();
            }
            apnTask = null;
        }
    }

    /**
     * The reverse lookup of a fix is network I/O, so it runs off the main thread as apnTask: its
     * result is delivered as the APN task's is, and removeGpsUpdate cancels it.
     */
    private void lookUpAddress(final IAddressTask.MLocation loc) {
        // Inherits onPostExecute, so a null result from doGpsPost would restart the GPS phase
        // through requestGPSAddress.
        apnTask = new GetLocationByApnNetworkTask() {
            @Override
            protected IAddressTask.MLocation doInBackground(Void... params) {
                try {
                    // The reverse lookup replaces the bare coordinates. If it throws, the
                    // coordinate-only fix is still delivered.
                    return new AddressTask(context, 0).doGpsPost(new Double(loc.Latitude), new Double(loc.Longitude));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return loc;
            }
        };
        apnTask.execute();
    }

    /**
     * Runs on the handler's thread every 2 s. It checks the network last-known position first,
     * which is reverse-looked-up, then the GPS one, which is delivered as is. For example, with
     * gps_timeout 30000 the first tick after 30 s sets shouldGiveUp, and any last-known position
     * is then accepted regardless of age.
     */
    private void onTimeup() {
        if (locationManager != null) {
            // 网络定位结果
            Location locat = null;

            Boolean shouldGiveUp = false;
            if(System.currentTimeMillis() - gpsStartCheckTime > gps_timeout)
                shouldGiveUp = true;

            locat = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // For example, a fix 10 min old (600,000 < 1,800,000 ms) is accepted, while a
            // 40-min-old one waits for the give-up.
            if (locationListener != null && locat != null && (System.currentTimeMillis() - locat.getTime() < location_expire_time || shouldGiveUp)) {
                IAddressTask.MLocation loc = new IAddressTask.MLocation();
                loc.Longitude = locat.getLongitude();
                loc.Latitude = locat.getLatitude();
                loc.time = locat.getTime();

                // Must come before lookUpAddress. removeGpsUpdate cancels apnTask, so calling it
                // afterwards would cancel the new lookup; removing the timer also stops a second
                // tick from delivering again.
                removeGpsUpdate();
                removeTimer();
                lookUpAddress(loc);
                return;
            }

            // gps定位结果
            locat = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (locationListener != null && locat != null && ((System.currentTimeMillis() - locat.getTime() < location_expire_time) || shouldGiveUp)) {
                IAddressTask.MLocation loc = new IAddressTask.MLocation();
                loc.Longitude = locat.getLongitude();
                loc.Latitude = locat.getLatitude();
                loc.time = locat.getTime();

                locationListener.doLocation(loc);
                removeGpsUpdate();
                removeTimer();
                return;
            }

            // When no fresh fix is found and the timeout has not passed, nothing happens and the
            // timer keeps ticking.
            if (shouldGiveUp){
                removeGpsUpdate();
                removeTimer();
                if (locationListener != null) {
                    // wifiLocation may be null here, so the listener can receive null.
                    locationListener.doLocation(wifiLocation);
                }
            }
        }
    }

    /**
     * Nulling the reference makes repeated calls no-ops.
     */
    public void removeTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Resets the timeout clock. The first tick comes after 100 ms, then every 2000 ms on the
     * Timer's own thread, so ticks are posted to the handler instead of calling onTimeup directly.
     */
    public void startTimer() {
        gpsStartCheckTime = System.currentTimeMillis();
        task = new TimerTask() {
            public void run() {
                // need handler for thread to access the Main Thread
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        timer = new Timer();
        timer.scheduleAtFixedRate(task, 100, 2000);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * onTimeup runs there.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    onTimeup();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Reports null at once when the location service cannot be obtained or GPS is disabled.
     * Otherwise it listens to both the gps and network providers every 2 s / 1 m while the timer
     * polls last-known positions in parallel.
     */
    private void requestGPSAddress() {
        try{
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }catch(Exception ex){
            ex.printStackTrace();
            if(locationListener != null) {
                locationListener.doLocation(null);
            }
            return;
        }

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if(locationListener != null) {
                locationListener.doLocation(null);
            }
            // Cleared so onTimeup does nothing, and gpsInit will fetch the manager again later.
            locationManager = null;
        } else {
            locatListener = new LocationListener() {
                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }

                public void onLocationChanged(Location l) {
                    if (locationListener != null) {
                        IAddressTask.MLocation loc = new IAddressTask.MLocation();
                        loc.Longitude = l.getLongitude();
                        loc.Latitude = l.getLatitude();
                        loc.time = l.getTime();

                        // Removing the listener and timer before the lookup stops later fixes or
                        // ticks from causing a second delivery.
                        removeGpsUpdate();
                        removeTimer();
                        lookUpAddress(loc);
                    }
                }
            };

            locationManager.requestLocationUpdates("gps", 2000, 1,
                    locatListener);

            locationManager.requestLocationUpdates("network", 2000, 1,
                    locatListener);
            // Cancels any older timer first; otherwise it would keep running unreferenced.
            removeTimer();
            startTimer();
        }
    }

    /**
     * Starts the asynchronous chain. AsyncTask.execute must be called on the main thread, and the
     * result arrives through MLocationListener.doLocation.
     */
    public void requestLongtidueAndLatidue() {

        apnTask = new GetLocationByApnNetworkTask();
        apnTask.execute();

    }

    /**
     * Resolves coordinates to an address with AddressTask mode 0, returning null if the lookup
     * throws. Its result is read through get() in gpsConnected.
     */
    private class GetLocationByGPS extends
            AsyncTask<GpsTask.GpsData, Void, IAddressTask.MLocation> {
        @Override
        protected IAddressTask.MLocation doInBackground(GpsTask.GpsData... params) {
            IAddressTask.MLocation location = null;
            try {
                GpsTask.GpsData gpsdata = params[0];
                AddressTask oppo = new AddressTask(context,
                        0);

                location = oppo.doGpsPost(gpsdata.getLatitude(), gpsdata.getLongitude());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return location;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(IAddressTask.MLocation result) {
            super.onPostExecute(result);
        }
    }
}
