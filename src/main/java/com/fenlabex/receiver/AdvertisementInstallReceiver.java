/*
 * Reports the name of a newly installed package to AdvertisementData when a broadcast carrying the
 * UID and REPLACING extras arrives; installs that replace an existing package are not reported.
 */
package com.fenlabex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenlabex.callout.AdvertisementData;
import com.global.context.helper.GlobalContextHelper;

public class AdvertisementInstallReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception, such as from missing extras, is swallowed, and nothing is reported.
		try{
			AdvertisementData ad = AdvertisementData.getInstance();
			intent.getAction();
			Bundle extras = intent.getExtras();
			
			int uid = extras.getInt("android.intent.extra.UID");
			boolean replace = extras.getBoolean("android.intent.extra.REPLACING");
			
			if(!replace){
				PackageManager pm = GlobalContextHelper.getContext().getPackageManager();
				// The UID from the extras is turned back into a name by the package manager.
				String packageName = pm.getNameForUid(uid);
				ad.reportInstall(packageName);
			}
		}catch(Exception e){
		}
	}
}
