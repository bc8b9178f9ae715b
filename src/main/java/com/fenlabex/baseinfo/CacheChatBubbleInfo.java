/*
 * Supplies chat bubble drawables from a downloaded bubble folder on disk that holds config.json,
 * cover and icon images, and per-side images named with each side's suffix. The constructor links
 * both side MsgInfo objects back to this bubble, so all images load through one getDrawable and
 * its cache of weakly held constant states keyed by file name. isPathCanUsed checks that the
 * required files exist. init reads the text colors, which stay 0 until it succeeds.
 */
package com.fenlabex.baseinfo;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.utils.LogUtility;
import com.global.context.helper.GlobalContextHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CacheChatBubbleInfo extends ChatBubbleInfoBase {

	private String mPath;
	private HashMap<String, WeakReference<Drawable.ConstantState>> caches = new HashMap<String, WeakReference<Drawable.ConstantState>>();
	private ChatBubbleInfoManager.DownloadInfo mDownloadInfo;
	
	/**
	 * info, leftMsgInfo and rightMsgInfo must be non-null: the name comes from info and setInfo is
	 * called on both sides.
	 */
	public CacheChatBubbleInfo(ChatBubbleInfoManager.DownloadInfo info, String path, MsgInfo leftMsgInfo, MsgInfo rightMsgInfo) {
		super(info.getName(), 0, 0, leftMsgInfo, rightMsgInfo);
		this.mPath = path;
		this.mDownloadInfo = info;
		leftMsgInfo.setInfo(this);
		rightMsgInfo.setInfo(this);
	}
	
	public boolean init() {
		String configFullPath = getPath() + File.separator + getConfigName();
		File configFile = new File(configFullPath);
		FastJSONObject obj = JSON.parseObject(configFile);
		// A config that cannot be parsed returns false and leaves both colors unchanged.
		if (obj == null) {
			return false;
		}
		
		// The color is a hex string with no prefix, parsed as a long and then narrowed, so
		// "80FFFFFF" becomes 0x80FFFFFF, a negative int; Integer.parseInt would reject it as out
		// of range.
		int textColor = (int)Long.parseLong(obj.optString("text_color"), 16);
		int textShadowColor = (int)Long.parseLong(obj.optString("text_shadow_color"), 16);
		setTextColor(textColor);
		setTextShadowColor(textShadowColor);
		return true;
	}

	public String getPath() {
		return mPath;
	}
	
	public ChatBubbleInfoManager.DownloadInfo getDownloadInfo() {
		return mDownloadInfo;
	}
	
	private String getConfigName() {
		return "config.json";
	}
	
	private String getSettingFileName() {
		return "cover.png";
	}
	
	private String getIconFileName() {
		return "icon.png";
	}
	
	@Override
	protected Drawable createSettingDrawable() {
		return getDrawable(getSettingFileName());
	}

	@Override
	protected Drawable createIconDrawable() {
		return getDrawable(getIconFileName());
	}
	
	/**
	 * Passes only if config, cover and icon exist and each MsgInfo side has its normal, pressed
	 * and three voice-animation files. The image-message and plain voice images are loaded
	 * elsewhere but are not part of this check.
	 */
	public boolean isPathCanUsed() {
		String path = mPath;
		
		if (path == null) {
			return false;
		}
		
		// Appending the separator makes "dir" and "dir/" build the same file paths.
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}

		File file = new File(path + getConfigName());
		if (!file.exists()) {
			return false;
		}

		file = new File(path + getSettingFileName());
		if (!file.exists()) {
			return false;
		}
		
		file = new File(path + getIconFileName());
		if (!file.exists()) {
			return false;
		}
		
		ChatBubbleInfoBase.MsgInfoBase info = getMsgInfo(true);
		// A side of some other MsgInfoBase type is not checked and does not fail the test.
		if (info != null && info instanceof MsgInfo) {
			MsgInfo newInfo = (MsgInfo)info;
			boolean b = newInfo.isPathCanUsed(path);
			if (!b) {
				return false;
			}
		}
		
		info = getMsgInfo(false);
		if (info != null && info instanceof MsgInfo) {
			MsgInfo newInfo = (MsgInfo)info;
			boolean b = newInfo.isPathCanUsed(path);
			if (!b) {
				return false;
			}
		}
		return true;
	}
	
	private Drawable getDrawable(String name) {
		Resources res = GlobalContextHelper.getContext().getResources();
		
		Drawable drawable = null;
		// Keys are bare file names, and both sides share this cache; the two sides share entries
		// only when their suffixes produce the same name.
		WeakReference<Drawable.ConstantState> cacheRef = caches.get(name);
		if (cacheRef != null) {
			Drawable.ConstantState state = cacheRef.get();
			if (state != null) {
				drawable = state.newDrawable(res);
				return drawable;
			} else {
				caches.remove(name);
			}
		}
		
		// A missing file gives null, which is not cached, so the next request reads the disk
		// again.
		drawable = realGetDrawable(getPath() + File.separator + name);
		if (drawable != null) {
			caches.put(name, new WeakReference<Drawable.ConstantState>(drawable.getConstantState()));
		}
		
		return drawable;
	}
	
	private static Drawable realGetDrawable(String path) {
		InputStream in = null;
		Drawable drawable = null;
		try {
			in = new FileInputStream(path);
		} catch (Throwable t) {
			return drawable;
		}
		
		drawable = realGetDrawableByInputStream(in);
		
		try {
			in.close();
		} catch (Throwable t) {
			LogUtility.error(t);
		}
		
		return drawable;
	}
	
	public static class MsgInfo extends ChatBubbleInfoBase.MsgInfoBase {

		private String mSuffix;
		private CacheChatBubbleInfo mInfo;
		
		public MsgInfo(String suffix) {
			mSuffix = suffix;
		}
		
		/**
		 * Set by the bubble's constructor; every create method dereferences mInfo, so one called
		 * before that throws NullPointerException.
		 */
		void setInfo(CacheChatBubbleInfo info) {
			mInfo = info;
		}
		
		/**
		 * Appends a separator as the outer check does, then requires the normal, pressed and three
		 * voice-animation files for this suffix.
		 */
		public boolean isPathCanUsed(String path) {
			if (path == null) {
				return false;
			}
			
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
			
			File file = new File(path + getMsgNormalFileName());
			if (!file.exists()) {
				return false;
			}
			
			file = new File(path + getMsgPressedFileName());
			if (!file.exists()) {
				return false;
			}
			
			file = new File(path + getVoiceAnim0FileName());
			if (!file.exists()) {
				return false;
			}
			
			file = new File(path + getVoiceAnim1FileName());
			if (!file.exists()) {
				return false;
			}
			
			file = new File(path + getVoiceAnim2FileName());
			if (!file.exists()) {
				return false;
			}
			
			return true;
		}
		
		private String getMsgNormalFileName() {
			// Example: suffix "_r" gives "normal_r.9.png", looked up directly under the bubble
			// folder.
			return "normal" + mSuffix + ".9.png";
		}

		private String getMsgPressedFileName() {
			return "pressed" + mSuffix + ".9.png";
		}
		
		private String getVoiceAnim0FileName() {
			return "ico_voice_play1" + mSuffix + ".png";
		}

		private String getVoiceAnim1FileName() {
			return "ico_voice_play2" + mSuffix + ".png";
		}

		private String getVoiceAnim2FileName() {
			return "ico_voice_play3" + mSuffix + ".png";
		}
		
		@Override
		protected Drawable createMsgNormalDrawable() {
			return mInfo.getDrawable(getMsgNormalFileName());
		}

		@Override
		protected Drawable createMsgPressedDrawable() {
			return mInfo.getDrawable(getMsgPressedFileName());
		}

		@Override
		protected Drawable createImageMsgNormalDrawable() {
			return mInfo.getDrawable("img_normal" + mSuffix + ".9.png");
		}
		
		@Override
		protected Drawable createImageMsgPressedDrawable() {
			return mInfo.getDrawable("img_pressed" + mSuffix + ".9.png");
		}
		
		@Override
		protected Drawable createVoiceAnimDrawable0() {
			return mInfo.getDrawable(getVoiceAnim0FileName());
		}

		@Override
		protected Drawable createVoiceAnimDrawable1() {
			return mInfo.getDrawable(getVoiceAnim1FileName());
		}

		@Override
		protected Drawable createVoiceAnimDrawable2() {
			return mInfo.getDrawable(getVoiceAnim2FileName());
		}

		@Override
		protected Drawable createVoiceDrawable() {
			return mInfo.getDrawable("ico_voice" + mSuffix + ".png");
		}
	}
	
}
