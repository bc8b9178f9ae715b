package com.fenlabex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one for each page, the current one filled.
 */
public class CirclePageIndicator extends View {
	private ViewPager mPager;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (12 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPager == null || mPager.getAdapter() == null) {
			return;
		}
		int count = mPager.getAdapter().getCount();
		float r = getHeight() / 4f;
		float start = (getWidth() - (count * 4 - 2) * r) / 2 + r;
		for (int i = 0; i < count; i++) {
			mPaint.setColor(i == mPager.getCurrentItem() ? 0xff808080 : 0xffd0d0d0);
			canvas.drawCircle(start + i * 4 * r, getHeight() / 2f, r, mPaint);
		}
	}
}
