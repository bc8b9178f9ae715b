/*
 * Coordinates voice playback through one shared RalmeVexLib player, a full wake lock and the
 * Handlers of views showing a voice. checkCanPlay decides whether a tap starts or stops playback
 * and records the url and handler; playVoicePost or playStreamVoicePost then starts the player,
 * and streamVoiceDownloaded feeds further stream data only while that url is current. View
 * handlers receive NORMAL, ANIMATION and ANIMATION + 10 as message codes. playLocalVoice instead
 * routes player state through voicePlayHandler, which on message 1 releases the wake lock and,
 * when arg1 is 1, clears the url and sends NORMAL.
 */
package com.fenlabex.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.global.context.helper.GlobalContextHelper;
import com.ralmevex.digisocial.RalmeVexLib;

import java.io.File;

public class VoiceManager {
    //CHAT页面中的animation state
    public static final int NORMAL = 100;
    public static final int LOADING = 110;
    public static final int ANIMATION = 120;

    /**
     * Created when the class loads, which also builds voicePlayHandler on that thread; the
     * no-argument Handler constructor needs that thread to have a Looper.
     */
    private static VoiceManager sSingleton = new VoiceManager();
    /**
     * Handler of the view whose voice is current: it gets ANIMATION when playback starts and the
     * stop codes when it is interrupted.
     */
    public Handler playingVoiceHandler;
    public Handler uiHandler;

    public RalmeVexLib playVoiceManager = null;
    private PowerManager.WakeLock voiceWakeLock = null;
    /**
     * isVoicePlaying reports true whenever this is non-null and non-empty.
     */
    public String playingVoiceUrl;

    private Context context;
    public static VoiceManager getSingleton() 
	{
        return sSingleton;
    }

    //this handler receive play voice state, used to manage play voice
    private Handler voicePlayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    VoiceManager.getSingleton().releaseWakeLock();
                    // arg1 1 also clears the url so isVoicePlaying turns false; arg1 0 only
                    // releases the wake lock.
                    if (msg.arg1 == 1) {
                        
                    	VoiceManager.getSingleton().playingVoiceUrl = null;
                        if (uiHandler != null)
                            uiHandler.sendEmptyMessage(VoiceManager.NORMAL);
                       
                    } 
					else if (msg.arg1 == 0) {
                    }
			    	break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public VoiceManager()
    {
        // Each construction builds its own player, so an instance made with this public
        // constructor does not share the singleton's player.
        if(playVoiceManager==null)
        {
                playVoiceManager = new RalmeVexLib();
        }
        
        this.context = GlobalContextHelper.getContext();
    }
	
     public DigiApplication getApp(){
        return (DigiApplication)this.context.getApplicationContext();   
    }
     
    public void release() {
        if (playVoiceManager != null) {
            // The player becomes null, and stopPlayingVoice, playVoicePost and the other play
            // methods use it without a check, so no playback call may follow release.
            playVoiceManager.stopPlay();
            playVoiceManager.stopRecord();
            playVoiceManager = null;
            releaseWakeLock();
        }
    }

    public void releaseWakeLock() {
        // The isHeld check avoids the exception WakeLock.release throws when the lock is not held.
        if (voiceWakeLock != null && voiceWakeLock.isHeld()) {
            voiceWakeLock.release();
        }
    }

    private void requireWakeLock() {
        if (voiceWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            voiceWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CHAT_VOICE_WAKE_LOCK");
        }
        // Wake locks are reference-counted by default, so acquiring only when not held keeps the
        // count at one and the single release in releaseWakeLock frees it.
        if (!voiceWakeLock.isHeld()) {
            voiceWakeLock.acquire();
        }
    }

    public boolean checkCanPlay(Handler sender, String url)
    {
    	boolean canPlay = true;
    	
    	// E.g. while "a" plays: tapping "a" stops it and returns false; tapping "b" stops "a",
    	// records "b" and returns true.
    	if (isVoicePlaying()) //some voice is playing
        {
            stopPlayingVoice();
            if (playingVoiceHandler != null)
            {
                playingVoiceHandler.sendEmptyMessage(VoiceManager.ANIMATION + 10);
                playingVoiceHandler.sendEmptyMessage(VoiceManager.NORMAL);
            }
            // isVoicePlaying guarantees playingVoiceUrl is non-null here.
            if (playingVoiceUrl.equals(url)) //same url
            	canPlay = false;
            
            playingVoiceUrl = null;

        }

        if(canPlay) //new url
        {
            // sender becomes the handler later start and stop codes go to.
            playingVoiceHandler = sender;
            playingVoiceUrl = url;
        }
        
        return canPlay;
    }
    
    //停止播放所有语音文本框
    public void stopPlayingVoice() {
        // playingVoiceUrl stays set; checkCanPlay or resetVoiceUrl clears it.
        AsyncImageLoader.getSingleton().cancelStreamVoicePlaying(playingVoiceUrl);
        playVoiceManager.stopPlay();
        releaseWakeLock();
    }
    
