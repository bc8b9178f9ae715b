/*
 * Full-screen call screen that pages between a voice-call fragment on page 0 and an audio-to-video
 * fragment on page 1. It closes at once when the WebRTC manager has no call target or the target's
 * id is 0; otherwise it wakes and unlocks the screen, routes volume keys to the call stream and
 * registers a receiver that keeps the visible page in step with the manager's audio-to-video flag.
 * Swipe paging is disabled, so pages change only through that receiver or onVideoButtonClick. A
 * wake lock taken at creation is held until onDestroy.
 */
package com.fenlabex.view.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.WebRTCManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.R;
import com.fenlabex.view.fragment.AudioToVideoCallFragment;
import com.fenlabex.view.fragment.CallFragment;
import com.fenlabex.view.view.ControlScrollViewPager;

import java.util.LinkedList;

public class NewCallActivity extends DigiBaseActivity {

    private ControlScrollViewPager mViewPager;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    private FragmentList mFragmentList = new FragmentList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // The lock is taken before the early finish checks and any failure is ignored, so
        // onDestroy checks both for null and for whether it is still held.
        try {
            // 32: proximity screen-off wake lock
            wakeLock = powerManager.newWakeLock(32, "hi_wifi_call_screen");
            // Acquired without a timeout, so it stays held until onDestroy releases it.
            wakeLock.acquire();
        } catch (Exception e) {
        }

        initActionBar();
        overridePendingTransition(0, 0);
        final UserBean user = WebRTCManager.getSingleton().getTarget();
        if (WebRTCManager.getSingleton().getTarget() == null) {
        	if(LogUtility.isEnable()) {
        		LogUtility.trace("finish 1");
        	}
            finish();
            return;
        }

        int mUserId = user.getId();
        if (0 == mUserId) {
        	if(LogUtility.isEnable()) {
        		LogUtility.trace("finish 2");
        	}
            LogUtility.error("NewCallActivity", "user id is 0");
            finish();
            return;
        }

        // Lets the call screen appear over the lock screen, turn the display on and keep it on for
        // the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // When the target's profile_image_url4 is null or blank, a refresh of the target is
        // requested through loadNewest.
        if (null == WebRTCManager.getSingleton().getTarget().getProfile_image_url4() ||
                WebRTCManager.getSingleton().getTarget().getProfile_image_url4().trim().equals("")) {
            WebRTCManager.getSingleton().getTarget().loadNewest();
        }

        // Order matters: page 0 is CallFragment and page 1 is AudioToVideoCallFragment, which the
        // receiver, onVideoButtonClick and the back handling rely on.
        mFragmentList.add(new CallFragment());
        mFragmentList.add(new AudioToVideoCallFragment());

        mViewPager = (ControlScrollViewPager) findViewById(R.id.content);
        mViewPager.setAdapter(new MyFragemntPagerAdapter());
        // Swiping between pages is blocked; only setCurrentItem changes the page.
        mViewPager.setScrollable(false);
        addUpdateViewReceiver(new CallInfoChangedReceiver());

        playSwithAnim(0x00000004);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.new_call_layout;
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    @Override
    public boolean enableSwipeGesture() {
        return false;
    }

    /**
     * Serves the two fragments straight from mFragmentList by position, using the activity's
     * support fragment manager.
     */
    private class MyFragemntPagerAdapter extends FragmentPagerAdapter {

        MyFragemntPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int pos) {
            return mFragmentList.get(pos);
        }

        @Override
        public int getCount() {
            return NewCallActivity.this.mFragmentList.size();
        }
    }

    private class FragmentList extends LinkedList<Fragment> {
        public static final long serialVersionUID = 0;
    }

    private class CallInfoChangedReceiver extends UIBroadcastCenterReceiver {

        @Override
        public BroadcastId[] getActionNames() {
            return new BroadcastId[] {BroadcastId.WebRTC};
        }

        @Override
        public void onReceive(BroadcastId id, Object... objects) {
            WebRTCManager.CallStatus status = WebRTCManager.getSingleton().getCallStatus();
            // Updates after the call has ended or while no call is active are ignored, so the page
            // is left as it is.
            if (status == WebRTCManager.CallStatus.CallEnded ||
                    status == WebRTCManager.CallStatus.None) {
                return;
            }

            // Moves to page 1 when the call is in audio-to-video mode and back to page 0 when it
            // is not, changing the page only if it differs.
            if (WebRTCManager.getSingleton().isAudioToVideo()) {
                if (NewCallActivity.this.mViewPager.getCurrentItem() == 0)
                    NewCallActivity.this.mViewPager.setCurrentItem(1);
            } else {
                if (NewCallActivity.this.mViewPager.getCurrentItem() == 1)
                    NewCallActivity.this.mViewPager.setCurrentItem(0);
            }
        }
    }

    public void onVideoButtonClick() {
        mViewPager.setCurrentItem(1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the video page Back is consumed, so it cannot leave the call screen there; on
            // page 0 the default handling applies.
            if (mViewPager.getCurrentItem() == 1) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
