/*
 * A ViewPager for a full-screen photo and video gallery that adds a vertical drag-to-dismiss
 * gesture and a close animation on top of normal page swiping. Each touch first goes through
 * handleMotionEventForAnimation, which detects a vertical drag, updates translationY and, on
 * release, either calls closePhoto or animateTo back to zero. drawRunner posts frames on the main
 * looper that move mCurrentComplexView and fade the background. Horizontal moves reach ViewPager
 * only when mCurrentView reports being at the matching left or right edge. setOnPageChangeListener
 * wraps callers' listeners so that mLastPosition and changingPage stay current.
 */
package com.fenlabex.multiplemedia.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.fragment.BaseFragment;
import com.global.context.helper.GlobalContextHelper;

public class GalleryViewPager extends ViewPager {

	public static final String TAG = "GalleryViewPager";

	public enum IntentParam {
		ViewItemList, LastRotation
	}

	// ==============================
	public static class PlaceItemObject implements Parcelable {

		/**
		 * Screen rectangle of the thumbnail that the animated close shrinks back to; closePhoto
		 * aligns on its centre, viewX + viewWidth / 2 and viewY + viewHeight / 2.
		 */
		public int viewX;
		public int viewY;
		public int viewWidth;
		public int viewHeight;
		/**
		 * Target value for the image's clipHeightNum property during the animated close.
		 */
		public int screenY = 0;
		public String thumbnaiUrl;
		public String mClientId;

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Write order must match the read order in createFromParcel, since Parcel fields carry no
		 * names.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(this.viewX);
			dest.writeInt(this.viewY);
			dest.writeInt(this.viewWidth);
			dest.writeInt(this.viewHeight);
			dest.writeInt(this.screenY);
			dest.writeString(this.thumbnaiUrl);
			dest.writeString(this.mClientId);
		}

