package com.fenlabex.view.modules;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title-bar button that shows a text, an image, or both. The image comes from android:src in the
 * layout or from setImg.
 */
public class MMImageButton extends LinearLayout {
	private ImageView imageView;
	private TextView textView;

	public MMImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		textView = new TextView(context);
		textView.setVisibility(View.GONE);
		setGravity(Gravity.CENTER);
		addView(imageView);
		addView(textView);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src });
		imageView.setImageDrawable(a.getDrawable(0));
		a.recycle();
		setClickable(true);
	}

	public void setTxt(String txt) {
		textView.setText(txt);
		textView.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
	}

	public void setImg(int resId) {
		imageView.setImageResource(resId);
		imageView.setVisibility(View.VISIBLE);
		textView.setVisibility(View.GONE);
	}

	public void setTxtAndImage(String txt, int resId) {
		textView.setText(txt);
		imageView.setImageResource(resId);
		textView.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.VISIBLE);
	}

	public ImageView getImageView() {
		return imageView;
	}
}
