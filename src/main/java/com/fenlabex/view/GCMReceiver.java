/*
 * Handles push-service broadcasts for registration results and incoming messages. A registration
 * stores the token in the static GCMToken and reports it to the server with an app name chosen by
 * compile version; then, if the notification thread is connected, a request message is sent on a
 * new background thread. An incoming message is acted on only while the login is valid: pvp_chat
 * payloads are rebroadcast as OnNotificationReceived, with a marker appended to message text in
 * alpha and dev builds, and noti_channel refreshes the WebRTC view and closes the notification
 * socket. Any other action is only logged.
 */
package com.fenlabex.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.NotificationThread;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;

import java.util.Set;

public class GCMReceiver extends BroadcastReceiver {
    
    /**
     * Last registration id received; set only for the three known compile versions, and null or
     * empty when registration reported an error.
     */
    public static String GCMToken = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();  
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {  
            handleRegistration(intent);
            if (NotificationThread.getSingleton().isConnected())
            {
                // The request goes on a separate thread because onReceive runs on the main thread;
                // exceptions are only printed. This runs after handleRegistration even when
                // registration failed or the compile version was unknown.
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            NotificationThread.getSingleton().sendRequestMessage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
        else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            // Messages are processed only with a valid login; otherwise only their type is logged.
            if (LoginInfo.getSingleton().isValid()){
                Bundle extras = intent.getExtras();
                String custom = extras.getString("custom");                
                String type = extras.getString("type");
                Log.d("GCM", "type: "+ type);
                Set<String> keySet = intent.getExtras().keySet();
                // The constant-first equals means a missing type matches neither branch.
                if ("pvp_chat".equals(type)){            
                    Bundle bundle = new Bundle();
                    // Alpha and dev builds log every extra and tag the message text; other builds
                    // forward custom unchanged.
                    if (AVC.compile_version == AVC.CompileVersion.alpha || AVC.compile_version == AVC.CompileVersion.dev)
                    {
                        for(String key:keySet){
                            Log.d("GCM", key + " : " + intent.getExtras().getString(key)); 
                        }   
                        bundle.putString("msg", setGCMFlag(custom));
                    }
                    else
                        bundle.putString("msg", custom);                    
                    BroadcastCenter.getInstance().send(BroadcastId.OnNotificationReceived,bundle);
                }
                if ("noti_channel".equals(type))
                {    
                    Log.d("GCM", "收到通知channel重连的消息");
                    WebRTCManager.getSingleton().updateView();
                    NotificationThread.getSingleton().closeSocket();
                }
            }
            else
            {
                String type = intent.getExtras().getString("type");
                Log.d("GCM", "type: "+ type);
            }
        }
        else
        {
            Log.d("GCM", intent.toString());  
        }
    }
    
    private void handleRegistration(Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");  
        String error = intent.getStringExtra("error");
        Log.d("GCM", "RegistrationID:" + registrationId + " Error: " + error);
        
        String appName = null;
        // Only release, alpha and dev builds register; any other version returns before GCMToken
        // is set or the server is called.
        if(AVC.compile_version == AVC.CompileVersion.release) {
            appName= "DiDi";
        } else if(AVC.compile_version == AVC.CompileVersion.alpha) {
            appName = "DigiAlpha";
        }
        else if(AVC.compile_version == AVC.CompileVersion.dev) {
            appName = "DiDiDevp";
        }
        else
        {
            return;
        }
        GCMToken = registrationId;
        // A missing or empty id, as when an error is reported, is stored but not sent; the
        // response handler only logs success.
        if (!TextUtils.isEmpty(registrationId))
        {
            NetworkEngine.getSingleton().activeGCM(registrationId,appName,new DigiJsonHttpResponseHandler(){
                @Override
                public void onFinish(FastJSONObject response) {
                    Log.d("GCM", "RegistrationID is Active");
                }
            });
        }
    }
    
    /**
     * Appends (GCM) to the text of each ms entry whose type is msg, but only when the top-level t
     * is msg, then returns the re-serialized JSON. Example: {t:msg, ms:[{type:msg,
     * msg:{text:hi}}]} yields text hi(GCM). Entries that are null, lack a type or lack a msg
     * object are skipped, and other payloads are serialized back with no text changes.
     */
    private String setGCMFlag(String message)
    {
        FastJSONObject jsonObj = JSON.parseObject(message);
        if (jsonObj != null)
        {
            String tt = jsonObj.getString("t");
            if (tt != null && tt.equals("msg"))
            {
                FastJSONArray ms = jsonObj.getJSONArray("ms");
                if (ms != null)
                {
                    for(int i = 0; i < ms.length(); i++)
                    {
                        FastJSONObject msJson = ms.getJSONObject(i);
                        if(msJson == null)
                            continue;
                        String msType = msJson.getString("type");
                        if(msType == null)
                            continue;
                        if (msType.equals("msg"))
                        {
                            FastJSONObject msgJson = msJson.getJSONObject("msg");
                            if (msgJson == null)
                                continue;
                            String text = msgJson.getString("text");
                            text += "(GCM)";
                            msgJson.put("text", text);
                            msJson.put("msg", msgJson);
                            ms.set(i, msJson);
                            jsonObj.put("ms", ms);
                        }
                    }
                }
            }
        }
        return JSON.toJSONString(jsonObj);
    }
}