		/**
		 * Rebuilds the object by reading the ints and then the strings in exactly the order
		 * writeToParcel wrote them.
		 */
		public static final Parcelable.Creator<PlaceItemObject> CREATOR = new Parcelable.Creator<PlaceItemObject>() {
			public PlaceItemObject createFromParcel(Parcel source) {
				PlaceItemObject bean = new PlaceItemObject();
				bean.viewX = source.readInt();
				bean.viewY = source.readInt();
				bean.viewWidth = source.readInt();
				bean.viewHeight = source.readInt();
				bean.screenY = source.readInt();
				bean.thumbnaiUrl = source.readString();
				bean.mClientId = source.readString();
				return bean;
			}

			public PlaceItemObject[] newArray(int size) {
				return new PlaceItemObject[size];
			}
		};

	}

	// ==============================
	private class OnPageChangeListenerWrapper implements
			OnPageChangeListener {
		/**
		 * Forwards every callback to inner first and then to outter, so innerListener has already
		 * updated mLastPosition and changingPage when the caller's listener runs.
		 */
		public OnPageChangeListenerWrapper(OnPageChangeListener inner,
				OnPageChangeListener wrapper) {
			this.inner = inner;
			this.outter = wrapper;
		}

		private OnPageChangeListener inner;
		private OnPageChangeListener outter;

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			this.inner.onPageScrolled(position, positionOffset,
					positionOffsetPixels);
			this.outter.onPageScrolled(position, positionOffset,
					positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			this.inner.onPageSelected(position);
			this.outter.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			this.inner.onPageScrollStateChanged(state);
			this.outter.onPageScrollStateChanged(state);
		}

	}

	// ============================== Interface
	public interface ControlHandler {
		/**
		 * Called when a vertical drag starts (if the viewer asks for it) and at the start of
		 * closePhoto.
		 */
		void hideControlView();
	}

	public interface IItemObjectHandler {
		PlaceItemObject getItemObjectFromList(final String clientId);
	}

	/**
	 * Supplies the thumbnail geometry per page, the rotation baseline for checkNeedHandler, drag
	 * behaviour flags and the viewer's own background, which onInterceptTouchEvent makes
	 * transparent.
	 */
	public interface IPhotoViewer {
		PlaceItemObject getItemObjectFromList(final int position);
		int getLastRotation();
		boolean needHideActionBarWhenDrag();
		boolean needCheckRotation();
		ColorDrawable getBackgDrawable();
	}

	/**
	 * Container that drag and close animations move; set by the owner, and while it or
	 * mCurrentView is null the drag logic is skipped and touches go straight to ViewPager.
	 */
	public ComplexImageView mCurrentComplexView;// 外部设置
	/**
	 * Image whose zoom scale and left/right edge state decide whether drags and swipes are handled
	 * here.
	 */
	public PZSImageView mCurrentView;// 外部设置

	private BaseFragment parentFragment = null;
	/**
	 * This pager's background; its alpha drops toward 127 while dragging and animates to 0 on
	 * close.
	 */
	private ColorDrawable backgroundDrawable = new ColorDrawable(0xff000000);

	/**
	 * 0 when idle, 1 during the Animator-based close, 2 during the view-Animation close.
	 */
	private int animationInProgress = 0;
	/**
	 * Start of the close animation; checkAnimation uses it to force-finish a close that has not
	 * ended after 500 ms.
	 */
	private long transitionAnimationStartTime = 0;
	private float animateToX;
	private float animateToY;
	/**
	 * Nonzero while an animateTo animation is running; drawRunner resets it to 0 when that
	 * animation finishes.
	 */
	private long animationStartTime;
	private long animationDuration;
	private Runnable animationEndRunnable = null;
	private Animation.AnimationListener animationListener;
	private float moveStartX;
	/**
	 * True once a gesture has been recognised as a vertical drag; touch handlers then consume
	 * events.
	 */
	private boolean draggingDown = false;
	private float dragY;

	private float translationX = 0;
	private float translationY = 0;
	private float scale = 1;

	private float minY;
	private float maxY;

	private DecelerateInterpolator interpolator = new DecelerateInterpolator();

	private float moveStartY;
	private ControlHandler mHandler = null;
	private IPhotoViewer mPhotoViewerHandler = null;

	/**
	 * True only while ViewPager reports SCROLL_STATE_DRAGGING, which disables the vertical drag.
	 */
	private boolean changingPage = false;

	/**
	 * Set once a gesture is recognised as a horizontal pan; it also clears canDragDown so the same
	 * gesture cannot turn into a vertical drag.
	 */
	private boolean moving = false;
	private boolean invalidCoords = false;
	private boolean canDragDown = true;
	/**
	 * Set by closePhoto; makes checkNeedHandler return false and both touch handlers consume
	 * events.
	 */
	private boolean closing = false;

	private OnPageChangeListener innerListener = new OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}
		
		@Override
		public void onPageSelected(int position) {
			// Remembered so that closePhoto can ask the viewer for the current page's thumbnail
			// rectangle.
			mLastPosition = position;
		}
		
		
		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				changingPage = true;
			} else {
				changingPage = false;
			}
		}
	};
	private int mLastPosition;

	public GalleryViewPager(Context context) {
		super(context);
		init();
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * setWillNotDraw(false) lets the ViewGroup draw its background drawable, which starts fully
	 * opaque.
	 */
	private void init() {
		setWillNotDraw(false);
		setBackgroundDrawable(backgroundDrawable);
		setFocusable(false);
		backgroundDrawable.setAlpha(255);
	}

	public void setParentFragment(BaseFragment parent) {
		this.parentFragment = parent;
	}

	public void setControlHandler(final ControlHandler handler) {
		mHandler = handler;
	}

	public void setPhotoViewer(final IPhotoViewer handler) {
		mPhotoViewerHandler = handler;
	}

	// ------------------------------------------------------------------------

	private Activity getParentActivity() {
		// Returns null for non-Activity contexts; closePhoto then does nothing.
		if (getContext() instanceof Activity) {
			return (Activity) getContext();
		} else {
			return null;
		}
	}

	private void closeFragment() {
		if (parentFragment != null) {
			parentFragment.finishFragment();
		}
	}

	// ------------------------------------------------------------------------
	PointF last;

	// 根据手势移动量，判断方向
	private float[] handleMotionEvent(MotionEvent ev) {
		// Returns {dx, dy} from the down point for MOVE and UP and null for other actions; for
		// example, a down at x=100 followed by a move to x=60 gives dx=-40, a leftward swipe.
		float[] difference = null;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			last = new PointF(ev.getX(0), ev.getY(0));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			PointF curr = new PointF(ev.getX(0), ev.getY(0));
			difference = new float[] { curr.x - last.x, curr.y - last.y };
			break;

		default:
			break;
		}
		return difference;
	}

	/**
	 * Bound to the main looper so frames always update views on the UI thread.
	 */
	private Handler drawHandler = new Handler(Looper.getMainLooper());

	/**
	 * Posts one frame; during an animateTo animation the runnable re-posts itself until the eased
	 * fraction ends, and during a drag each move posts a single frame.
	 */
	private void drawRunner() {
		drawHandler.post(new Runnable() {
			@Override
			public void run() {
				if (checkNeedHandler()) {
					float elapsedTime = -1.0f;
					// Eased progress: for 100 ms of 250 ms, t=0.4 and DecelerateInterpolator gives
					// 1-(1-0.4)^2=0.64; values of 0.95 or more snap straight to the end.
					if (System.currentTimeMillis() - animationStartTime < animationDuration) {
						elapsedTime = System.currentTimeMillis()
								- animationStartTime;
						elapsedTime /= animationDuration;
						elapsedTime = interpolator.getInterpolation(elapsedTime);
						if (elapsedTime >= 0.95){
							elapsedTime = -1.0f;
						}
					}

					float newTy;
					if (elapsedTime != -1.0f) {
						// translationY is left unchanged until the end, so each frame interpolates
						// from the position where the animation started.
						newTy = translationY + (animateToY - translationY)
								* elapsedTime;

					} else {
						// Runs once at the end of an animateTo animation: commits the target,
						// marks the animation idle and releases the orientation lock.
						if (animationStartTime != 0) {
							translationX = animateToX;
							translationY = animateToY;
							animationStartTime = 0;
							Utils.unlockOrientation(getParentActivity());
						}
						newTy = translationY;
					}

					// Background fades with distance but stays at least half opaque; with a height
					// of 800, maxValue is 200, so newTy=50 gives alpha 191 and newTy=100 or more
					// gives 127.
					float maxValue = mCurrentView.getHeight() / 4f;
					int alpha = (int) Math
							.max(127, 255 * (1.0f - Math.min(Math.abs(newTy),
									maxValue) / maxValue));
					backgroundDrawable.setAlpha(alpha);
					if (Build.VERSION.SDK_INT >= 11) {
						mCurrentComplexView.setY(newTy);
					} else {
						// Before API 11 there is no setY, so the content is scrolled by the
						// negated offset instead.
						mCurrentComplexView.scrollTo(0, (int) -newTy);
					}

					if (elapsedTime != -1.0f) {
						drawHandler.post(this);
					}
				}
			}
		});

	}

	/**
	 * Drag handling is allowed only when not closing, both views are set, the image is not zoomed
	 * past 1.001, no page swipe is in progress, and (if checked) the activity rotation equals the
	 * viewer's last rotation, which is 0 when no viewer is set.
	 */
	public boolean checkNeedHandler() {
		if (closing || mCurrentComplexView == null || mCurrentView == null
				|| mCurrentView.getCurrentScale() > 1.001 || changingPage) {
			return false;
		}

		int lastRotation = 0;
		boolean needCheckRotation = true;
		if (mPhotoViewerHandler != null) {
			lastRotation = mPhotoViewerHandler.getLastRotation();
			needCheckRotation = mPhotoViewerHandler.needCheckRotation();
		}

		if (needCheckRotation) {
			int rotation = Utils.getActivityRotation(getParentActivity());
			if (rotation != lastRotation) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Gesture state machine for drag-to-dismiss; it returns true only on the move that starts a
	 * vertical drag, and callers here ignore the result.
	 */
	private boolean handleMotionEventForAnimation(MotionEvent ev) {
		if (ev.getPointerCount() > 1) {
			return false;
		}

		boolean rotatin = false;
		if (!checkNeedHandler()) {
			return rotatin;
		}

		if (animationInProgress == 0 && animationStartTime == 0) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
					|| ev.getActionMasked() == 5/* ACTION_POINTER_DOWN */) {
				if (!draggingDown && !changingPage) {
					moveStartX = ev.getX();
					dragY = moveStartY = ev.getY();
					draggingDown = false;
					canDragDown = true;
					// Orientation stays locked from touch-down until the gesture or its return
					// animation ends.
					Utils.lockOrientation(getParentActivity());
				}
			} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
				float dx = Math.abs(ev.getX() - moveStartX);
				float dy = Math.abs(ev.getY() - dragY);
				// A vertical drag needs at least 30 px of vertical movement and more than twice
				// the horizontal movement; for example, dx=10 with dy=30 qualifies (15 > 10), but
				// dx=20 with dy=30 does not.
				if (canDragDown && !draggingDown && dy >= 30 && dy / 2 > dx) {
					draggingDown = true;
					moving = false;
					// Rebasing dragY here makes the content start moving from zero at the point of
					// recognition instead of jumping by 30 px.
					dragY = ev.getY();
					if (mPhotoViewerHandler != null && mPhotoViewerHandler.needHideActionBarWhenDrag()) {
						if (mHandler != null){
							mHandler.hideControlView();
						}
					}
					rotatin = true;
				} else if (draggingDown) {
					translationY = ev.getY() - dragY;
					drawRunner();
				} else if (invalidCoords || animationStartTime != 0) {
					// After an animation or invalid coordinates, the origin is reset without
					// moving anything.
					invalidCoords = false;
					moveStartX = ev.getX();
					moveStartY = ev.getY();
				} else {
					float dx2 = moveStartX - ev.getX();
					float dy2 = moveStartY - ev.getY();
					// && binds before ||, so panning applies when already moving, when unzoomed
					// and horizontal clearly dominates (|dy2| + 12 < |dx2|, for example dx2=20
					// with dy2=5), or whenever scale is not 1.
					if (moving || scale == 1
							&& Math.abs(dy2) + 12 < Math.abs(dx2)
							|| scale != 1) {
						if (!moving) {
							// The first pan move is zeroed so the content does not jump by the
							// recognition threshold.
							dx2 = 0;
							dy2 = 0;
							moving = true;
							canDragDown = false;
						}
						moveStartX = ev.getX();
						moveStartY = ev.getY();

						// When both bounds are 0, translationY is clamped into [minY, maxY];
						// otherwise movement outside the bounds is damped to a third.
						if ((maxY == 0 && minY == 0)) {
							if (translationY - dy2 < minY) {
								translationY = minY;
								dy2 = 0;
							} else if (translationY - dy2 > maxY) {
								translationY = maxY;
								dy2 = 0;
							}
						} else if (translationY < minY
								|| translationY > maxY) {
							dy2 /= 3.0f;
						}

						translationX -= dx2;
						// Vertical panning applies only when scale differs from 1.
						if (scale != 1) {
							translationY -= dy2;
						}
						drawRunner();
					}
				}
			} else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL
					|| ev.getActionMasked() == MotionEvent.ACTION_UP
					|| ev.getActionMasked() == 6/* ACTION_POINTER_UP */) {
				if (draggingDown) {
					// Releasing beyond one sixth of the screen height closes the photo; on a 1920
					// px screen that is 320 px, and a shorter drag animates back to 0.
					if (Math.abs(dragY - ev.getY()) > GlobalContextHelper
							.getSingleton().getScreenHeight() / 6.0f) {
						closePhoto(true);
					} else {
						animateTo(0, 0);
					}
					draggingDown = false;
				} else {
					// No drag happened, so the lock taken at touch-down is released here.
					Utils.unlockOrientation(getParentActivity());
				}
			}
		} else {
			// While a close animation runs, the lock is released only if no animateTo animation
			// owns it.
			if (animationStartTime == 0) {
				Utils.unlockOrientation(getParentActivity());
			}
		}
		return rotatin;
	}

	@Override
	protected void onPageScrolled(int position, float offset,
			int offsetPixelsCount) {
		super.onPageScrolled(position, offset, offsetPixelsCount);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;

		try {
			handleMotionEventForAnimation(ev);
			// While dragging, closing or animating, events are consumed so that ViewPager does not
			// also scroll.
			if (draggingDown || closing || animationInProgress != 0
					|| animationStartTime != 0) {
				return true;
			}
			
			// UP always reaches ViewPager so it can settle the page.
			if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				super.onTouchEvent(ev);
			}

			if (mCurrentComplexView != null && mCurrentView != null) {
				float[] difference = handleMotionEvent(ev);

				// A swipe reaches ViewPager only toward the edge the image has reached: leftward
				// at the right edge, rightward at the left edge; actions without a delta pass if
				// the image is at either edge.
				if (difference != null && mCurrentView.getOnRightSide()
						&& difference[0] < 0) {
					result = super.onTouchEvent(ev);
				} else if (difference != null && mCurrentView.getOnLeftSide()
						&& difference[0] > 0) {
					result = super.onTouchEvent(ev);
				} else if (difference == null
						&& (mCurrentView.getOnLeftSide() || mCurrentView
								.getOnRightSide())) {
					result = super.onTouchEvent(ev);
				}
			} else {
				result = super.onTouchEvent(ev);
			}
		} catch (Exception e) {
			try {
				// On any exception the adapter is refreshed and the event is reported as
				// unhandled.
				getAdapter().notifyDataSetChanged();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			LogUtility.error("tmessages", "", e);
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {

			if (mPhotoViewerHandler != null) {
				// Every intercepted event forces the viewer's background to fully transparent.
				ColorDrawable backgDrawable = mPhotoViewerHandler
						.getBackgDrawable();
				if (backgDrawable != null && backgDrawable.getAlpha() != 0) {
					backgDrawable.setAlpha(0);

				}
			}
			// Multi-touch events skip the drag logic and are intercepted only while a drag or
			// animation is active.
			if (ev.getPointerCount() >= 2) {
				if (draggingDown || closing || animationInProgress != 0
						|| animationStartTime != 0) {
					return true;
				}
				return false;
			} else {
				handleMotionEventForAnimation(ev);
				if (draggingDown || closing || animationInProgress != 0
						|| animationStartTime != 0) {
					return true;
				}
			}
			// 正常情况
			if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				super.onInterceptTouchEvent(ev);
			}
			if (mCurrentComplexView != null && mCurrentView != null) {
				float[] difference = handleMotionEvent(ev);

				// Same edge rules as onTouchEvent, applied to interception so child views keep
				// swipes the image still needs.
				if (difference != null && difference.length > 0
						&& mCurrentView.getOnRightSide() && difference[0] < 0) {
					result = super.onInterceptTouchEvent(ev);
				} else if (difference != null && difference.length > 0
						&& mCurrentView.getOnLeftSide() && difference[0] > 0) {
					result = super.onInterceptTouchEvent(ev);
				} else if ((difference == null || difference.length == 0)
						&& (mCurrentView.getOnLeftSide() || mCurrentView
								.getOnRightSide())) {
					result = super.onInterceptTouchEvent(ev);
				}
			} else {
				result = super.onInterceptTouchEvent(ev);
			}
		} catch (Exception e) {
			LogUtility.error("tmessages", e.getMessage());
		}
		return result;
	}
	
	@Override
	public void setOnPageChangeListener(
			OnPageChangeListener listener) {
		// Wrapping keeps innerListener active whatever listener the caller installs.
		super.setOnPageChangeListener(new OnPageChangeListenerWrapper(innerListener, listener));
	}

	// ------------------------------------------------------------------------
	private void animateTo(float newTx, float newTy) {
		// Already at the target, so there is nothing to animate and the orientation lock from the
		// gesture is released.
		if (translationX == newTx && translationY == newTy) {
			Utils.unlockOrientation(getParentActivity());
			return;
		}

		animateToX = newTx;
		animateToY = newTy;
		animationStartTime = System.currentTimeMillis();
		// Fixed 250 ms; drawRunner drives the frames and unlocks orientation when done.
		animationDuration = 250;

		Utils.lockOrientation(getParentActivity());
		drawRunner();
	}

	/**
	 * Returns true while a close animation is running; after 500 ms it force-runs the pending end
	 * runnable once, so a stuck animation cannot block a later close.
	 */
	private boolean checkAnimation() {
		if (animationInProgress != 0
				&& Math.abs(transitionAnimationStartTime
						- System.currentTimeMillis()) >= 500) {
			if (animationEndRunnable != null) {
				animationEndRunnable.run();
				animationEndRunnable = null;
			}
			animationInProgress = 0;
		}
		if (animationInProgress != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Hides controls and the play button, sets closing, then either fades out in place or animates
	 * the photo back to its thumbnail or off screen, and finally finishes parentFragment.
	 */
	public void closePhoto(boolean animated) {
		if (getParentActivity() == null || checkAnimation()) {
			return;
		}

		if (mHandler != null) {
			mHandler.hideControlView();
		}
		if (mCurrentComplexView != null) {
			mCurrentComplexView.getPlayButton().setVisibility(View.GONE);
		}
		closing = true;

		if (Build.VERSION.SDK_INT < 11 || !animated) {
			// Fallback path: fade 1 to 0 and shrink to 0.9 about the centre over 250 ms, then hide
			// the image and finish the fragment.
			AnimationSet animationSet = new AnimationSet(true);
			int animationTime = 250;
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(animationTime);
			animation.setFillAfter(false);
			animationSet.addAnimation(animation);

			ScaleAnimation scale = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scale.setDuration(animationTime);
			scale.setFillAfter(false);
			animationSet.addAnimation(scale);

			animationSet.setDuration(animationTime);
			animationInProgress = 2;

			animationEndRunnable = new Runnable() {
				@Override
				public void run() {
					mCurrentView.setVisibility(View.INVISIBLE);
					animationInProgress = 0;
						
					if (animationListener != null) {
						animationListener = null;
					}
					closeFragment();
				}
			};

			animationSet
					.setAnimationListener(animationListener = new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (animationEndRunnable != null) {
								animationEndRunnable.run();
								animationEndRunnable = null;
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});

			transitionAnimationStartTime = System.currentTimeMillis();
			startAnimation(animationSet);
		} else {
			Utils.lockOrientation(getParentActivity());

			animationInProgress = 1;
			AnimatorSet animatorSet = new AnimatorSet();

			PlaceItemObject obj = null;
			// A thumbnail rectangle for the current page selects the shrink-to-thumbnail
			// animation; otherwise the photo slides off screen.
			if (mPhotoViewerHandler != null && mLastPosition >= 0) {
				obj = mPhotoViewerHandler.getItemObjectFromList(mLastPosition);
			}

			if (obj != null) {
				int cW = mCurrentView.getRealWidth();
				int cH = mCurrentView.getRealHeight();

				int viewScreenW = (int) (mCurrentView.getWidth()
						- mCurrentView.getPaddingLeft() - mCurrentView
						.getPaddingRight());
				int viewScreenH = (int) (mCurrentView.getHeight()
						- mCurrentView.getPaddingTop() - mCurrentView
						.getPaddingBottom());

				// Fit-inside size: a 1000x500 image in a 1080x1920 view gives scales 1.08 and
				// 3.84, so tScale 1.08 and a 1080x540 fitted size.
				float tScaleX = (float) viewScreenW / (float) cW;
				float tScaleY = (float) viewScreenH / (float) cH;
				float tScale = Math.min(tScaleX, tScaleY);
				float tcw = (float) cW * tScale;
				float tch = (float) cH * tScale;

				float scaleX = (float) obj.viewWidth / tcw;
				float scaleY = (float) obj.viewHeight / tch;

				float cX1 = mCurrentComplexView.getX();
				float cY1 = mCurrentComplexView.getY();
				float cX2 = mCurrentView.getX();// 中间的图片
				float cY2 = mCurrentView.getY();// 中间的图片

				float oldScreenX = (float) obj.viewX + obj.viewWidth / 2.0f;
				float oldScreenY = (float) obj.viewY + obj.viewHeight / 2.0f;
				float nowScreenX_parent = cX2 + viewScreenW / 2;
				float nowScreenY_parent = cY2 + viewScreenH / 2;

				// CENTER_CROP with layout set to the fitted size makes the later width and height
				// animation crop the image instead of distorting it.
				mCurrentView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				ViewGroup.LayoutParams layoutParams = mCurrentView.getLayoutParams();
				layoutParams.height = (int) tch;
				layoutParams.width = (int) tcw;
				mCurrentView.setLayoutParams(layoutParams);

				float moveX = cX2 + (nowScreenX_parent - tcw / 2f);
				float moveY = cY2 + (nowScreenY_parent - tch / 2f);
				float targetScale = Math.max(scaleX, scaleY);
				float scaledHeight = (int) (obj.viewHeight / targetScale);

				mCurrentView.setX(moveX);
				mCurrentView.setY(moveY);

				int[] location = new int[2];
				// Window position of the repositioned image, used to align its thumbnail-sized
				// centre with the thumbnail's centre.
				mCurrentView.getLocationInWindow(location);
				float cX = (float) location[0];
				float cY = (float) location[1];

				// (ps:左上角是原点)
				// obj.viewX,obj.viewY是原来组件在他该在的View的位置。(不完全准备)
				// oldScreenX,oldScreenY是原来组件的中心点的绝对位置

				float nowScreenX_crop = cX + (float) obj.viewWidth / 2;
				float nowScreenY_crop = cY + (float) obj.viewHeight / 2;

				// Container offset that moves that centre onto oldScreenX, oldScreenY.
				float transX = cX1 + (oldScreenX - nowScreenX_crop);
				float transY = cY1 + (oldScreenY - nowScreenY_crop);

				float screenCenterX = cX + (float) viewScreenW / 2;
				float screenCenterY = cY + (float) viewScreenH / 2;

				View cView = mCurrentComplexView.getVideoView();
				// The video surface is hidden so that only the image takes part in the animation.
				if (cView.getVisibility() == View.VISIBLE) {
					cView.setVisibility(View.GONE);
				}

				// Height and width animate separately from the fitted size to the thumbnail size,
				// relaying out the image each frame.
				ValueAnimator vaH = ValueAnimator.ofInt((int) tch,
						obj.viewHeight);
				vaH.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int val = (Integer) animation.getAnimatedValue();
						ViewGroup.LayoutParams layoutParams = mCurrentView
								.getLayoutParams();
						layoutParams.height = val;
						mCurrentView.setLayoutParams(layoutParams);
					}
				});
				ValueAnimator vaW = ValueAnimator.ofInt((int) tcw,
						obj.viewWidth);
				vaW.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int val = (Integer) animation.getAnimatedValue();
						ViewGroup.LayoutParams layoutParams = mCurrentView
								.getLayoutParams();
						layoutParams.width = val;
						mCurrentView.setLayoutParams(layoutParams);
					}
				});

				// Moves the container from its current position to the computed thumbnail offset.
				ValueAnimator vaX = ValueAnimator.ofFloat(cX1, transX);
				vaX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float val = (Float) animation.getAnimatedValue();
						mCurrentComplexView.setX(val);
					}
				});
				ValueAnimator vaY = ValueAnimator.ofFloat(cY1, transY);
				vaY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float val = (Float) animation.getAnimatedValue();
						mCurrentComplexView.setY(val);
					}
				});

				// ObjectAnimator drives clipHeightNum and alpha through their setters, in parallel
				// with the size and position animators.
				animatorSet.playTogether(ObjectAnimator.ofInt(mCurrentView,
						"clipHeightNum", obj.screenY), vaH, vaW, vaX, vaY,
						ObjectAnimator.ofInt(backgroundDrawable, "alpha", 0));

			} else {
				int gHeight = GlobalContextHelper.getSingleton()
						.getScreenHeight();
				float targetY;
				// Slides out by one screen height in the direction of the current drag, downward
				// when translationY is 0.
				if (translationY >= 0) {
					targetY = gHeight;
				} else {
					targetY = -gHeight;
				}

				if (mPhotoViewerHandler != null
						&& mPhotoViewerHandler.getBackgDrawable() != null) {
					ColorDrawable bgCd = mPhotoViewerHandler.getBackgDrawable();
					animatorSet
							.playTogether(
									ObjectAnimator.ofInt(bgCd, "alpha", 0),
									ObjectAnimator.ofInt(backgroundDrawable,
											"alpha", 0),
									ObjectAnimator.ofFloat(mCurrentComplexView,
											"alpha", 0.0f),
									ObjectAnimator.ofFloat(mCurrentComplexView,
											"y", targetY),
									ObjectAnimator
											.ofFloat(this, "alpha", 0.0f));
				} else {
					animatorSet.playTogether(
							ObjectAnimator.ofInt(backgroundDrawable, "alpha",
									0), ObjectAnimator.ofFloat(
									mCurrentComplexView, "alpha", 0.0f),
							ObjectAnimator
									.ofFloat(mCurrentComplexView, "y", targetY),
							ObjectAnimator.ofFloat(this, "alpha", 0.0f));

				}
			}

			// Runs once: releases the orientation lock, hides the image, clears the animation
			// state and finishes the fragment.
			animationEndRunnable = new Runnable() {
				@Override
				public void run() {
					Utils.unlockOrientation(getParentActivity());
					mCurrentView.setVisibility(View.INVISIBLE);
					animationInProgress = 0;
					
					closeFragment();
				}
			};

			animatorSet.setDuration(250);
			animatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Posting defers the teardown past the animator callback; nulling the field
					// makes sure it runs only once, and cancel takes the same path.
					if (animationEndRunnable != null) {
						final Handler handler = new Handler();
						handler.post(animationEndRunnable);
						animationEndRunnable = null;
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					onAnimationEnd(animation);
				}
			});
			// Start time for checkAnimation's 500 ms fallback.
			transitionAnimationStartTime = System.currentTimeMillis();
			animatorSet.start();
		}
	}
}
