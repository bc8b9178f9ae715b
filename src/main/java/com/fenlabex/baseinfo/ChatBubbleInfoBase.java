/*
 * Supplies the drawables and colors for one chat bubble style: a settings image, an icon, text and
 * shadow colors, and one MsgInfoBase for left-side and one for right-side messages. Subclasses
 * provide the raw images through the abstract create methods. The base wraps them into state lists
 * that switch to the pressed image on press, builds a looping three-frame voice animation, and
 * caches single drawables after their first creation. realGetDrawableByInputStream turns a stream
 * into either a nine-patch or a plain bitmap drawable, scaled to the screen density.
 */
package com.fenlabex.baseinfo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import com.global.context.helper.GlobalContextHelper;

import java.io.InputStream;

public abstract class ChatBubbleInfoBase {
	/**
	 * Holds the images for one side; the four voice fields cache the static voice image and the
	 * three animation frames once they are first created.
	 */
	public static abstract class MsgInfoBase{
		private Drawable mVoiceDrawable;
		private Drawable mVoiceDrawable0;
		private Drawable mVoiceDrawable1;
		private Drawable mVoiceDrawable2;
		
		/**
		 * Returns a newly built state list on each call, since the local variable starts out null
		 * every time.
		 */
		public Drawable getMsgBgDrawable(){
			Drawable mMsgBgDrawable = null;
			if(mMsgBgDrawable == null){
				mMsgBgDrawable = createMsgBgDrawable();
			}
			
			return mMsgBgDrawable;
		}
		
		private Drawable createMsgBgDrawable(){
			StateListDrawable bg = new StateListDrawable();
			Drawable normal = createMsgNormalDrawable();
	        Drawable pressed = createMsgPressedDrawable();
	        // The pressed entry must come before the empty catch-all entry, because a
	        // StateListDrawable uses the first entry that matches. In the reverse order the empty
	        // set would always match and the pressed look would never show.
	        bg.addState(new int[] {android.R.attr.state_pressed}, pressed);
	        bg.addState(new int[] {}, normal);
	        return bg;
		}
		
		/**
		 * Falls back to the text-bubble background when the subclass gives no normal drawable for
		 * image messages.
		 */
		public Drawable getImageMsgBgDrawable(){
			Drawable mImageMsgBgDrawable = null;
			if(mImageMsgBgDrawable == null){
				mImageMsgBgDrawable = createImageMsgBgDrawable();
			}
			
			if(mImageMsgBgDrawable == null){
				mImageMsgBgDrawable = createMsgBgDrawable();
			}
			
			return mImageMsgBgDrawable;
		}
		
		private Drawable createImageMsgBgDrawable(){
			StateListDrawable bg = new StateListDrawable();
			Drawable normal = createImageMsgNormalDrawable();
			// A null normal drawable yields null so the caller can fall back, and the pressed
			// drawable is then never requested.
			if(normal == null){
				bg = null;
			}
			else{
				Drawable pressed = createImageMsgPressedDrawable();
		        bg.addState(new int[] {android.R.attr.state_pressed}, pressed);
		        bg.addState(new int[] {}, normal);
			}
	        return bg;
		}
		
		public Drawable getVocieAnimDrawable(){
			return createVoiceAnimDrawable();
		}
		
		/**
		 * Loops without end at 350 ms per frame, so one cycle lasts 1050 ms. The frames come from
		 * the cached getters, so every animation built here shares the same three frame instances.
		 */
		protected Drawable createVoiceAnimDrawable(){
			AnimationDrawable drawable = new AnimationDrawable();
			drawable.setOneShot(false);
			
			drawable.addFrame(getVoiceAnimDrawable0(), 350);
			drawable.addFrame(getVoiceAnimDrawable1(), 350);
			drawable.addFrame(getVoiceAnimDrawable2(), 350);
			
			return drawable;
		}
		
		/**
		 * Unless a subclass overrides createVoiceDrawable, the static image is a freshly created
		 * third frame, a separate instance from the one cached in mVoiceDrawable2.
		 */
		public Drawable getVoiceDrawable(){
			if(mVoiceDrawable == null){
				mVoiceDrawable = createVoiceDrawable();
				if(mVoiceDrawable == null){
					mVoiceDrawable = createVoiceAnimDrawable2();
				}
			}
			
			return mVoiceDrawable;
		}
		
