/*
 * Keeps a static registry of objects that callers have marked visible, queried by instance or by
 * class, and checks whether the app's process is in the foreground.
 */
package com.fenlabex.ui;

import android.app.ActivityManager;
import android.content.Context;

import com.global.context.helper.GlobalContextHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UIVisibilityManager {
	private static Set<Object> sRuningObjectMap = new HashSet<Object>();
	
	/**
	 * Objects are held until they are marked not visible, and a set keeps each object once however
	 * often it is added.
	 */
	public static void setVisibilityChanged(Object v, boolean visibility) {
		if (visibility)
			sRuningObjectMap.add(v);
		else
			sRuningObjectMap.remove(v);
	}
	
	/**
	 * True when any registered object is an instance of the given class or one of its subclasses.
	 */
	public static boolean isVisible(Class<?> v) {
		for(Object activity : sRuningObjectMap) {
			if (v.isAssignableFrom(activity.getClass()))
				return true;
		}
		return false;
	}
	public static boolean isVisible(Object v) {
		return sRuningObjectMap.contains(v);
	}
	
    /**
     * Matches running processes by this app's uid and true only if one of them is at foreground
     * importance.
     */
    public static boolean isAppForground()
    {
    	ActivityManager mActivityManager = (ActivityManager) GlobalContextHelper.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> l = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : l) {
	        if (info.uid == GlobalContextHelper.getContext().getApplicationInfo().uid && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	                  return true;
	        }
        }
        return false;
    }
}
