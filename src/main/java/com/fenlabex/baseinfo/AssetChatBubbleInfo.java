/*
 * Supplies chat bubble drawables from the app's assets. The bubble loads its cover and icon from
 * mPath/type, and each MsgInfo side loads message, image and voice images from mPath/name with its
 * suffix appended to each file name. A missing or unreadable asset yields null rather than an
 * exception. Each MsgInfo keeps its own cache of constant states behind weak references, so repeat
 * requests share decoded data while it stays reachable elsewhere; the outer class keeps no such
 * cache.
 */
package com.fenlabex.baseinfo;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.fenlabex.utils.LogUtility;
import com.global.context.helper.GlobalContextHelper;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AssetChatBubbleInfo extends ChatBubbleInfoBase {

	private String mPath;
	
	public AssetChatBubbleInfo(String type, String path,
			int dialogTextColor, int dialogTextShadowColor,
			ChatBubbleInfoBase.MsgInfoBase leftMsgInfo, ChatBubbleInfoBase.MsgInfoBase rightMsgInfo) {
		super(type, dialogTextColor, dialogTextShadowColor, leftMsgInfo, rightMsgInfo);
		this.mPath = path;
	}

	private String getFullPath() {
		// Example: mPath "bubbles" and type "blue" give "bubbles/blue", so the cover is read from
		// "bubbles/blue/cover.png".
		return mPath + File.separator + getType();
	}
	
	@Override
	protected Drawable createSettingDrawable() {
		return getDrawable("cover.png");
	}

	@Override
	protected Drawable createIconDrawable() {
		return getDrawable("icon.png");
	}
	
	private Drawable getDrawable(String name) {
		return realGetDrawable(getFullPath() + File.separator + name);
	}

	private static Drawable realGetDrawable(String path) {
		// The path is relative to the assets root; if open fails, for example on a missing file,
		// null is returned before any decode.
		AssetManager am = GlobalContextHelper.getContext().getAssets();
		InputStream in = null;
		Drawable drawable = null;
		try {
			in = am.open(path);
		} catch (Throwable t) {
			return drawable;
		}
		
		drawable = realGetDrawableByInputStream(in);
		
		// A failed close is only logged; the decoded drawable is still returned.
		try {
			in.close();
		} catch (Throwable t) {
			LogUtility.error(t);
		}
		
		return drawable;
	}
	
	public static class MsgInfo extends ChatBubbleInfoBase.MsgInfoBase {

		private HashMap<String, WeakReference<Drawable.ConstantState>> caches = new HashMap<String, WeakReference<Drawable.ConstantState>>();
		
		private String mPath;
		private String mName;
		private String mSuffix;
		
		public MsgInfo(String path, String name, String suffix) {
			mPath = path;
			mName = name;
			mSuffix = suffix;
		}

		@Override
		protected Drawable createMsgNormalDrawable() {
			// Example: suffix "_l" gives "normal_l.9.png" under mPath/mName.
			return getDrawable("normal" + mSuffix + ".9.png");
		}

		@Override
		protected Drawable createMsgPressedDrawable() {
			return getDrawable("pressed" + mSuffix + ".9.png");
		}

		@Override
		protected Drawable createImageMsgNormalDrawable() {
			return getDrawable("img_normal" + mSuffix + ".9.png");
		}
		
		@Override
		protected Drawable createImageMsgPressedDrawable() {
			return getDrawable("img_pressed" + mSuffix + ".9.png");
		}
		
		@Override
		protected Drawable createVoiceAnimDrawable0() {
			return getDrawable("ico_voice_play1" + mSuffix + ".png");
		}

		@Override
		protected Drawable createVoiceAnimDrawable1() {
			return getDrawable("ico_voice_play2" + mSuffix + ".png");
		}

		@Override
		protected Drawable createVoiceAnimDrawable2() {
			return getDrawable("ico_voice_play3" + mSuffix + ".png");
		}

		@Override
		protected Drawable createVoiceDrawable() {
			return getDrawable("ico_voice" + mSuffix + ".png");
		}
		
		private String getFullPath() {
			return mPath + File.separator + mName;
		}

		private Drawable getDrawable(String name) {
			Resources res = GlobalContextHelper.getContext().getResources();
			
			Drawable drawable = null;
			WeakReference<Drawable.ConstantState> cacheRef = caches.get(name);
			if (cacheRef != null) {
				Drawable.ConstantState state = cacheRef.get();
				if (state != null) {
					// Each caller gets a fresh Drawable with its own state, built from the shared
					// cached data.
					drawable = state.newDrawable(res);
					return drawable;
				} else {
					// The referent was collected, so the stale entry is dropped and the file is
					// decoded again below.
					caches.remove(name);
				}
			}
			
			drawable = realGetDrawable(getFullPath() + File.separator + name);
			if (drawable != null) {
				// A failed load is not cached, so the next request tries the asset again.
				caches.put(name, new WeakReference<Drawable.ConstantState>(drawable.getConstantState()));
			}
			
			return drawable;
		}
		
	}
	
}
