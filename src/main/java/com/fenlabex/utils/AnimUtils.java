package com.fenlabex.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class AnimUtils {

	private static final AnimUtils sSingleton = new AnimUtils();
	private static final long DURATION = 300;

	public static AnimUtils getSingleton() {
		return sSingleton;
	}

	/** Sets the bitmap; it fades in unless the view already shows that bitmap. */
	public void checkShowLoadImageAnim(ImageView imageView, Bitmap bitmap) {
		Drawable current = imageView.getDrawable();
		boolean same = current instanceof BitmapDrawable && ((BitmapDrawable) current).getBitmap() == bitmap;
		imageView.setImageBitmap(bitmap);
		if (!same) {
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(DURATION);
			imageView.startAnimation(fadeIn);
		}
	}

	/** Slides the view up out of sight while fading it, then hides it. */
	public void hideTopPlayViewAnim(final View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new TranslateAnimation(0, 0, 0, -view.getHeight()));
		set.addAnimation(new AlphaAnimation(1f, 0f));
		set.setDuration(DURATION);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(set);
	}
}