	//停止语音文本框
	public void stopPlayingAnimtion()
	{
		if (playingVoiceHandler != null)
		{
            playingVoiceHandler.sendEmptyMessage(VoiceManager.ANIMATION + 10);  
            playingVoiceHandler.sendEmptyMessage(VoiceManager.NORMAL);      
		}
	}
	
    //除了指定语音不停，其他语音全停
    private void cancelAllStreamVoicePlayingExcept(String localVoiceUrl)
    {
        AsyncImageLoader.getSingleton().cancelAllStreamVoicePlayingExcept(playingVoiceUrl);
    }
    //播放普通语音
    public int playVoicePost(String localVoiceUrl, Handler playStateHandler) {
        // stop stream voice if has already playing one
        cancelAllStreamVoicePlayingExcept(localVoiceUrl);
        
        // The view handler recorded by checkCanPlay gets ANIMATION, while the player reports its
        // own states to playStateHandler.
        if (playingVoiceHandler != null)
            playingVoiceHandler.sendEmptyMessage(VoiceManager.ANIMATION);
        // Play record
        playVoiceManager.setStateHandler(playStateHandler);
        requireWakeLock();
        // Returns the player's status code unchanged; this path uses STREAM_MUSIC, while stream
        // and local playback use the user's sound mode.
        return playVoiceManager.play(localVoiceUrl, AudioManager.STREAM_MUSIC);
    }
    
    //播放流式语音
    public int playStreamVoicePost(String localVoiceUrl, Handler playStateHandler, int totalLength, boolean isEnd)
    {
    	// stop stream voice if has already playing one
        cancelAllStreamVoicePlayingExcept(localVoiceUrl);

        if (playingVoiceHandler != null)
            playingVoiceHandler.sendEmptyMessage(VoiceManager.ANIMATION);
        // Play record
        
        playVoiceManager.setStateHandler(playStateHandler);
        requireWakeLock();
        
        int ret = playVoiceManager.streamPlay(playingVoiceHandler, localVoiceUrl, MyUserInfo.getSingleton().getSoundMode(getApp()), totalLength, isEnd);
            
        // On a nonzero code the player is stopped, the wake lock released and the view handler
        // sent the stop codes before the code is returned.
        if (ret != 0) 
        {
            Log.e("playStreamVoicePost", "streamPlay error: " + ret);
            stopPlayingVoice();
            stopPlayingAnimtion();
        }
        return ret;
    }
	
    //更新语音使用的handler
    public void updateHandler(Handler playStateHandler, Handler playingHandler)
    {
        // Null-checked because release may have cleared the player.
        if (playVoiceManager != null)
            playVoiceManager.setStateHandler(playStateHandler);

        playingVoiceHandler = playingHandler;
        
    }
    
    public void streamVoiceDownloaded(String localVoiceUrl, int totalLength, boolean isEnd) {
  
    	// Data is forwarded only for the url checkCanPlay recorded; chunks for any other url, or
    	// when none is recorded, are logged and dropped.
    	if(localVoiceUrl == null)
    		Log.e("streamVoiceDownloaded", "localVoiceUrl == null");
    	else if(playingVoiceUrl == null)
			Log.e("streamVoiceDownloaded", "playingVoiceUrl == null");
    	else if(!playingVoiceUrl.equals(localVoiceUrl))  
			Log.e("streamVoiceDownloaded", "playingVoiceUrl: "+playingVoiceUrl+" != localVoiceUrl: "+localVoiceUrl);
		else
		       playVoiceManager.streamVoiceDownloaded(totalLength, isEnd);
    }
    
    public void resetVoiceUrl(){
    	playingVoiceUrl = null;
    }

    public boolean isVoicePlaying()
    {
        // Reflects the recorded url, not the player's state, so it stays true after playback
        // finishes until the url is cleared.
        return playingVoiceUrl != null && !playingVoiceUrl.equals("");
    }

	//判断此语音文件在手机中是否存在,非稳定版本,只判断存在，不判断文件完整性
	public boolean isLocalVoiceFileExists(String localVoiceFile)
	{
        if (localVoiceFile != null) {
            //先判断本地文件存不存在
            File file = new File(localVoiceFile);
            // A zero-length file counts as missing; contents are not checked.
            return (file.exists() && (file.length() > 0));
        }
		return false;
	}

	public void playLocalVoice(String localVoiceFile, Handler uiHanlder)
	{
        // The new handler gets NORMAL first, then ANIMATION once it is stored and the wake lock
        // reset.
        if (uiHanlder != null) {
            uiHanlder.sendEmptyMessage(VoiceManager.NORMAL);
        }

		uiHandler = uiHanlder;
		
        releaseWakeLock();
        if (uiHandler != null)
            uiHandler.sendEmptyMessage(VoiceManager.ANIMATION);
        // Routing state through voicePlayHandler lets message 1 release the wake lock and reset
        // uiHandler.
        playVoiceManager.setStateHandler(voicePlayHandler);
        requireWakeLock();
        // The play result is discarded and playingVoiceUrl is not set, so isVoicePlaying does not
        // reflect this playback.
        playVoiceManager.play(localVoiceFile, MyUserInfo.getSingleton().getSoundMode(getApp()));
	}
	
	
}
