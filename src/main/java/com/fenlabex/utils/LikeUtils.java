/*
 * Plays a "like" heart: a full-screen popup centers a heart image that grows from 1x to 3.5x while
 * fading to 0.1 alpha over 500 ms. When the animation ends, the image is hidden and a handler
 * message dismisses the popup 100 ms later. One instance is kept statically and is rebuilt
 * whenever create gets a different context.
 */
package com.fenlabex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.fenlabex.view.R;

public class LikeUtils {

	private Animation animationAlpha;
	private Animation animationScale;
	private ImageView imageview;
	private LinearLayout bg_view;
	private PopupWindow popup;
	private Context context=null;
	/**
	 * Message code that the handler treats as "dismiss the popup".
	 */
	private static final int ANIM_DOUBLE_LIKE =100;
	private AnimationSet animSet;
	/**
	 * Holds the instance that create returns, together with its context and views.
	 */
	private static LikeUtils mLikeUtils;
	private LikeUtils(Context cxt){
		this.context=cxt;
		imageview = new ImageView(this.context);
		imageview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		imageview.setImageResource(R.drawable.like_love);
		imageview.setVisibility(View.GONE);
		bg_view = new LinearLayout(cxt);
		// The wrapper fills the popup, and its centered gravity keeps the heart in the middle of
		// the screen.
		bg_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		bg_view.setGravity(Gravity.CENTER);
		bg_view.addView(imageview);
		popup = new PopupWindow(bg_view);
		popup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		popup.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
		
		// Pivots at 0.5 of the image's own width and height, so the image grows around its center.
		animationScale = new ScaleAnimation(1.0f,3.5f,1.0f,3.5f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f );
		
		animationAlpha = new AlphaAnimation(1.0f, 0.1f);		
		
		// The argument true makes both children share the set's interpolator. The 500 ms duration
		// set on the set applies to both the scale and the fade.
		animSet= new AnimationSet(true);
		
		animSet.addAnimation(animationScale);
		animSet.addAnimation(animationAlpha);
		
		animSet.setDuration(500);
		animSet.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imageview.setVisibility(View.GONE);
				// Dismissal waits 100 ms after the heart is hidden and goes through the handler
				// instead of happening inside the listener.
				startHandler.sendEmptyMessageDelayed(ANIM_DOUBLE_LIKE, 100);
			}
			
		});
	}
	/**
	 * Builds the shared instance for the given context. Later calls with the same context reuse
	 * its views; a different context gets a fresh instance with its own views.
	 */
	public static LikeUtils create(Context cxt){
		
		if(mLikeUtils==null || mLikeUtils.context!=cxt){
			mLikeUtils=new LikeUtils(cxt);
		}
		
		return mLikeUtils;
	}
	/**
	 * Instance field initializers run before the constructor body, so this handler exists before
	 * the animation listener can use it. It binds to the looper of the thread that builds the
	 * instance.
	 */
	private Handler startHandler = new Handler(new Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			
			case ANIM_DOUBLE_LIKE:
				// Skips the dismissal when the popup has already closed.
				if (popup != null && popup.isShowing()) {
					popup.dismiss();
				}
				break;

			default:
				break;
			}
			return false;
		}
	});
	/**
	 * 启动tu片
	 * @param v
	 */
	
	public void startAnimHeart(View v){
		// The view only supplies the window to show in, and the popup is placed at the center with
		// no offset.
		popup.showAtLocation(v, Gravity.CENTER, 0, 0);
		imageview.setVisibility(View.VISIBLE);		
		imageview.startAnimation(animSet);		
	}
}