		public Drawable getVoiceAnimDrawable0(){
			if(mVoiceDrawable0 == null){
				mVoiceDrawable0 = createVoiceAnimDrawable0();
			}
			
			return mVoiceDrawable0;
		}
		
		public Drawable getVoiceAnimDrawable1(){
			if(mVoiceDrawable1 == null){
				mVoiceDrawable1 = createVoiceAnimDrawable1();
			}
			
			return mVoiceDrawable1;
		}
		
		public Drawable getVoiceAnimDrawable2(){
			if(mVoiceDrawable2 == null){
				mVoiceDrawable2 = createVoiceAnimDrawable2();
			}
			
			return mVoiceDrawable2;
		}
		
		protected abstract Drawable createImageMsgNormalDrawable();
		protected abstract Drawable createImageMsgPressedDrawable();
		protected abstract Drawable createMsgNormalDrawable();
		protected abstract Drawable createMsgPressedDrawable();
		protected abstract Drawable createVoiceAnimDrawable0();
		protected abstract Drawable createVoiceAnimDrawable1();
		protected abstract Drawable createVoiceAnimDrawable2();
		
		protected Drawable createVoiceDrawable(){
			return null;
		}
	}
	
	private Drawable mSettingDrawable;
	private Drawable mIconDrawable;
	private String mType;
	private int mTextColor;
	private int mTextShadowColor;
	
	private MsgInfoBase mLeftMsgInfo;
	private MsgInfoBase mRightMsgInfo;
	
	public ChatBubbleInfoBase(String type, int textColor, int textShadowColor, MsgInfoBase leftInfo, MsgInfoBase rightInfo){
		mType = type;
		mTextColor = textColor;
		mTextShadowColor = textShadowColor;
		mLeftMsgInfo = leftInfo;
		mRightMsgInfo = rightInfo;
	}
	
	protected void setTextColor(int textColor){
		mTextColor = textColor;
	}
	public int getTextColor(){
		return mTextColor;
	}
	
	protected void setTextShadowColor(int textShadowColor){
		mTextShadowColor = textShadowColor;
	}
	public int getTextShadowColor(){
		return mTextShadowColor;
	}
	
	public String getType(){
		return mType;
	}
	
	public Drawable getSettingDrawable(){
		if(mSettingDrawable == null){
			mSettingDrawable = createSettingDrawable();
		}
		
		return mSettingDrawable; 
	}
	
	public Drawable getIconDrawable(){
		if(mIconDrawable == null){
			mIconDrawable = createIconDrawable();
		}
		
		return mIconDrawable;
	}
	
	/**
	 * true selects the right-side info, false the left.
	 */
	public MsgInfoBase getMsgInfo(boolean isRight){
		return isRight ? mRightMsgInfo : mLeftMsgInfo;
	}
	
	/**
	 * The stream is decoded as 320 dpi source at the display's density, so with inScaled the
	 * bitmap is scaled by densityDpi/320: a 64 px wide image on a 480 dpi screen comes out 96 px
	 * wide. decodeStream fills padding with the nine-patch padding, and a valid nine-patch chunk
	 * selects NinePatchDrawable, otherwise a plain BitmapDrawable.
	 */
	protected static Drawable realGetDrawableByInputStream(InputStream in){
		Resources resources = GlobalContextHelper.getContext().getResources();
		Rect padding = new Rect();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = true;
		if(Build.VERSION.SDK_INT < 9){
			opt.inDensity = (int) 320;
		}
		else{
			opt.inDensity = (int) 320;
		}
		
		opt.inTargetDensity = resources.getDisplayMetrics().densityDpi;
		Bitmap bitmap = BitmapFactory.decodeStream(in, padding, opt);
		byte[] chunk = bitmap.getNinePatchChunk();
		boolean bResult = NinePatch.isNinePatchChunk(chunk);
		return bResult ? new NinePatchDrawable(resources, bitmap, chunk, padding, null) : new BitmapDrawable(resources, bitmap);
	}
	
	protected abstract Drawable createSettingDrawable();
	protected abstract Drawable createIconDrawable();
}
