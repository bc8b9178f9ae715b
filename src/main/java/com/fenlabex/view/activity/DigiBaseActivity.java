/*
 * Base activity that puts each screen's layout inside a shared root view, plays an enter/exit
 * transition chosen by a numeric code, and ties lifecycle events to app-wide state. onCreate
 * applies the theme, registers the activity with the application, inflates mm_activity, adds the
 * subclass layout into its root view, then sets up the action bar. attachBaseContext wraps the
 * context so the layout inflater gets a typeface factory before any inflation. Pause and resume
 * report visibility, stop voice playback and record or clear the pause time, and resume also
 * applies the orientation setting. Most gesture callbacks do nothing; touches reach the gesture
 * detector only after gestures are enabled, and a right swipe finishes the activity.
 */
package com.fenlabex.view.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.FacebookInfo;
import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.settings.preference.SettingsSharePreferences;
import com.fenlabex.typeface.TypefaceLayoutInflateFactory;
import com.fenlabex.ui.DigiRootView;
import com.fenlabex.ui.SwipeGestureDetector;
import com.fenlabex.ui.UIVisibilityManager;
import com.fenlabex.utils.VoiceManager;
import com.fenlabex.view.ApplicationLoader;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

public abstract class DigiBaseActivity extends BaseActivity
	implements GestureDetector.OnGestureListener,
	View.OnTouchListener, SwipeGestureDetector.OnSwipeGestureListener {
	/**
	 * Holds the subclass content view and is handed this activity through setBaseActivity; it is
	 * null until onCreate has run.
	 */
	private DigiRootView rootView;
	private View activityLayout;
	private View contentView;
	private Boolean isEnableGesture = false;
	private Boolean isEnableFinishLeftAnim = true;
	private long mLastTime;
	private int mMenuClickNum;
	/**
	 * Created lazily by setIsEnableGesture and kept once created; onTouch forwards events only
	 * while it is non-null.
	 */
	GestureDetector mGestureDetector;
	private int verticalMinDistance = 30;
	private int minVelocity = 250;

	/**
	 * Returning -1 makes onCreate add no content view, so the root view stays empty.
	 */
	protected abstract int getContentViewLayout();

	public DigiApplication getApp() {
		return (DigiApplication) super.getApplication();
	}

	public Boolean getIsEnableGesture() {
		return isEnableGesture;
	}
	
	public void enableFinishLeftAnim(Boolean isEnable){
		isEnableFinishLeftAnim = isEnable;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// installs the typeface factory on the layout inflater the first time it is requested
		ContextWrapper merger = new ContextWrapper(newBase){
			@Override
			public Object getSystemService(String name) {
				Object o = null;
				if (LAYOUT_INFLATER_SERVICE.equals(name)) {
		            LayoutInflater systemService = (LayoutInflater) super.getSystemService(name);
		            o = systemService;
		            // LayoutInflater allows a factory to be set only once, so an existing factory
		            // is left in place rather than replaced.
		            LayoutInflater.Factory old = systemService.getFactory();
		            if (old == null) {
		            	systemService.setFactory(new TypefaceLayoutInflateFactory());
		            }
				} else {
					o = super.getSystemService(name);
				}
				return o;
			}
		};
		// Every inflater lookup made through this activity's context now goes through the override
		// above.
		super.attachBaseContext(merger);
	}

	/**
	 * Uses rootView, so it must be called after onCreate; turning gestures off later keeps the
	 * existing detector.
	 */
	public void setIsEnableGesture(Boolean isEnableGesture) {
		rootView.setLongClickable(isEnableGesture);
		this.isEnableGesture = isEnableGesture;
		if (isEnableGesture && mGestureDetector == null) {
			mGestureDetector = new GestureDetector(this);
			mGestureDetector.setIsLongpressEnabled(true);
		}
	}

	public void setTitle(int id) {
		getSupportActionBar().setTitle(id);
	}

	public void setTitle(CharSequence title) {
		getSupportActionBar().setTitle(title);
	}

	protected int getCustomThemeId() {
		return R.style.Theme_TMessages;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The theme is set before any layout is inflated below, so the inflated views resolve its
		// attributes.
		setTheme(getCustomThemeId());
		getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		getWindow().setFormat(PixelFormat.RGB_565);

		SysConfigManager.initLocalParam(GlobalContextHelper.getContext());
		// Paired with removeActivity in onDestroy.
		getApp().addAliveActivity(this);

		LayoutInflater layoutInfater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		activityLayout = layoutInfater.inflate(R.layout.mm_activity, null);
		rootView = (DigiRootView) activityLayout.findViewById(R.id.mm_root_view);
		rootView.setBaseActivity(this);
		final int contentViewLayoutId = getContentViewLayout();
		if (contentViewLayoutId != -1) {
			contentView = layoutInfater.inflate(contentViewLayoutId, null);
			// The two -1 values are MATCH_PARENT for width and height, so the content fills the
			// root view.
			rootView.addView(contentView, -1, -1);
		}
		setContentView(activityLayout);

		// With no extra, code 5 is used, giving scale_in for the entering screen and no_anim for
		// the leaving one.
		final int animCode = getIntent().getIntExtra("ANIM_ACTION_KEY", 5);
		playSwithAnim(animCode);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getSupportActionBar().setLogo(R.drawable.action_bar_logo);
		applySelfActionBar();
	}

	public void applySelfActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		// The up arrow produces android.R.id.home, which onOptionsItemSelected answers by
		// finishing.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, including ones not handled here.
		return true;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// After a state restore the default code 5 transition is replayed, whatever code the
		// intent carried.
		final int animCode = 5;
		playSwithAnim(animCode);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UIVisibilityManager.setVisibilityChanged(this, false);
		// Any playing voice is stopped both here and in onResume, so playback never carries across
		// a pause.
		if (VoiceManager.getSingleton().isVoicePlaying()) {
			VoiceManager.getSingleton().stopPlayingVoice();
			VoiceManager.getSingleton().stopPlayingAnimtion();
			VoiceManager.getSingleton().resetVoiceUrl();
		}
		// Cleared again by resetLastPauseTime in onResume.
		ApplicationLoader.lastPauseTime = System.currentTimeMillis();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start is reported to the application and paired with onActivityStop in onStop.
		DigiApplication.getSingleton().onActivityStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		UIVisibilityManager.setVisibilityChanged(this, true);
		if (VoiceManager.getSingleton().isVoicePlaying()) {
			VoiceManager.getSingleton().stopPlayingVoice();
			VoiceManager.getSingleton().stopPlayingAnimtion();
			VoiceManager.getSingleton().resetVoiceUrl();
		}
		ApplicationLoader.resetLastPauseTime();
		
		// Read on every resume, so a changed setting takes effect when returning to the screen.
		if(SettingsSharePreferences.getSingleInstance().isLandscapeSupported()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		DigiApplication.getSingleton().onActivityStop();
	}

	@Override
	protected void onDestroy() {
		// The activity is unregistered before the framework tears it down.
		getApp().removeActivity(this);
		super.onDestroy();
	}

	protected DigiRootView getRootView() {
		return rootView;
	}

	public final Drawable getSkinDrawable(int resId) {
		Drawable drawable = getResources().getDrawable(resId);
		
		return drawable;
	}

	// replaces an existing key in the cached user JSON and stores it again
	public void updateLoaclCache(String key, Object obj) {
		// A null or empty key, a null value, or an empty or missing cache leaves the stored cache
		// untouched.
		if ((key != null && !key.equals("")) && obj != null) {
			String userCache = DataHelper.getMyUserCache();
			if (userCache != null && !userCache.equals("")) {
				try {
					FastJSONObject myCache = JSON.parseObject(userCache);
					// Only keys already present are replaced; for a cache of {"name":"a"}, key
					// "age" changes nothing.
					if (myCache.has(key)) {
						myCache.put(key, obj);
						DataHelper.insertMyUserCache(myCache.toString());
					}
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// The hook's return value is ignored and the key event still goes to the superclass.
			onMenuPressed();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Because onTouch returns the detector's result, this false reports each down event as
		// unhandled.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	protected boolean onMenuPressed() {
		return false;
	}

	@Override
	public void finish() {
		super.finish();
	}

	protected void startLaunchActivity() {
		Intent intent = new Intent(this, LaunchActivity.class);
		intent.setAction(LaunchActivity.Action.RESTART.name());
		// CLEAR_TOP closes any activities above an existing LaunchActivity instance in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	protected void startMainFrame() {
		startLaunchActivity();
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (mGestureDetector != null) {
			return mGestureDetector.onTouchEvent(event);
		}
		return false;
	}

	/**
	 * Codes 0 to 6 each pick an enter/exit animation pair, for example 2 gives push_up_in1 with
	 * push_anim_stay; any other code leaves the default transition.
	 */
	public void playSwithAnim(int code){
		switch (code) {
		case 0:
			this.overridePendingTransition(R.anim.slide_left, R.anim.slide_left_away);
			break;
		case 1:
			this.overridePendingTransition(R.anim.slide_right, R.anim.slide_right_away);
			break;
		case 2:
			this.overridePendingTransition(R.anim.push_up_in1, R.anim.push_anim_stay);
			break;
		case 3:
			this.overridePendingTransition(R.anim.push_down_out, R.anim.push_anim_stay);
			break;
		case 4:
			this.overridePendingTransition(R.anim.push_fade_in, R.anim.push_fade_out);
			break;
		case 5:
			this.overridePendingTransition(R.anim.scale_in, R.anim.no_anim);
			break;
		case 6:
			this.overridePendingTransition(R.anim.slide_left, R.anim.no_anim);
			break;
		}
	}
	
	public boolean isActive() {
		return UIVisibilityManager.isVisible(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the Facebook authorize callback, whatever the request code.
		FacebookInfo.getSingleton().getFacebook().authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public boolean enableSwipeGesture() {
		return true;
	}

	@Override
	public void onSwipeRight() {
		this.finish();
		// Called after finish so the right-slide exit animation replaces the default one.
		overridePendingTransition(R.anim.no_anim_show, R.anim.slide_right_away);
	}

	@Override
	public void onSwipeLeft() {
	}

}
