/*
 * Popup row that toggles a speaker state, swapping the icon and label to match. It must be
 * inflated before setState, which uses the parent's fields.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.fenlabex.view.R;

public class SpeakStatePopupWindowItemView extends PopupWindowItemView {
	
	boolean mIsSpeak = false;
		
	public SpeakStatePopupWindowItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean getState() {
		return mIsSpeak;
	}
	public void setState(boolean isSpeak) {
		this.mIsSpeak = isSpeak;
		
		// While speaking, the row shows the muted icon and the speaker-off text, offering to turn
		// speech off.
		if (mIsSpeak) {
			this.mImageView.setImageResource(R.drawable.ic_menu_volume_muted);
			this.mTextView.setText(R.string.speaker_off);
		} else {
			this.mImageView.setImageResource(R.drawable.ic_menu_volume_on);
			this.mTextView.setText(R.string.speaker_on);
		}
	}
}
