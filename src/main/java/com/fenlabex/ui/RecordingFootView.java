/*
 * Shows an in-progress voice recording row as the footer of a chat ListView. init binds the child
 * views and the list, and loads the user's avatar asynchronously through a callback that holds
 * this view only weakly, so a pending load does not keep the view alive. setVisibility then adds
 * or removes the view as the list's footer, stamping the current time and the current chat bubble
 * background each time it is added. init must run first because setVisibility dereferences the
 * list and the child views.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.ChatBubbleInfoManager;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.modules.AsyncImageLoader;
import com.global.context.helper.GlobalContextHelper;

import java.lang.ref.WeakReference;

public class RecordingFootView extends LinearLayout {
	public enum State {
		STATE_UNKNOW, STATE_NOT_RECORDING, STATE_RECORDING
	}

	/**
	 * Stored as a plain int; setState ignores updates until a parent list has been set through
	 * init or setListParent.
	 */
	private int mState = 0;

	public int getState() {
		return mState;
	}

	public void setState(int st) {
		if (mListParent != null)
			mState = st;
	}

	private ImageView mAvatarView = null;
	private TextView mTimeView = null;
	private View mVoiceBubble;

	public RecordingFootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private ListView mListParent;

	public ListView getListParent() {
		return mListParent;
	}

	public void setListParent(ListView mListParent) {
		this.mListParent = mListParent;
	}

	public void init(ListView parent) {
		setListParent(parent);

		mTimeView = (TextView) findViewById(R.id.chatting_time_tv);
		mAvatarView = (ImageView) findViewById(R.id.chatting_avatar_iv_right);
		// The voice bubble is only looked up when both the avatar and time views exist; otherwise
		// the error is logged and the bubble field stays null.
		if (mAvatarView != null && mTimeView != null) {
			String iconUrl = MyUserInfo.getSingleton().getProfile_image_url();
			if (iconUrl != null && !iconUrl.equals("")) {
				AsyncImageLoader.getSingleton().loadDrawable(iconUrl,
						mAvatarView, new MyImageCallback(this));
			}
			mVoiceBubble = findViewById(R.id.voice_bubble);
		} else {
			LogUtility.error("null pointer:" + mAvatarView + " " + mTimeView);
		}
	}

	public void setAvatar(Bitmap avatarBitmap) {
		if (mAvatarView != null) {
			mAvatarView.setImageBitmap(avatarBitmap);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Showing adds the footer only when the list has no footer at all, so a list that already
		// holds another footer is left unchanged.
		if (visibility == View.GONE) {
			mListParent.removeFooterView(this);
		} else if (mListParent.getFooterViewsCount() <= 0) {
			mTimeView.setText(Utils.getDateStringForChat(
					GlobalContextHelper.getContext(),
					System.currentTimeMillis()));
			mListParent.addFooterView(this);
			mVoiceBubble
					.setBackgroundDrawable(ChatBubbleInfoManager.getSingleton()
							.getCurInfo().getMsgInfo(true).getMsgBgDrawable());
		}
	}

	private static class MyImageCallback implements
			AsyncImageLoader.ImageCallback {
		WeakReference<RecordingFootView> mParent;

		MyImageCallback(RecordingFootView parent) {
			mParent = new WeakReference<RecordingFootView>(parent);
		}

		@Override
		public void imageLoaded(Bitmap imageDrawable, ImageView imageView,
				String imageUrl) {
			if (mParent.get() != null) {
				mParent.get().setAvatar(imageDrawable);
			}
		}
	}
}
