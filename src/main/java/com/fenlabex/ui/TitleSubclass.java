/*
 * Wraps the title bar views of an Activity, which the constructor looks up once by id, and exposes
 * setters for the title text, the left and right buttons, the logo, the status icons and a busy
 * indicator. The busy indicator field is shared. showProgressIcon and showRightBtnProgress each
 * repoint it to a different view before starting its frame animation. hideProgressIcon,
 * hideRightBtnProgress, removeProgressIcon and isProgressVisible act on whichever view was shown
 * last. Setters without a null check assume the matching view exists in the Activity's layout, so
 * construction must follow setContentView.
 */
package com.fenlabex.ui;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.view.R;
import com.fenlabex.view.modules.MMImageButton;

public class TitleSubclass {

	private MMImageButton rightBtn = null;
	private MMImageButton leftBtn = null;

	private TextView titleText = null;
	private TextView title2Text = null;

	private ImageView titleLogo = null;
	private ImageView titlePhone = null;
	private ImageView titleMute = null;
	private ImageView titleEar;

	private LinearLayout nvTitle = null;
	private LinearLayout titleToTop = null;
	
	private ImageView top_arrow;

	public TextView getTileTextView() {
		return titleText;
	}

	public TitleSubclass(Activity act) {
		base = act;

		rightBtn = (MMImageButton) act.findViewById(R.id.title_btn1);
		leftBtn = (MMImageButton) act.findViewById(R.id.title_btn4);

		nvTitle = (LinearLayout) act.findViewById(R.id.nav_title);
		titleToTop = (LinearLayout) act.findViewById(R.id.title_to_top);
		titlePhone = (ImageView) act.findViewById(R.id.title_phone);
		titleMute = (ImageView) act.findViewById(R.id.title_mute);
		titleLogo = (ImageView) act.findViewById(R.id.title_logo);
		titleText = (TextView) act.findViewById(R.id.title);
		title2Text = (TextView) act.findViewById(R.id.title_2);

		progressIcon = (ImageView) act.findViewById(R.id.title_progress);
		
		titleEar=(ImageView) act.findViewById(R.id.title_ear);
		top_arrow=(ImageView) act.findViewById(R.id.top_arrow);

	}

	private ImageView progressIcon = null;

	/**
	 * Re-resolves the left-side view because showRightBtnProgress may have pointed the shared
	 * field at the right-side one.
	 */
	public void showProgressIcon() {

		if (base != null) {
			progressIcon = (ImageView) base.findViewById(R.id.title_progress);
		}

		innerShowProgressIcon();
	}

	/**
	 * The view's background must be an AnimationDrawable or the cast fails. The animation is
	 * stopped before the view is hidden, unlike removeProgressIcon, which only hides it.
	 */
	public void hideProgressIcon() {
		if (progressIcon != null) {

			final AnimationDrawable animationDrawable = (AnimationDrawable) progressIcon
					.getBackground();
			if (animationDrawable.isRunning())
				animationDrawable.stop();

			progressIcon.setVisibility(ImageView.GONE);
		}

	}

	private final Activity base;

	public final void showRightBtnProgress() {
		if (base != null) {
			progressIcon = (ImageView) base
					.findViewById(R.id.title_right_progress);
		}

		innerShowProgressIcon();

	}

	public final void hideRightBtnProgress() {
		hideProgressIcon();
	}

	private void innerShowProgressIcon() {
		if (progressIcon != null) {

			// The start is posted to the view's message queue, so the view becomes visible first
			// and the animation starts on a later pass of the UI thread, after a 20 ms sleep on
			// that thread.
			final AnimationDrawable animationDrawable = (AnimationDrawable) progressIcon
					.getBackground();

			progressIcon.post(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					animationDrawable.start();
				}
			});

