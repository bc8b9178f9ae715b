/*
 * Wraps an inflated title-bar layout: the constructor looks up its buttons, title text and icons
 * by id once, and the methods show, hide, label or wire them. The progress methods share the
 * single progressIcon field. showProgressIcon and showRightBtnProgress point it at the title or
 * right-side progress view before starting its animation, so the hide, remove and visibility
 * methods act on whichever was shown last. The left and right button setters accept either a
 * String label or an Integer image resource, and they turn a gone opposite button into an
 * invisible one so it still takes its space. Integer titles are resolved as string resources
 * through a global context.
 */
package com.fenlabex.ui;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.view.R;
import com.fenlabex.view.modules.MMImageButton;
import com.global.context.helper.GlobalContextHelper;

public class NewTitleSubclass {

	/**
	 * Kept so the progress views can be looked up again when a show method switches between them.
	 */
	private ViewGroup base;
	private MMImageButton rightBtn = null;
	private MMImageButton leftBtn = null;
	private TextView titleText = null;
	private ImageView titleLogo = null;
	private ImageView titlePhone = null;
	private ImageView titleMute = null;
	private LinearLayout nvTitle = null;
	private LinearLayout titleToTop = null;
	private ImageView progressIcon = null;
	private ImageView titleEar;
	private ImageView top_arrow;

	/**
	 * Any field whose id the layout lacks stays null; methods that check for null then skip it,
	 * while the unchecked ones need that view to exist.
	 */
	public NewTitleSubclass(ViewGroup view) {
		base = view;
		rightBtn = (MMImageButton) view.findViewById(R.id.title_btn1);
		leftBtn = (MMImageButton) view.findViewById(R.id.title_btn4);
		nvTitle = (LinearLayout) view.findViewById(R.id.nav_title);
		titleToTop = (LinearLayout) view.findViewById(R.id.title_to_top);
		titlePhone = (ImageView) view.findViewById(R.id.title_phone);
		titleMute = (ImageView) view.findViewById(R.id.title_mute);
		titleLogo = (ImageView) view.findViewById(R.id.title_logo);
		titleText = (TextView) view.findViewById(R.id.title);
		progressIcon = (ImageView) view.findViewById(R.id.title_progress);
		titleEar = (ImageView) view.findViewById(R.id.title_ear);
		top_arrow = (ImageView) view.findViewById(R.id.top_arrow);
	}

	/**
	 * 显示标题最头部的进度圈
	 */
	public void showProgressIcon() {
		if (base != null) {
			// Re-points the shared field at the title progress view, undoing any earlier switch to
			// the right-side one.
			progressIcon = (ImageView) base.findViewById(R.id.title_progress);
		}
		innerShowProgressIcon();

	}

