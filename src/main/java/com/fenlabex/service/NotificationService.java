/*
 * Keeps a started service running: it starts itself from onCreate and onDestroy and returns
 * START_STICKY. On API 19 and later it keeps pushing a two-minute restart alarm forward every
 * minute while the process lives. If the process dies, that alarm starts the service with the
 * ALARM_RESTART_SERVICE_DIED extra, and onStartCommand arms the loop again. Binding isn't offered.
 */
package com.fenlabex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.fenlabex.utils.LogUtility;

public class NotificationService extends Service{

    @Override
    public void onCreate() {
    	if (LogUtility.isEnable()) {
			LogUtility.trace("NotificationService:onCreate");
		}
        Intent localIntent = new Intent();
        localIntent.setClass(this, NotificationService.class);
        // Starting itself makes this a started service, so START_STICKY applies to it.
        this.startService(localIntent);
        ensureServiceStaysRunning();
        
        super.onCreate();
    	
        if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
    }
    
    @Override
    public void onDestroy() {
    	if (LogUtility.isEnable()) {
			LogUtility.trace("NotificationService:onDestroy");
		}
		if (LogUtility.isEnable()) {
			LogUtility.trace();
		}
		Intent localIntent = new Intent();
		localIntent.setClass(this, NotificationService.class);
		this.startService(localIntent);
		
		Intent in = new Intent();
		in.setAction("YouWillNeverKillDiDi");
		// Broadcasts a fixed action after asking for a restart.
		this.sendBroadcast(in);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }



    private void ensureServiceStaysRunning(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // every minute, re-arm an alarm that restarts the service two minutes later
            
            final Intent restartIntent = new Intent(this, NotificationService.class);
            restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);
            final AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            Handler restartServiceHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // Request code 0 and the same intent each time give an equal PendingIntent, so
                    // set() replaces the earlier alarm rather than adding one.
                    PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, restartIntent, 0);
                    // ELAPSED_REALTIME doesn't wake the device; the alarm is due 2 minutes out but
                    // is pushed back every 60 s, so it fires only once this handler stops running.
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2*60*1000, pintent);
                    sendEmptyMessageDelayed(0, 60*1000);
                }
            };
            restartServiceHandler.sendEmptyMessageDelayed(0, 0);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false)) {
            Log.d("KitKatWorkAround", "onStartCommand after ALARM_RESTART_SERVICE_DIED");
            ensureServiceStaysRunning();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
    	if (LogUtility.isEnable()) {
			LogUtility.trace("NotificationService:onBind");
		}
        return null;
    }
    
}
