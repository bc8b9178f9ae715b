package com.fenlabex.videoalbum.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls the foreground task on a background thread and tells the listener when the top package
 * enters or leaves the target set.
 */
public class PackageRunningDetector implements Runnable {
	public interface PackageRunningListener{
		void isTargetPAckageRunning(boolean isPlaying);
	}

	private final String LOGTAG = "PackageRunningDetector";
	private volatile boolean isStart = false;
	private volatile boolean isDetecting = false;
	private volatile boolean isPackageRunning = false;
	private ArrayList<String> targetAppPackage = new ArrayList<String>();
	private PackageRunningListener listener;
	private Thread thread;
	private Context context;
	
	public PackageRunningDetector(Context context, PackageRunningListener listener){
		
		this.context = context;
		this.listener = listener;
		// The targets are every app that handles video capture, plus one fixed package.
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(takeVideoIntent, 0);
		for (int i = 0; i < pkgAppsList.size(); i++) {
            targetAppPackage.add(pkgAppsList.get(i).activityInfo.packageName);
        }
		targetAppPackage.add("com.tencent.mm");		
		
		this.isStart = true;
		// The thread starts in the constructor, so it is waiting as soon as the object exists.
		// Call stop to end it.
		thread = new Thread(this, "check_package");			
		thread.start();
	}
	
	public void stop(){
		this.isStart = false;
		// interrupt wakes a sleep or wait, and the loop still runs one more check before it sees
		// isStart as false.
		thread.interrupt();
		thread = null;
	}
	
	public synchronized void beginDetector(){
		this.isDetecting = true;
		// Wakes the idle wait, so polling starts now instead of up to 20 s later.
		notify();
	}
	
	public synchronized void pauseDetector(){
		this.isDetecting = false;
	}
	
	boolean isPackageRunning(){
		return this.isPackageRunning;
	}	
	
	@Override
	public void run() {
		while(isStart){
			try {
				// While detecting, the check runs every 800 ms. While idle, it runs once per 20 s,
				// or sooner when beginDetector is called.
				if(isDetecting){
					Thread.sleep(800);
				}else{
					synchronized(this){
						this.wait(20*1000);
					}
				}
			} catch (InterruptedException e) {
			}
			boolean newIsPackageRunning = manualCheckRunning();
			// The listener fires only on a change, and it runs on the check_package thread.
			if(newIsPackageRunning != this.isPackageRunning){
				this.isPackageRunning = newIsPackageRunning;
				if(listener != null){
					listener.isTargetPAckageRunning(isPackageRunning);
				}
			}
		}
	}
	
	private synchronized boolean manualCheckRunning(){
	    ActivityManager mActivityManager = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
	    // Only the topmost task is inspected.
	    List<ActivityManager.RunningTaskInfo> taskList = mActivityManager.getRunningTasks(1);
	    ActivityManager.RunningTaskInfo ci = taskList.get(0);
	    String current = ci.topActivity.getPackageName();
	    boolean newIsCameraRunning = false;
	    for(int i=0; i<targetAppPackage.size(); i++){
	    	String packageName = targetAppPackage.get(i);
	    	if(packageName.equals(current)){
	    		newIsCameraRunning = true;
	    		break;
	    	}
	    }
	    return newIsCameraRunning;    
	}
}
