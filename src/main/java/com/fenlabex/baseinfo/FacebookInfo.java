/*
 * Wraps one Facebook SDK object shared through a singleton, used to read the access token, clear
 * the session, log out and report app activation. MyDialogListener turns the SDK's dialog
 * completion into the token and expiry time read back from that same shared object.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fenlabex.utils.LogUtility;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.android.Facebook;
import com.global.context.helper.GlobalContextHelper;

public class FacebookInfo {
    private static final FacebookInfo sSingleton = new FacebookInfo();
    private Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    
    public static FacebookInfo getSingleton(){
        return sSingleton;
    }
    
    private FacebookInfo(){
    }
    
    public Facebook getFacebook() {
    	return mFacebook;
    }
    
    public String getAccessToken(Context context) {
        return mFacebook.getAccessToken();    
    }
    
    public void clearCache(){
        Session session = mFacebook.getSession();
        // Only an existing session is closed, and its stored token information is cleared.
        if(session != null){
            session.closeAndClearTokenInformation();
        }
    }

	class LogoutTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {
            try{
                mFacebook.logout(GlobalContextHelper.getContext());
            }catch(Throwable e){
                LogUtility.error(e);
            }
            return null;
        }
    }
	
	/**
	 * Runs on the caller's thread; any Throwable from the SDK is logged and not rethrown.
	 */
	public void logout(){
        try{
            mFacebook.logout(GlobalContextHelper.getContext());
        }catch(Throwable e){
            LogUtility.error(e);
        }
	}
	
	public static abstract class MyDialogListener implements Facebook.DialogListener {

        public MyDialogListener() {
        }

        @Override
        public void onComplete(Bundle values) {
        	String token = FacebookInfo.getSingleton().getAccessToken(GlobalContextHelper.getContext());
            long expries = FacebookInfo.getSingleton().getFacebook().getAccessExpires();
            onComplete(token, expries);
        }
        
        public abstract void onComplete(String accessToken, long expiresTime);

    }
	
	public void activateApp(){
		AppEventsLogger.activateApp(GlobalContextHelper.getContext(), "YOUR_FACEBOOK_APP_ID");
	}
}
