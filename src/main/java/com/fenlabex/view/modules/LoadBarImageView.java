package com.fenlabex.view.modules;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.frakbot.imageviewex.ImageViewChat;

/**
 * The picture of a chat message: the image, with an overlay shown while the picture waits to be
 * downloaded (its file size) or after loading failed.
 */
public class LoadBarImageView extends FrameLayout {
	private ImageViewChat mImageView;
	private TextView mFileInfoView;

	public LoadBarImageView(Context context) {
		this(context, null);
	}

	public LoadBarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageView = new ImageViewChat(context, null);
		addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mFileInfoView = new TextView(context);
		mFileInfoView.setTextColor(Color.WHITE);
		mFileInfoView.setBackgroundColor(0x80000000);
		mFileInfoView.setVisibility(View.INVISIBLE);
		addView(mFileInfoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.RIGHT));
	}

	public ImageViewChat getImageView() {
		return mImageView;
	}

	public View getDownloadView() {
		return mFileInfoView;
	}

	public TextView getFileInfoView() {
		return mFileInfoView;
	}

	public void setContentSize(int width, int height) {
		LayoutParams lp = (LayoutParams) mImageView.getLayoutParams();
		lp.width = width;
		lp.height = height;
		mImageView.setLayoutParams(lp);
	}

	public void reset() {
		mImageView.setImageDrawable(null);
		mFileInfoView.setText("");
	}

	public void onStartLoad(String source) {
		mFileInfoView.setText("");
	}

	/** Shows the share loaded, e.g. "37%". */
	public void onProcess(String source, int loaded, int total) {
		if (total > 0 && mFileInfoView.getVisibility() == View.VISIBLE) {
			mFileInfoView.setText((int) ((float) loaded / total * 100 + 0.5) + "%");
		}
	}

	public void onEndLoad(String source) {
		mFileInfoView.setVisibility(View.INVISIBLE);
	}

	public void onEndLoadFailed(String source) {
		mFileInfoView.setText("!");
		mFileInfoView.setVisibility(View.VISIBLE);
	}
}
