/*
 * Draws a stroked arc whose sweep eases toward the target fraction given to setProgress, while its
 * start angle spins until the arc is full. setProgress stores the target and invalidates the view.
 * Each onDraw advances the shown fraction by the wall-clock time since the last draw and clamps it
 * to the target. It keeps invalidating while it is catching up or rotating. The bounds come from
 * onMeasure, which must run before drawing.
 */
package com.fenlabex.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fenlabex.view.R;

public class CircularProgressBar extends View {
	private static final float PROGRESS_SPEED = 0.75F;
	private static final float ROTATION_SPEED = 180F;
	private static final float MAX_PROGRESS = 1.0F;
	private float currentAnimProgress = 0F;
	private long progressLastDrawTime = 0;
	private long rotationStartDrawTime = 0;
	private float strokeWidth;
	private Paint paint;
	private RectF rect;
	private float targetProgress;

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.CircularProgressBar, 0, 0);
		// index 1: stroke width, index 0: color
		strokeWidth = a.getDimension(1, 9F);
		int color = a.getInt(0, 0xFFFF0000);
		a.recycle();
		paint = new Paint();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Inset by the stroke width on every side so the stroke, which is centred on the oval
		// edge, stays inside the view.
		rect = new RectF(strokeWidth, strokeWidth, getMeasuredWidth()
				- strokeWidth, getMeasuredHeight() - strokeWidth);
	}

	public void setProgress(float progress/* [0.0, 1.0] */) {
		// Only values above 1 are clamped; negative values pass through unchanged.
		progress = progress > MAX_PROGRESS ? MAX_PROGRESS : progress;

		// If the animation had already caught up, zeroing the last draw time keeps the idle gap
		// from counting as elapsed time on the next frame.
		if (currentAnimProgress >= targetProgress) {
			progressLastDrawTime = 0; // 复位
			currentAnimProgress = targetProgress;
		}

		targetProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		long current = System.currentTimeMillis();// 毫秒

		if (progressLastDrawTime != 0) {
			long timePast = current - progressLastDrawTime;// 时间间隔毫秒
			// At 0.75 per second, a 16 ms frame adds 0.012, so going from 0 to 1 takes about 1.33
			// s.
			currentAnimProgress += PROGRESS_SPEED * timePast / 1000F;
		}

		if (currentAnimProgress >= targetProgress) {
			currentAnimProgress = targetProgress;
		} else {
			invalidate();
		}

		float sweepAngle = currentAnimProgress * 360F / MAX_PROGRESS;
		float startAngle = 0;
		if (currentAnimProgress < MAX_PROGRESS) {
			if (rotationStartDrawTime != 0) {
				// Spins at 180 degrees per second from the first draw with progress below 1; after
				// 2500 ms the start angle is 450 % 360 = 90 degrees.
				startAngle = (current - rotationStartDrawTime) * ROTATION_SPEED
						/ 1000F % 360F;
			} else {
				startAngle = 0;
				rotationStartDrawTime = current;
			}
			invalidate();
		}
		canvas.drawArc(rect, startAngle, sweepAngle, false, paint);
		progressLastDrawTime = current;
	}
}
