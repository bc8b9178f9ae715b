/*
 * Builds chat bubble appearance from Android resource ids. The outer class keeps the setting and
 * icon drawable ids and hands a left and right MsgInfo to the base class. Each create* override
 * turns one stored id into a Drawable when the base class asks for it. All loading goes through
 * the shared static getDrawable, which resolves ids against the global application Context, so
 * that context must exist before any create* method runs.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.global.context.helper.GlobalContextHelper;

public class LocalChatBubbleInfo extends ChatBubbleInfoBase {
	private int mSettingDrawableId;
	private int mIconDrawableId;
	
	public LocalChatBubbleInfo(String type, int textColor, int textShadowColor, int settingDrawableId, int iconDrawableId,
			MsgInfoBase leftMsgInfo, MsgInfoBase rightMsgInfo) {
		super(type, textColor, textShadowColor, leftMsgInfo, rightMsgInfo);
		mSettingDrawableId = settingDrawableId;
		mIconDrawableId = iconDrawableId;
	}
	@Override
	protected Drawable createSettingDrawable() {
		return getDrawable(mSettingDrawableId);
	}
	@Override
	protected Drawable createIconDrawable() {
		return getDrawable(mIconDrawableId);
	}

	/**
	 * A new Drawable is fetched from the resources on every call and nothing is cached here, so
	 * any reuse is up to the caller.
	 */
	private static Drawable getDrawable(int resId) {
		Context c = GlobalContextHelper.getContext();
		return c.getResources().getDrawable(resId);
	}
	
	/**
	 * Holds the resource ids for one message side: normal and pressed backgrounds for text and
	 * image messages, a still voice icon, and three voice animation frames.
	 */
	public static class MsgInfo extends MsgInfoBase {
		
		private int mMsgBgDrawableId;
		private int mMsgBgDrawablePressedId;
		private int mImageMsgBgDrawableId;
		private int mImageMsgBgDrawablePressedId;
		private int mVoiceDrawableId;
		private int mVoiceAnimDrawableId0;
		private int mVoiceAnimDrawableId1;
		private int mVoiceAnimDrawableId2;
		
		public MsgInfo(int msgBgDrawableId, int msgBgDrawablePressedId, int imageMsgBgDrawableId, int imageMsgBgDrawablePressedId,
				int voiceDrawableId, int voiceAnimDrawableId0, int voiceAnimDrawableId1, int voiceAnimDrawableId2) {
			mMsgBgDrawableId = msgBgDrawableId;
			mMsgBgDrawablePressedId = msgBgDrawablePressedId;
			mImageMsgBgDrawableId = imageMsgBgDrawableId;
			mImageMsgBgDrawablePressedId = imageMsgBgDrawablePressedId;
			mVoiceDrawableId = voiceDrawableId;
			mVoiceAnimDrawableId0 = voiceAnimDrawableId0;
			mVoiceAnimDrawableId1 = voiceAnimDrawableId1;
			mVoiceAnimDrawableId2 = voiceAnimDrawableId2;
		}
		
		@Override
		protected Drawable createMsgNormalDrawable() {
			return getDrawable(mMsgBgDrawableId);
		}

		@Override
		protected Drawable createMsgPressedDrawable() {
			return getDrawable(mMsgBgDrawablePressedId);
		}

		@Override
		protected Drawable createImageMsgNormalDrawable() {
			return getDrawable(mImageMsgBgDrawableId);
		}

		@Override
		protected Drawable createImageMsgPressedDrawable() {
			return getDrawable(mImageMsgBgDrawablePressedId);
		}

		@Override
		protected Drawable createVoiceDrawable() {
			// a zero id means this bubble has no voice icon
			if(mVoiceDrawableId == 0) {
				return null;
			} else {
				return getDrawable(mVoiceDrawableId);
			}
		}
		
		/**
		 * Unlike the voice icon, the three animation frame ids get no zero check, so each must
		 * name a real drawable resource.
		 */
		@Override
		protected Drawable createVoiceAnimDrawable0() {
			return getDrawable(mVoiceAnimDrawableId0);
		}

		@Override
		protected Drawable createVoiceAnimDrawable1() {
			return getDrawable(mVoiceAnimDrawableId1);
		}

		@Override
		protected Drawable createVoiceAnimDrawable2() {
			return getDrawable(mVoiceAnimDrawableId2);
		}
	}
}