			progressIcon.setVisibility(ImageView.VISIBLE);
		}
	}

	/**
	 * Gives false both when no progress view was found and when it is INVISIBLE or GONE.
	 */
	public Boolean isProgressVisible() {
		if (progressIcon != null) {
			return progressIcon.getVisibility() == ImageView.VISIBLE;
		} else {
			return false;
		}
	}

	public void removeProgressIcon() {
		if (progressIcon != null) {
			progressIcon.setVisibility(ImageView.GONE);
		}
	}

	public final void setLeftBtnArrowBak() {

	}

	public final View getNavTitle() {
		return this.nvTitle;
	}

	public final void setRightBtnText(String txt) {
		rightBtn.setTxt(txt);
	}

	public final void setTitleHidden(boolean hide) {
		if (hide) {
			nvTitle.setVisibility(View.GONE);
		} else {
			nvTitle.setVisibility(View.VISIBLE);
		}
	}

	public final void setPhoneVisibility(int visibility) {

		titlePhone.setVisibility(visibility);
	}

	public final void setTitleOnClickListener(View.OnClickListener listener) {

		titleToTop.setOnClickListener(listener);
	}

	public final void setTitle(String title) {

		if (titleText != null) {
			titleText.setText(title);
		}
	}

	public final void setRightBtnEnable(boolean value) {
		if (rightBtn != null) {
			rightBtn.setEnabled(value);
		}
	}

	public final void setMuteVisibility(int visibility) {

		titleMute.setVisibility(visibility);
	}

	public final void setNavTitleVisibility(int visibility) {
		if (nvTitle != null) {
			nvTitle.setVisibility(visibility);
		}
	}

	/**
	 * The string is only looked up when a title view exists; an unknown resource id makes
	 * getString throw.
	 */
	public final void setTitle(int id) {
		if (titleText != null) {
			setTitle(base.getString(id));
		}
	}

	public final void setTitle(SpannableString ss) {
		if (titleText != null) {
			titleText.setText(ss);
		}
	}
	
	/**
	 * Takes a string resource id for the title text, then reveals the arrow beside it; the arrow
	 * view must exist.
	 */
	public final void setTitleArrowImg(int id) {
		if (titleText != null) {
			setTitle(base.getString(id));
		}
		top_arrow.setVisibility(View.VISIBLE);
	}

	/**
	 * Alpha runs from 0 (transparent) to 255 (opaque) and goes to the title bar's background
	 * drawable, which must be non-null.
	 */
	public final void setAlpha(int alpha) {
		nvTitle.getBackground().setAlpha(alpha);
	}

	public final void setRightBtnVisibility(int visibility) {
		if (rightBtn != null) {
			rightBtn.setVisibility(visibility);
		}
	}

	public final void setLeftBtnVisibility(int visibility) {
		if (leftBtn != null) {
			leftBtn.setVisibility(visibility);
		}
	}

	public final void setRightStrIdAndListener(int strId,
			View.OnClickListener listener) {
		setRightBtnAndListener(base.getString(strId), listener);
	}

	public final void setLeftStrIdAndListener(int strId,
			View.OnClickListener listener) {
		setLeftBtnAndListener(base.getString(strId), listener);
	}

	/**
	 * 
	 * @param content
	 *            资源ID或String
	 */
	public final MMImageButton setLeftBtnAndListener(Object content,
			View.OnClickListener listener) {
		// Returns null when the layout has no left button, the same as setRightBtnAndListener.
		if (leftBtn == null) {
			return leftBtn;
		}

		leftBtn.setVisibility(View.VISIBLE);

		// 字符串内容
		if (content instanceof String) {
			leftBtn.setTxt((String) content);
		}
		// 资源ID
		else {
			// Any non-String content is unboxed as a resource id, so anything other than a String
			// or an Integer throws ClassCastException.
			leftBtn.setImg((Integer) content);
		}

		leftBtn.setOnClickListener(listener);

		// A GONE right button becomes INVISIBLE so it still takes up its layout space opposite the
		// left one; a visible right button is left as it is.
		if (rightBtn != null) {
			if (rightBtn.getVisibility() != View.VISIBLE) {
				rightBtn.setVisibility(View.INVISIBLE);
			}
		}

		return leftBtn;
	}

	public final MMImageButton setRightBtnAndListener(Object content,
			View.OnClickListener listener) {

		if (rightBtn == null) {
			return null;
		}

		rightBtn.setVisibility(View.VISIBLE);

		// 字符串内容
		if (content instanceof String) {
			// Text mode drops the background and lets the button size to its text; image mode sets
			// the right-button background instead.
			rightBtn.setTxt((String) content);
			rightBtn.setBackgroundResource(0);
			rightBtn.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		// 资源ID
		else {
			rightBtn.setBackgroundResource(R.drawable.btn_top_bg_right);
			rightBtn.setImg((Integer) content);
		}

		rightBtn.setOnClickListener(listener);

		// Mirrors the left-button rule: a left button that is not visible becomes INVISIBLE and
		// keeps its space.
		if (leftBtn != null) {
			if (leftBtn.getVisibility() != View.VISIBLE) {
				leftBtn.setVisibility(View.INVISIBLE);
			}
		}

		return rightBtn;
	}

	public final void setRightButtonListener(View.OnClickListener listener) {

		if (rightBtn != null) {
			rightBtn.setOnClickListener(listener);
		}

	}

	public final void setRightButtonClickable(boolean clickable) {

		if (rightBtn != null) {
			rightBtn.setClickable(clickable);
		}

	}

	/**
	 * Unlike setRightBtnAndListener, this leaves the background and the left button's visibility
	 * untouched.
	 */
	public final void setRightButtonImage(int resid) {
		if (rightBtn != null) {
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setImg(resid);
		}
	}

	public final void setRightBtnTxtAndImage(String txt, int resid) {

		rightBtn.setTxtAndImage(txt, resid);

	}

	public final void showEarIcon() {
		titleEar.setVisibility(View.VISIBLE);
	}

	public final void hideEarIcon() {
		titleEar.setVisibility(View.GONE);
	}

	public final String getTitle() {
		return titleText.getText().toString();
	}

	public final TextView getTitle2() {
		return title2Text;
	}

	public final void setLeftPadding(int left, int top, int right, int bottom) {
		leftBtn.setPadding(left, top, right, bottom);
	}

	public final LinearLayout getTitleStringView() {
		return titleToTop;
	}

	public final void setTitleLogo(int id) {
		titleLogo.setImageResource(id);
		titleLogo.setVisibility(View.VISIBLE);
	}

	public final void setRightBackground() {
		rightBtn.setBackgroundResource(R.drawable.btn_top_bg_green);
	}
}
