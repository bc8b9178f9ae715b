/*
 * Rounds the four corners of an image view by drawing the normal view content into an offscreen
 * ARGB bitmap, then erasing a wedge at each corner with a DST_OUT paint before copying the bitmap
 * to the real canvas. The bitmap, its canvas and the four paths are built lazily once the view has
 * a nonzero size. They are recycled and rebuilt on size or visibility changes and freed on detach.
 * While no bitmap exists, the view draws without rounding.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.fenlabex.view.R;

public class RoundAngleImageView extends ImageView {

	private Paint paint;

	private Path mLeftTopPath;
	private Path mLeftBottomPath;
	private Path mRightTopPath;
	private Path mRightBottomPath;

	private int roundWidth = 5;
	private int roundHeight = 5;

	public RoundAngleImageView(Context context) {
		super(context);
		init(context, null);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		float density = context.getResources().getDisplayMetrics().density;
		// Compound assignment truncates the float product to int: the default of 5 at density 1.5
		// gives 7.5, which is stored as 7 px, unless XML attributes at styleable indices 0 and 1
		// replace it.
		roundWidth *= density;
		roundHeight *= density;

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.RoundAngleImageView);
			roundWidth = a.getDimensionPixelSize(0, roundWidth);
			roundHeight = a.getDimensionPixelSize(1, roundHeight);
			a.recycle();
		}

		paint = new Paint();

		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		// DST_OUT clears destination pixels wherever the path is painted, making those corner
		// areas transparent; only the opaque alpha of the white colour matters.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	private Bitmap mBitmap;
	Canvas mBmpCanvas;

	@Override
	public void draw(Canvas canvas) {
		if (mBitmap == null && getWidth() > 0 && getHeight() > 0) {
			createDrawElement();
		}

		if (mBitmap != null) {
			// The bitmap is reused between frames, so clearing it stops old content from showing
			// through the newly drawn frame.
			mBitmap.eraseColor(Color.TRANSPARENT);
			super.draw(mBmpCanvas);
			mBmpCanvas.drawPath(mLeftTopPath, paint);
			mBmpCanvas.drawPath(mLeftBottomPath, paint);
			mBmpCanvas.drawPath(mRightTopPath, paint);
			mBmpCanvas.drawPath(mRightBottomPath, paint);

			canvas.drawBitmap(mBitmap, 0, 0, null);
		} else {
			super.draw(canvas);
		}
	}

	private void clearDrawElement() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	private void createDrawElement() {
		if (mBitmap == null) {
			mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			if (mBmpCanvas == null) {
				mBmpCanvas = new Canvas();
			}
			mBmpCanvas.setBitmap(mBitmap);
			if (mLeftTopPath == null) {
				mLeftTopPath = new Path();
				mLeftBottomPath = new Path();
				mRightTopPath = new Path();
				mRightBottomPath = new Path();
			}
			resetLeftTopPath(mLeftTopPath);
			resetLeftBottomPath(mLeftBottomPath);
			resetRightTopPath(mRightTopPath);
			resetRightBottomPath(mRightBottomPath);
		}
	}

	/**
	 * Each path is a closed wedge between a corner point and the quarter ellipse inscribed in a
	 * box of 2×roundWidth by 2×roundHeight. This one runs from (0,roundHeight) to the corner
	 * (0,0), across to (roundWidth,0), then back along the arc counterclockwise.
	 */
	private void resetLeftTopPath(Path path) {
		path.rewind();

		path.moveTo(0, roundHeight);
		path.lineTo(0, 0);
		path.lineTo(roundWidth, 0);
		path.arcTo(new RectF(0, 0, roundWidth * 2, roundHeight * 2), -90, -90);
		path.close();
	}

	private void resetLeftBottomPath(Path path) {
		path.rewind();

		path.moveTo(0, getHeight() - roundHeight);
		path.lineTo(0, getHeight());
		path.lineTo(roundWidth, getHeight());
		path.arcTo(new RectF(0, getHeight() - roundHeight * 2, 0
				+ roundWidth * 2, getHeight()), 90, 90);
		path.close();
	}

	/**
	 * Builds the bottom-right wedge: from (width-roundWidth,height) to the corner, up to
	 * (width,height-roundHeight), then along the arc back.
	 */
	private void resetRightTopPath(Path path) {
		path.rewind();

		path.moveTo(getWidth() - roundWidth, getHeight());
		path.lineTo(getWidth(), getHeight());
		path.lineTo(getWidth(), getHeight() - roundHeight);
		path.arcTo(new RectF(getWidth() - roundWidth * 2, getHeight()
				- roundHeight * 2, getWidth(), getHeight()), 0, 90);
		path.close();
	}

	/**
	 * Builds the top-right wedge: from (width,roundHeight) to the corner (width,0), across to
	 * (width-roundWidth,0), then along the arc back.
	 */
	private void resetRightBottomPath(Path path) {
		path.rewind();

		path.moveTo(getWidth(), roundHeight);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth() - roundWidth, 0);
		path.arcTo(new RectF(getWidth() - roundWidth * 2, 0, getWidth(), 0
				+ roundHeight * 2), -90, 90);
		path.close();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		resetDrawElement();
		if (visibility == View.VISIBLE) {
			invalidate();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		resetDrawElement();
		if (visibility == View.VISIBLE) {
			invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clearDrawElement();
	}

	/**
	 * Rebuilds only when the view has a size, is shown and its window is visible, so hidden views
	 * hold no bitmap; draw recreates it lazily later if needed.
	 */
	private void resetDrawElement() {
		clearDrawElement();
		if (getWidth() != 0 && getHeight() != 0 && isShown()
				&& getWindowVisibility() == View.VISIBLE) {
			createDrawElement();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetDrawElement();
	}

}
