/*
 * An ImageView that draws its bitmap through its own matrix and lets the user pan with one finger,
 * pinch-zoom with two, and double-tap to switch between a fitted and a zoomed layout. The shown
 * matrix is built as mRotationMatrix followed by mCurrentMatrix. Each gesture copies
 * mCurrentMatrix into mSavedMatrix when it starts, derives the new mCurrentMatrix from that copy,
 * and then goes through validateMatrix (clamp the translation) and updateMatrix (apply it). The
 * first draw after a new bitmap or size change lays out the image with defaultScaleType and
 * computes the zoom limits. Double-taps run an ImageViewAnimation whose callbacks replace
 * mCurrentMatrix; while it reports STARTED, parsed touch events do nothing.
 */
package com.fenlabex.multiplemedia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.multiplemedia.view.animation.AnimationData;
import com.fenlabex.multiplemedia.view.animation.AnimationState;
import com.fenlabex.multiplemedia.view.animation.ImageViewAnimation;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.LogUtility;

public class PZSImageView extends ImageView {

	/**
	 * ScaleType 
	 */
	enum ImageScaleType {
		/**
		 * As defaultScaleType, ScaleAtPivot leaves the matrix untouched on first draw; only as
		 * doubleTapScaleType does it trigger a zoom around the tapped point.
		 */
		FitCenter,TopCrop,CenterCrop, ScaleAtPivot
	}
	
	/**
	 * Read once per first draw in onDraw, so changing it takes effect only after the next bitmap
	 * or size change.
	 */
	public ImageScaleType defaultScaleType = ImageScaleType.FitCenter;
	/**
	 * Used only when a double tap lands below the fill scale; at or above it, a double tap always
	 * returns to FitCenter.
	 */
	public ImageScaleType doubleTapScaleType = ImageScaleType.ScaleAtPivot;
	
	/**
	 * Both limits are multiples of the view size, not of the bitmap: 1.0 fits the image inside the
	 * view, 2.0 lets it grow to twice the view.
	 */
	private static final float MIN_SCALE_TO_SCREEN = 1.0f;
	private static final float MAX_SCALE_TO_SCREEN = 2.0f;
	/**
	 * Pinches whose fingers are closer than this many pixels are ignored, which keeps a near-zero
	 * starting span from producing huge ratios.
	 */
	private static final float MIN_SCALE_SPAN = 10.0f;
	
	/**
	 * Recomputed by calculateScaleFactorLimit on each first draw; normalizeScaleFactor clamps
	 * pinch results to this range.
	 */
	private float mMinScaleFactor = MIN_SCALE_TO_SCREEN,mMaxScaleFactor = MAX_SCALE_TO_SCREEN;
	private Context mContext;
	GestureDetector gd;
	
	/**
	 * When set, pinch scaling is skipped; panning and double-tap still work.
	 */
	public boolean isVideo = false;
	
	public PZSImageView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public PZSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public PZSImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private boolean mIsFirstDraw = true;
	/**
	 * Positive values clip that many pixels off the top, negative values clip off the bottom, and
	 * zero clips nothing; e.g. -30 on an 800 px view draws only rows 0..770.
	 */
	private int clipHeightNum = 0;
	public void setClipHeightNum(int num) {
		clipHeightNum = num;
	}
	public int getClipHeightNum() {
		return clipHeightNum;
	}

	public TextView videoText = null;

