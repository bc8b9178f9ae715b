package com.fenlabex.view.modules;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlabex.view.R;
import com.fenlabex.view.view.DrawSoundView;

/**
 * The hint shown over the screen while a voice message is recorded: the voice level, and whether
 * letting go sends the message or, with the finger slid up off the record button, drops it.
 */
public class RecordPopupWindow {
	/** A view that shows the voice level, 0 to 100. */
	public interface VoiceLevelSource {
		public void setLevelSource(int level);
	}

	private Context mContext;
	private View mAnchor;
	private RecordAction mAction;
	private PopupWindow mPopup;
	private DrawSoundView mLevelView;
	private TextView mHintView;
	private boolean mIsCancel = false;

	/** what = the current voice level. */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mLevelView != null) {
				mLevelView.setLevelSource(msg.what);
			}
		}
	};

	public RecordPopupWindow(Context context, View anchor, RecordAction action) {
		mContext = context;
		mAnchor = anchor;
		mAction = action;
	}

	private void show() {
		if (mPopup == null) {
			LinearLayout content = new LinearLayout(mContext);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.CENTER_HORIZONTAL);
			content.setBackgroundColor(0xcc000000);
			int size = (int) (150 * mContext.getResources().getDisplayMetrics().density);
			mLevelView = new DrawSoundView(mContext);
			content.addView(mLevelView, new LinearLayout.LayoutParams(size, size));
			mHintView = new TextView(mContext);
			mHintView.setTextColor(0xffffffff);
			content.addView(mHintView);
			mPopup = new PopupWindow(content, LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, false);
		}
		mHintView.setText(R.string.record_slide_up_to_cancel);
		if (!mPopup.isShowing()) {
			mPopup.showAtLocation(mAnchor, Gravity.CENTER, 0, 0);
		}
	}

	/** Follows the finger on the record button. */
	public void update(MotionEvent event) {
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		boolean isAbove = event.getRawY() < location[1] - mAnchor.getHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsCancel = false;
			show();
			break;
		case MotionEvent.ACTION_MOVE:
			if (isAbove != mIsCancel && mHintView != null) {
				mIsCancel = isAbove;
				mHintView.setText(isAbove ? R.string.record_release_to_cancel : R.string.record_slide_up_to_cancel);
			}
			break;
		case MotionEvent.ACTION_UP:
			hideRecordHint();
			if (isAbove) {
				mAction.deleteVoice();
			}
			break;
		}
	}

	public void hideRecordHint() {
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}
	}

	/** Says the recording was too short, then goes away. */
	public void alertRecordTooShort() {
		show();
		mHintView.setText(R.string.record_too_short);
		uiHandler.postDelayed(new Runnable() {
			public void run() {
				hideRecordHint();
			}
		}, 1000);
	}
}