	/**
	 * 隐藏标题最头部的进度圈
	 */
	public void hideProgressIcon() {
		if (progressIcon != null) {
			// The view's background must be an AnimationDrawable; the cast fails otherwise.
			final AnimationDrawable animationDrawable = (AnimationDrawable) progressIcon
					.getBackground();
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
			}
			progressIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示title栏最右边的图标
	 */
	public final void showRightBtnProgress() {
		if (base != null) {
			progressIcon = (ImageView) base
					.findViewById(R.id.title_right_progress);
		}
		innerShowProgressIcon();
	}

	/**
	 * 隐藏title栏最右边的图标
	 */
	public final void hideRightBtnProgress() {
		// Hides whichever progress view was shown last, which may be the title one rather than the
		// right-button one.
		hideProgressIcon();
	}

	/**
	 * 显示进度条
	 */
	private void innerShowProgressIcon() {
		if (progressIcon != null) {
			final AnimationDrawable animationDrawable = (AnimationDrawable) progressIcon
					.getBackground();
			// Starting is deferred to the view's message queue, where the runnable sleeps 20 ms on
			// the thread handling that queue before calling start. The view becomes visible right
			// away below, before the animation runs.
			progressIcon.post(new Runnable() {
				public void run() {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					animationDrawable.start();
				}
			});
			progressIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 
	 * @return the visiblity of progressIcon
	 */
	public Boolean isProgressVisible() {
		// False when no progress view was found.
		if (progressIcon != null) {
			return (progressIcon.getVisibility() == View.VISIBLE);
		} else {
			return false;
		}
	}

	/**
	 * Unlike hideProgressIcon, this leaves the animation running and only takes the view out of
	 * layout.
	 */
	public void removeProgressIcon() {
		if (progressIcon != null) {
			progressIcon.setVisibility(View.GONE);
		}
	}

	public final void setLeftBtnArrowBak() {
	}

	public final View getNavTitle() {
		return nvTitle;
	}

	public final void setRightBtnText(String str) {
		rightBtn.setTxt(str);
	}

	/**
	 * 隐藏title
	 */
	public final void setTitleHidden(boolean hide) {
		if (hide) {
			nvTitle.setVisibility(View.GONE);
		} else {
			nvTitle.setVisibility(View.VISIBLE);
		}
	}

	public final void setPhoneVisibility(int paramInt) {
		titlePhone.setVisibility(paramInt);
	}

	public final void setTitleOnClickListener(
			View.OnClickListener paramOnClickListener) {
		titleToTop.setOnClickListener(paramOnClickListener);
	}

	public final void setTitle(String paramString) {
		if (titleText != null) {
			titleText.setText(paramString);
		}
	}

	public final void setRightBtnEnable(boolean paramBoolean) {
		if (rightBtn != null)
			rightBtn.setEnabled(paramBoolean);
	}

	public final void setMuteVisibility(int paramInt) {
		titleMute.setVisibility(paramInt);
	}

	public final void setNavTitleVisibility(int paramInt) {
		if (nvTitle != null)
			nvTitle.setVisibility(paramInt);
	}

	public final void setTitle(int paramInt) {
		if (titleText != null) {
			setTitle(GlobalContextHelper.getContext().getString(paramInt));
		}
	}

	/**
	 * The int is a string resource for the title text, not an image; the arrow view is shown even
	 * when the title text view is missing.
	 */
	public final void setTitleArrowImg(int paramInt) {
		if (titleText != null) {
			setTitle(GlobalContextHelper.getContext().getString(paramInt));
		}
		top_arrow.setVisibility(View.VISIBLE);
	}

	public final void setAlpha(int nAlpha) {
		// Drawable alpha runs from 0, fully transparent, to 255, opaque; the nav title must have a
		// background.
		nvTitle.getBackground().setAlpha(nAlpha);
	}

	public final void setRightBtnVisibility(int paramInt) {
		if (rightBtn != null) {
			rightBtn.setVisibility(paramInt);
		}
	}

	public final void setLeftBtnVisibility(int paramInt) {
		if (leftBtn != null)
			leftBtn.setVisibility(paramInt);
	}

	public final void setRightStrIdAndListener(int paramInt,
			View.OnClickListener paramOnClickListener) {
		setRightBtnAndListener(
				GlobalContextHelper.getContext().getString(paramInt),
				paramOnClickListener);
	}

	public final void setLeftStrIdAndListener(int paramInt,
			View.OnClickListener paramOnClickListener) {
		setLeftBtnAndListener(
				GlobalContextHelper.getContext().getString(paramInt),
				paramOnClickListener);
	}

	public final MMImageButton setLeftBtnAndListener(Object paramObject,
			View.OnClickListener paramOnClickListener) {
		// Returns null without any change when the layout has no left button.
		MMImageButton localMMImageButton = null;
		if (leftBtn != null) {
			leftBtn.setVisibility(View.VISIBLE);
			if ((paramObject instanceof String)) {
				leftBtn.setTxt((String) paramObject);
			} else {
				// Anything other than a String is unboxed as an Integer image resource, so another
				// type throws ClassCastException and null throws NullPointerException.
				leftBtn.setImg(((Integer) paramObject).intValue());
			}
			leftBtn.setOnClickListener(paramOnClickListener);
			// A right button that is gone becomes invisible, so it holds its place beside the
			// shown left button.
			if ((rightBtn != null) && (rightBtn.getVisibility() != View.VISIBLE)) {
				rightBtn.setVisibility(View.INVISIBLE);
			}
			localMMImageButton = leftBtn;
		}

		return localMMImageButton;
	}

	public final MMImageButton setRightBtnAndListener(Object paramObject,
			View.OnClickListener paramOnClickListener) {
		if (rightBtn == null)
			return null;

		rightBtn.setVisibility(View.VISIBLE);
		MMImageButton localMMImageButton = null;
		if ((paramObject instanceof String)) {
			rightBtn.setTxt((String) paramObject);
			// Text mode drops the background (0 means none) and sets width -2, which is
			// WRAP_CONTENT, so the button sizes to its label; image mode does not restore this
			// width.
			rightBtn.setBackgroundResource(0);
			rightBtn.getLayoutParams().width = -2;
		} else {
			rightBtn.setBackgroundResource(R.drawable.btn_top_bg_right);
			rightBtn.setImg(((Integer) paramObject).intValue());
		}
		localMMImageButton = rightBtn;
		rightBtn.setOnClickListener(paramOnClickListener);
		if ((leftBtn != null) && (leftBtn.getVisibility() != View.VISIBLE)) {
			leftBtn.setVisibility(View.INVISIBLE);
		}

		return localMMImageButton;
	}

	public final void setRightButtonListener(
			View.OnClickListener paramOnClickListener) {
		if (rightBtn != null) {
			rightBtn.setOnClickListener(paramOnClickListener);
		}
	}

	/**
	 * Only changes clickability; setRightBtnEnable instead toggles the enabled state.
	 */
	public final void setRightButtonClickable(boolean isClickable) {
		if (rightBtn != null) {
			rightBtn.setClickable(isClickable);
		}
	}

	public final void setRightButtonImage(int resId) {
		if (rightBtn != null) {
			// Shows the button but, unlike setRightBtnAndListener, leaves the left button and the
			// background as they are.
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setImg(resId);
		}
	}

	public final void setRightBtnTxtAndImage(String txt, int resId) {
		rightBtn.setTxtAndImage(txt, resId);
	}

	/**
	 * 显示话筒图标
	 * */
	public final void showEarIcon() {
		titleEar.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏话筒图标
	 * */
	public final void hideEarIcon() {
		titleEar.setVisibility(View.GONE);
	}

	/**
	 * Needs the title text view to exist.
	 */
	public final String getTitle() {
		return titleText.getText().toString();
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
	
	/**
	 * Replaces whatever background text or image mode set on the right button.
	 */
	public final void setRightBackground() {
		rightBtn.setBackgroundResource(R.drawable.btn_top_bg_green);
	}
}
