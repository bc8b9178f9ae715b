/*
 * Popup menu row that finds its divider, icon and label views when inflation ends and exposes them
 * as public fields. The fields stay null until onFinishInflate has run.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.view.R;

public class PopupWindowItemView extends LinearLayout {

	public PopupWindowItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		this.mDrivider = findViewById(R.id.drivider_view);
		this.mImageView = (ImageView)findViewById(R.id.icon_view);
		this.mTextView = (TextView)findViewById(R.id.text_view);
	}

	public View mDrivider;
	public ImageView mImageView;
	public TextView mTextView;
	
}
