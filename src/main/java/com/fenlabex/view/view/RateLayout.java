/*
 * Relative layout that forces its height to a fixed multiple of its measured width, set through
 * setRate, before measuring its children.
 */
package com.fenlabex.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RateLayout extends RelativeLayout {
    /**
     * The height-to-width ratio; 1 gives a square.
     */
    private float mRate = 1.f;
    public void setRate(float rate) {
        mRate = rate;
    }
    public float getRate() {
        return  mRate;
    }

    public RateLayout(Context context) {
        super(context);
    }

    public RateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RateLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 keeps the spec's size for EXACTLY and AT_MOST and yields 0 for
        // UNSPECIFIED; the incoming height spec only feeds this provisional dimension and is then
        // discarded.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth();
        // Adding 0.5 before the cast rounds to nearest: width 301 at rate 0.5 gives 150.5 + 0.5,
        // so 151.
        int height = (int)(mRate * width + 0.5f);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightSpec);
    }
}