	/**
	 * MATRIX scale type is required; otherwise the ImageView ignores the matrices set later.
	 */
	private void init() {
		setScaleType(ScaleType.MATRIX);
		Matrix mat = getImageMatrix();
		mat.reset();
		setImageMatrix(mat);
		gd = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent ev) {
				// A confirmed single tap (not the first half of a double tap) only broadcasts a
				// request to toggle the gallery controls.
				BroadcastCenter.getInstance().send(
						BroadcastId.RequestImageGalleryShowOrHideControlView);
				return true;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				int action = parseDoubleTapMotionEvent(e);
				touchAction(action, e);
				return true;
			}
		});
		
		// White, centered 24sp text on a translucent black background, sized MATCH_PARENT (-1) in
		// both directions.
		videoText = new TextView(getContext());
		videoText.setTextColor(Color.WHITE);
		videoText.setBackgroundColor(0x66000000);
		videoText.setGravity(Gravity.CENTER);
		videoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		videoText.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Stores the bitmap size and marks a first draw, so the next onDraw lays out the new image
		// from scratch; a null bitmap falls back to the view size.
		super.setImageBitmap(bitmap);
		mIsFirstDraw = true;
		if (bitmap != null) {
			mImageWidth = bitmap.getWidth();
			mImageHeight = bitmap.getHeight();
		} else {
			mImageWidth = getWidth();
			mImageHeight = getHeight();
		}
	}

	/**
	 * Only 90 and 270 swap width and height; it is read the next time fitCenter,
	 * calculateScaleFactorLimit and validateMatrix run.
	 */
	private int mImageRotationAngle;

	public void setImageRotationAngle(int angle) {
		mImageRotationAngle = angle;
	}

	public int getRealWidth() {
		return mImageWidth;
	}

	public int getRealHeight() {
		return mImageHeight;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Without a drawable, the "image" size follows the view size, so limits and layout stay in
		// view units.
		mIsFirstDraw = true;
		if (getDrawable() == null) {
			mImageHeight = h;
			mImageWidth = w;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Clipping before super.draw means the background and the image are both cut off.
		if (clipHeightNum != 0) {
			Rect rect = null;
			if (clipHeightNum > 0) {
				rect = new Rect(0, clipHeightNum, getWidth(), getHeight());
			} else {
				rect = new Rect(0, 0, getWidth(), getHeight() + clipHeightNum);
			}
			canvas.clipRect(rect);
		}
		super.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The one-time layout runs here rather than in setImageBitmap because the view size is
		// only known at draw time.
		if (mIsFirstDraw) {
			mIsFirstDraw = false;
			if (defaultScaleType == ImageScaleType.FitCenter) {
				fitCenter();
			} else if (defaultScaleType == ImageScaleType.TopCrop) {
				topCrop();
			} else if ( defaultScaleType == ImageScaleType.CenterCrop) {
				centerCrop();
			}
			calculateScaleFactorLimit();
			validateMatrix();
		}
		// Recombines the matrices on every frame so animation callbacks that swap mCurrentMatrix
		// show up.
		mRealMatrix.set(mRotationMatrix);
		mRealMatrix.postConcat(mCurrentMatrix);
		setImageMatrix(mRealMatrix);

		// Any exception from the drawing is logged by its message, and the frame is skipped
		// instead of crashing.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			LogUtility.error("tmessages", e.getMessage());
		}
	}

	/**
	 * Example: view 1080x1920, image 2000x1000 at 0 degrees gives max = max(3840/1000, 2160/2000)
	 * = 3.84 and min = min(1920/1000, 1080/2000) = 0.54, the fit scale without padding. With no
	 * drawable, max equals min, which turns pinch zoom off.
	 */
	private void calculateScaleFactorLimit() {
		int imageRealWidth = mImageWidth;
		int imageRealHeight = mImageHeight;
		if (mImageRotationAngle == 90 || mImageRotationAngle == 270) {
			imageRealWidth = mImageHeight;
			imageRealHeight = mImageWidth;
		}
		mMaxScaleFactor = Math.max(getHeight() * MAX_SCALE_TO_SCREEN
				/ imageRealHeight, getWidth() * MAX_SCALE_TO_SCREEN
				/ imageRealWidth);
		mMinScaleFactor  = Math.min(getHeight() * MIN_SCALE_TO_SCREEN
				/ imageRealHeight, getWidth() * MIN_SCALE_TO_SCREEN
				/ imageRealWidth);
		if (getDrawable() == null) {
			mMaxScaleFactor = mMinScaleFactor;
		} 
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events the detector reports as handled, such as a double tap, skip the pan and pinch
		// parsing; returning true keeps the rest of the gesture stream coming to this view.
		boolean isdoubleTap = gd.onTouchEvent(event);
		if (isdoubleTap == false) {
			int action = parseMotionEvent(event);
			touchAction(action, event);
		}
		return true;
	}

	/**
	 * Every action, even CANCEL, ends with validateMatrix and then updateMatrix, so each step is
	 * clamped before it is shown.
	 */
	private void touchAction(int action, MotionEvent event) {
		switch (action) {
		case PZS_ACTION_INIT:
			initGestureAction(event.getX(), event.getY());
			break;

		case PZS_ACTION_SCALE:
			handleScale(event);
			break;

		case PZS_ACTION_SCALE_AT_PIVOT:
			// Animates a zoom centered on the tapped point.
			changeImage(PZS_ACTION_SCALE_AT_PIVOT, new Point((int)event.getX(), (int)event.getY()), true);
			break;
			
		case PZS_ACTION_TRANSLATE:
			handleTranslate(event);
			break;

		case PZS_ACTION_CANCEL:
			break;

		// When one of two fingers lifts, getActionIndex is the lifting pointer, so the other index
		// (0 or 1) is the finger that stays; restarting the pan from it avoids a jump.
		case PZS_ACTION_SCALE_TO_TRANSLATE:
			initGestureAction(event.getX(
					(event.getActionIndex() == 0 ? 1 : 0)), event.getY(
					(event.getActionIndex() == 0 ? 1 : 0)));
			break;

		case PZS_ACTION_TRANSLATE_TO_SCALE:
			// Re-snapshots and sets mInitScaleSpan to 0, so the next two-finger move records the
			// base span and midpoint.
			initGestureAction(event.getX(), event.getY());
			break;

		case PZS_ACTION_FIT_CENTER:
			changeImage(PZS_ACTION_FIT_CENTER, new Point((int)event.getX(), (int)event.getY()), true);
			break;

		case PZS_ACTION_CENTER_CROP:
			changeImage(PZS_ACTION_CENTER_CROP, new Point((int)event.getX(), (int)event.getY()), true);
			break;
			
		case PZS_ACTION_TOP_CROP:
			changeImage(PZS_ACTION_TOP_CROP, new Point((int)event.getX(), (int)event.getY()), true);
			break;
			
		case PZS_ACTION_TO_LEFT_SIDE:
			toLeftSide();
			break;
			
		case PZS_ACTION_TO_RIGHT_SIDE:
			toRightSide();
			break;
		}
		validateMatrix();
		updateMatrix();
	}

	protected final static int PZS_ACTION_CANCEL = -1;
	protected final static int PZS_ACTION_INIT = 100;
	protected final static int PZS_ACTION_SCALE = 1001;
	protected final static int PZS_ACTION_TRANSLATE = 1002;
	protected final static int PZS_ACTION_SCALE_TO_TRANSLATE = 1003;
	protected final static int PZS_ACTION_TRANSLATE_TO_SCALE = 1004;
	protected final static int PZS_ACTION_FIT_CENTER = 1005;
	protected final static int PZS_ACTION_CENTER_CROP = 1006;
	protected final static int PZS_ACTION_TO_LEFT_SIDE = 1007;
	protected final static int PZS_ACTION_TO_RIGHT_SIDE = 1008;
	protected final static int PZS_ACTION_TOP_CROP = 1009;
	protected final static int PZS_ACTION_SCALE_AT_PIVOT = 1010;
	

	/**
	 * The fill scale is max(fitWidth, fitHeight). Example: view 1080x1920, image 1000x1000 gives
	 * 1.08 and 1.92; at the current scale 1.08 the tap zooms by doubleTapScaleType, and at 1.92 or
	 * more it returns to fit center.
	 */
	private int parseDoubleTapMotionEvent(MotionEvent ev) {
		int action = PZS_ACTION_FIT_CENTER;
		float[] values = new float[9];
		mCurrentMatrix.getValues(values);
		float scaleNow = values[0];
		float fitWidthScale = (float) (getWidth() - getPaddingLeft() - getPaddingRight())
				/ mImageWidth;
		float fitHeightScale = (float) (getHeight() - getPaddingTop() - getPaddingBottom())
				/ mImageHeight;
        if (scaleNow >= Math.max(fitWidthScale, fitHeightScale)) {
			action = PZS_ACTION_FIT_CENTER;
        } else if (scaleNow < Math.max(fitWidthScale, fitHeightScale)) {
        	if(doubleTapScaleType == ImageScaleType.FitCenter) {
				action = PZS_ACTION_FIT_CENTER;
		    } else if (doubleTapScaleType == ImageScaleType.TopCrop) {
				action = PZS_ACTION_TOP_CROP;
		    } else if (doubleTapScaleType == ImageScaleType.CenterCrop) {
		    	action =  PZS_ACTION_CENTER_CROP;
		    } else if (doubleTapScaleType == ImageScaleType.ScaleAtPivot) {
		    	action =  PZS_ACTION_SCALE_AT_PIVOT;
		    }
        }
        
        return action;
	}

	
	private ImageViewAnimation mAnimation;
	/**
	 * Returning CANCEL while an animation has STARTED stops gestures from fighting the animation
	 * callbacks, which write mCurrentMatrix.
	 */
	private int parseMotionEvent(MotionEvent ev) {
		int action = PZS_ACTION_CANCEL;
		
		try {
			if (mAnimation != null) {
				AnimationState state = mAnimation.getmAnimationState();
				if (AnimationState.STARTED == state) {
					return action;
				}
			}
		} catch (Exception e) {
			LogUtility.debug("PZSImageView", "parseMotionEvent. get exception: " + e);
		}
		

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			action = PZS_ACTION_INIT;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			action = PZS_ACTION_TRANSLATE_TO_SCALE;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// The pointer count still includes the lifting finger, so 2 means one finger remains
			// and panning continues; with three or more pointers, MOVE falls through to CANCEL.
			if (ev.getPointerCount() == 2) {
				action = PZS_ACTION_SCALE_TO_TRANSLATE;
			} else {
				action = PZS_ACTION_INIT;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (ev.getPointerCount() == 1) {
				action = PZS_ACTION_TRANSLATE;
			} else if (ev.getPointerCount() == 2) {
				action = PZS_ACTION_SCALE;
			}
			break;
		}

		return action;
	}

	/**
	 * mRotationMatrix turns the bitmap about its center and moves the result to the origin.
	 * mCurrentMatrix holds the user scale and translation, mRealMatrix holds their product, and
	 * mSavedMatrix is the snapshot taken at gesture start.
	 */
	private Matrix mRotationMatrix = new Matrix();
	private Matrix mCurrentMatrix = new Matrix();
	private Matrix mRealMatrix = new Matrix();
	private Matrix mSavedMatrix = new Matrix();
	private PointF mStartPoint = new PointF();
	private PointF mMidPoint = new PointF();
	/**
	 * 0 means "not captured yet"; handleScale fills it with the first valid span.
	 */
	private float mInitScaleSpan = 1.0f;
	private int mImageWidth, mImageHeight;
	// allowed range of the current matrix translation
	private RectF mTraslateLimitRect = new RectF();

	/**
	 * Each new phase of a gesture rebases here, so later moves are applied to this snapshot rather
	 * than added up step by step.
	 */
	protected void initGestureAction(float x, float y) {
		mSavedMatrix.set(mCurrentMatrix);
		mStartPoint.set(x, y);
		mInitScaleSpan = 0;
	}

	protected void handleScale(MotionEvent event) {
		if (isVideo) {
			return;
		}
		float newSpan = spacing(event);
		if (newSpan < MIN_SCALE_SPAN) {
			return;
		}
		// The first qualifying move only records the span and midpoint; later moves scale the
		// snapshot by newSpan/initial span about that fixed midpoint.
		if (mInitScaleSpan == 0) {
			mInitScaleSpan = newSpan;
			midPoint(mMidPoint, event);
		} else {
			float scale = normalizeScaleFactor(mSavedMatrix, newSpan, mInitScaleSpan);
			mCurrentMatrix.set(mSavedMatrix);
			mCurrentMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		}
	}

	/**
	 * Returns the factor to post-scale curMat by so its x scale stays within the limits. Example:
	 * current 1.0, max 3.84, span ratio 5 gives candidate 5 > 3.84, so it returns 3.84/1.0 = 3.84.
	 */
	private float normalizeScaleFactor(Matrix curMat, float newSpan, float stdSpan) {
		float[] values = new float[9];
		curMat.getValues(values);
		float scale = values[0];
		if (stdSpan != newSpan) {
			float newScaleFactor = newSpan / stdSpan;

			float candinateScale = scale * newScaleFactor;

			if (candinateScale > mMaxScaleFactor) {
				scale = mMaxScaleFactor / scale;
			} else if (candinateScale < mMinScaleFactor) {
				scale = mMinScaleFactor / scale;
			} else {
				scale = newScaleFactor;
			}

		} else {
			scale = 1.0f;
		}
		return scale;
	}

	protected void handleTranslate(MotionEvent event) {
		// The offset is measured from mStartPoint, which validateMatrix moves when it clamps.
		mCurrentMatrix.set(mSavedMatrix);
		mCurrentMatrix.postTranslate(event.getX() - mStartPoint.x,
				event.getY() - mStartPoint.y);
	}

	/**
	 * True when the image's left edge touches the view's left side; an image narrower than the
	 * view has left == right, so both side checks are true.
	 */
	public boolean getOnLeftSide() {
		float[] values = new float[9];
		mCurrentMatrix.getValues(values);
		float tranX = values[Matrix.MTRANS_X];
		return tranX >= mTraslateLimitRect.right;
	}

	public boolean getOnRightSide() {
		float[] values = new float[9];
		mCurrentMatrix.getValues(values);
		float tranX = values[Matrix.MTRANS_X];
		return tranX <= mTraslateLimitRect.left;
	}

	/**
	 * Larger than the view, the translation may range from (view - image - padding) to 0; smaller,
	 * it is pinned at the centered offset. Example: width 2160 in a 1080 view gives range [-1080,
	 * 0]; dragging to tranX 50 is clamped to 0.
	 */
	private void validateMatrix() {

		float[] values = new float[9];
		mCurrentMatrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		float tranX = values[Matrix.MTRANS_X];
		float tranY = values[Matrix.MTRANS_Y];

		int imageHeight = (int) (mImageHeight * scale);
		int imageWidth = (int) (mImageWidth * scale);

		if (mImageRotationAngle == 90 || mImageRotationAngle == 270) {
			final int temp = imageHeight;
			imageHeight = imageWidth;
			imageWidth = temp;
		}
		// A zero size, as with no image or a zero scale, falls back to the view size, so the
		// limits become the centered padding offset.
		if (imageHeight == 0 || imageWidth == 0) {
			imageHeight = getHeight();
			imageWidth = getWidth();
		}
		mTraslateLimitRect.setEmpty();

		if (imageHeight > getHeight()) {
			mTraslateLimitRect.top = getHeight() - imageHeight - getPaddingTop()
					- getPaddingBottom();
			mTraslateLimitRect.bottom = 0.0f;

		} else {
			mTraslateLimitRect.top = mTraslateLimitRect.bottom = (getHeight()
					- imageHeight - getPaddingTop() - getPaddingBottom()) / 2f;
		}
		if (imageWidth > getWidth()) {
			mTraslateLimitRect.left = getWidth() - imageWidth - getPaddingRight()
					- getPaddingLeft();
			mTraslateLimitRect.right = 0.0f;

		} else {
			mTraslateLimitRect.left = mTraslateLimitRect.right = (getWidth()
					- imageWidth - getPaddingLeft() - getPaddingRight()) / 2f;
		}

		float newTranX = tranX;
		newTranX = Math.max(newTranX, mTraslateLimitRect.left);
		newTranX = Math.min(newTranX, mTraslateLimitRect.right);

		float newTranY = tranY;
		newTranY = Math.max(newTranY, mTraslateLimitRect.top);
		newTranY = Math.min(newTranY, mTraslateLimitRect.bottom);
		values[Matrix.MTRANS_X] = newTranX;
		values[Matrix.MTRANS_Y] = newTranY;
		mCurrentMatrix.setValues(values);

		// Moving the start point by the clamped overshoot (50 in the example) lets a drag in the
		// other direction move the image at once.
		if (!mTraslateLimitRect.contains(tranX, tranY)) {
			mStartPoint.offset(tranX - newTranX, tranY - newTranY);
		}
	}

	protected void updateMatrix() {
		mRealMatrix.set(mRotationMatrix);
		mRealMatrix.postConcat(mCurrentMatrix);
	    setImageMatrix(mRealMatrix);
	}

	/**
	 * Scale relative to fit-to-view: with fit scale 0.54 and matrix scale 1.08 this returns 2.0;
	 * it uses the unrotated bitmap size.
	 */
	public float getCurrentScale() {
		float[] values = new float[9];
		mCurrentMatrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		if (mImageWidth > 0 && mImageHeight > 0) {
			float scaleX = (float) (getWidth() - getPaddingLeft() - getPaddingRight())
					/ mImageWidth;
			float scaleY = (float) (getHeight() - getPaddingTop() - getPaddingBottom())
					/ mImageHeight;
			final float scaleRate = Math.min(scaleX, scaleY);
			scale /= scaleRate;
		}
		return scale;
	}

	/**
	 * Example: a 2000x1000 image at 90 degrees in a 1080x1920 view is treated as 1000x2000, so
	 * scale = min(1.08, 0.96) = 0.96, dx = (1080 - 960)/2 = 60 and dy = 0.
	 */
	protected void fitCenter() {
		mRotationMatrix.reset();
		mCurrentMatrix.reset();
		int imageRealWidth = mImageWidth;
		int imageRealHeight = mImageHeight;
		if (mImageRotationAngle == 90 || mImageRotationAngle == 270) {
			imageRealWidth = mImageHeight;
			imageRealHeight = mImageWidth;
		}
		float scaleX = (float) (getWidth() - getPaddingLeft() - getPaddingRight())
				/ imageRealWidth;
		float scaleY = (float) (getHeight() - getPaddingTop() - getPaddingBottom())
				/ imageRealHeight;
		float scale = Math.min(scaleX, scaleY);

		float dx = (getWidth() - getPaddingLeft() - getPaddingRight() - imageRealWidth
				* scale) / 2.0f;
		float dy = (getHeight() - getPaddingTop() - getPaddingBottom() - imageRealHeight
				* scale) / 2.0f;
		// Moves the bitmap center to the origin, rotates, and then shifts by half the rotated
		// size, so the rotated image starts at (0,0) before scaling.
		mRotationMatrix.postTranslate(-mImageWidth / 2, -mImageHeight / 2);
		mRotationMatrix.postRotate(mImageRotationAngle);
		mRotationMatrix.postTranslate(imageRealWidth / 2, imageRealHeight / 2);

		mCurrentMatrix.postScale(scale, scale);
		mCurrentMatrix.postTranslate(dx, dy);
		mRealMatrix.set(mRotationMatrix);
		mRealMatrix.postConcat(mCurrentMatrix);
		setImageMatrix(mRealMatrix);
	}

	public void toLeftSide() {
		float[] values = new float[9];
		mCurrentMatrix.getValues(values);
		float tranX = values[Matrix.MTRANS_X];
		// Moves to the right limit, which shows the image's left edge; when called from
		// touchAction, validateMatrix runs afterwards.
		mCurrentMatrix.postTranslate(mTraslateLimitRect.right - tranX, 0.0f);
		mRealMatrix.set(mRotationMatrix);
		mRealMatrix.postConcat(mCurrentMatrix);
		setImageMatrix(mRealMatrix);
	}

	public void toRightSide() {
		float[] values = new float[9];
		mCurrentMatrix.getValues(values);
		float tranX = values[Matrix.MTRANS_X];
		mCurrentMatrix.postTranslate(mTraslateLimitRect.left - tranX, 0.0f);
		mRealMatrix.set(mRotationMatrix);
		mRealMatrix.postConcat(mCurrentMatrix);
		setImageMatrix(mRealMatrix);
	}

	/**
	 * Fills the view by using the larger ratio and centers the overflow; it uses the unrotated
	 * size and leaves mRotationMatrix unchanged.
	 */
	protected void centerCrop() {
		mCurrentMatrix.reset();
		float scaleX = (float) (getWidth() - getPaddingLeft() - getPaddingRight())
				/ mImageWidth;
		float scaleY = (float) (getHeight() - getPaddingTop() - getPaddingBottom())
				/ mImageHeight;
		float scale = Math.max(scaleX, scaleY);

		float dx = (getWidth() - getPaddingLeft() - getPaddingRight() - mImageWidth
				* scale) / 2.0f;
		float dy = (getHeight() - getPaddingTop() - getPaddingBottom() - mImageHeight
				* scale) / 2.0f;
		mCurrentMatrix.postScale(scale, scale);
		mCurrentMatrix.postTranslate(dx, dy);

		setImageMatrix(mCurrentMatrix);
	}
	
	/**
	 * Same fill scale as centerCrop, but anchored at the top-left, so overflow is cut from the
	 * right or bottom.
	 */
	protected void topCrop() {
		mCurrentMatrix.reset();
		float scaleX = (float) (getWidth() - getPaddingLeft() - getPaddingRight())
				/ mImageWidth;
		float scaleY = (float) (getHeight() - getPaddingTop() - getPaddingBottom())
				/ mImageHeight;
		float scale = Math.max(scaleX, scaleY);

		mCurrentMatrix.postScale(scale, scale);
		mCurrentMatrix.postTranslate(0, 0);
		setImageMatrix(mCurrentMatrix);
	}

	@SuppressLint("FloatMath")
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/**
	 * Each step passes its matrix, which becomes mCurrentMatrix, so gestures after an animation
	 * continue from the animated state.
	 */
	private ImageViewAnimation.AnimationCallback mAnimationCallback;
	/**
	 * 执行imageview的动画
	 * @param actionType 动画的类型
	 * @param point 动画的中点，当点击屏幕某个位置的时候，以这个位置为中点来做动画
	 * @param withAnimation 是否带有动画
	 */
	private void changeImage(int actionType, Point point, boolean withAnimation) {
		if (point == null) {
			point = new Point();
		}
		if (withAnimation) {
			// Stopping a running animation calls onStop, which keeps its current matrix as the
			// starting point for the new one.
			if (mAnimation != null) {
				mAnimation.stop();
				mAnimation = null;
			}
			if (mAnimationCallback == null) {
				mAnimationCallback = new ImageViewAnimation.AnimationCallback() {

					@Override
					public void onStart(AnimationData animationData,
							Matrix currentImageMatrix) {
					}

					@Override
					public void onFinish(AnimationData animationData,
							Matrix currentImageMatrix) {
						mCurrentMatrix = currentImageMatrix;
					}

					@Override
					public void onStop(AnimationData animationData,
							Matrix currentImageMatrix) {
						mCurrentMatrix = currentImageMatrix;
					}

					@Override
					public void onSingleStepFinish(
							AnimationData animationData,
							Matrix currentImageMatrix, long animationTime) {
						mCurrentMatrix = currentImageMatrix;
					}
				};
			}
			
			Rect targetRect = null;
			switch (actionType) {
			case PZS_ACTION_TOP_CROP:
				targetRect = AnimationData.createImageViewImageBoundsToScaleType(this,
						com.fenlabex.multiplemedia.view.animation.ScaleType.FIT_START);
				break;
			case PZS_ACTION_FIT_CENTER:
				targetRect = AnimationData.createImageViewImageBoundsToScaleType(this,
						com.fenlabex.multiplemedia.view.animation.ScaleType.FIT_CENTER);
				break;
			case PZS_ACTION_CENTER_CROP:
				targetRect = AnimationData.createImageViewImageBoundsToScaleType(this,
						com.fenlabex.multiplemedia.view.animation.ScaleType.CENTER_CROP);
				break;
            // scaleToScreen is the smaller ratio of the image bounds to the view. Example: bounds
            // 1080x540 in 1080x1920 give min(1.0, 0.28125), so scale = 2/0.28125 ≈ 7.11, and that
            // side becomes twice the view.
            case PZS_ACTION_SCALE_AT_PIVOT:
            	float scale = 1f;
            	Rect drawableRect = AnimationData.getImageViewImageBounds(this, mImageRotationAngle);
            	if (drawableRect != null) {
            		float scaleToScreenX = drawableRect.width() / (float)getWidth();
            		float scaleToScreenY = drawableRect.height() / (float)getHeight();
            		float scaleToScreen = Math.min(scaleToScreenX, scaleToScreenY);
            		scale = MAX_SCALE_TO_SCREEN / scaleToScreen;
            	}
            	targetRect = AnimationData.createScaledBounds(AnimationData.getImageViewImageBounds(this, mImageRotationAngle), point, scale);
            	break;
			default:
				break;
			}

			// The animation pivots on the center of the current image bounds, or on (0,0) when
			// there are no bounds.
			float px, py;
			px = py = 0f;
			Rect sourceRect = AnimationData.getImageViewImageBounds(this, mImageRotationAngle);
			if (sourceRect != null) {
				px = (sourceRect.left + sourceRect.right) / 2;
				py = (sourceRect.top + sourceRect.bottom) / 2;
			}
			// If no animation data is produced, nothing changes and no animation starts; otherwise
			// the move lasts 300 ms.
			AnimationData data = AnimationData.buildRectAnimationUnRotate(this, targetRect);
			if (data != null) {
				data.setStartTime(System.currentTimeMillis());
				data.setDuration(300);
				data.setPivotX(px);
				data.setPivotY(py);
				mAnimation = new ImageViewAnimation();
				mAnimation.setImageView(this);
				mAnimation.setAnimationData(data);
				mAnimation.setAnimationCallback(mAnimationCallback);
				mAnimation.start();
			}
		} else {
			// Without animation, the layout is applied at once and the gesture is rebased at the
			// given point.
			switch (actionType) {
							
			case PZS_ACTION_FIT_CENTER:
				fitCenter();
				initGestureAction(point.x, point.y);
				break;

			case PZS_ACTION_CENTER_CROP:
				centerCrop();
				initGestureAction(point.x, point.y);
				break;
				
			case PZS_ACTION_TOP_CROP:
				topCrop();
				initGestureAction(point.x, point.y);
				break;

			default:
				break;
			}
			
		}
	}

}
