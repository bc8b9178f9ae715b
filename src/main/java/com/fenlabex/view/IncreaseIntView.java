/*
 * Draws a non-negative integer as a row of digit columns that each roll through 0–9 like an
 * odometer before stopping on their own digit. setTargetInt splits the number into per-column
 * arrays and resets them, onMeasure sizes the view from the widest and tallest digit glyph, and
 * draw walks the columns while drawNum advances each column's position from wall-clock time. Each
 * column starts on its first drawn frame, waits its own delay, and keeps calling invalidate until
 * it stops, so the view redraws continuously while any column is still running.
 */
package com.fenlabex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class IncreaseIntView extends View{
    
    /**
     * Minimum time in ms a column must roll before it is allowed to stop on its digit.
     */
    private static final long time = 1200;  //动画时间
    /**
     * Extra delay per column in ms: column i starts moving 50 + i*87 ms after its first frame, so
     * the ones digit moves first.
     */
    private static final long startDelay = 87;
    /**
     * Rolling speed in digit positions per second; after 1200 ms a column has passed about 85
     * positions.
     */
    private static final float speed = 71;
    private static final boolean isScroller = false;
    
    private String[] mDigits = new String[]{"0","1","2","3","4","5","6","7","8","9","0"};

    /**
     * Column count and the per-column state arrays; index 0 is the ones digit, and setTargetInt
     * replaces all arrays together so they share this length.
     */
    private int mColoumCount = 1;
    private int mColoumWidth = 0;
    private int mVerticalOffset;
    private int mHorizonOffset;
    
    private long[] mDelayStartTime = new long[mColoumCount];
    private boolean[] mAnimationOver = new boolean[mColoumCount];
    private int[] mTargetInt = new int[mColoumCount];
    private long[] mStartDrawTime = new long[mColoumCount];
    private float[] mPosition = new float[mColoumCount];
    private Paint mPaint = null;
    
    public void setTargetInt(int target, boolean needAnimation){
        // log10 gives the digit count minus one: 305 gives 2.48, so 3 columns. For 0, log10 is
        // negative infinity and the cast gives Integer.MIN_VALUE, so the next line falls back to
        // one column.
        mColoumCount=(int) Math.log10(target)+1;
        if(mColoumCount<0)mColoumCount=1;
        mTargetInt = new int[mColoumCount];
        mDelayStartTime = new long[mColoumCount];
        mAnimationOver = new boolean[mColoumCount];
        mPosition = new float[mColoumCount];
        mStartDrawTime = new long[mColoumCount];
        for(int i=0;i<mColoumCount;i++){
            // Extracts digit i: for 305 and i=1, 305 % 100 / 10 = 0. A zero becomes 10 so the
            // column rolls through 1–9 and lands on the next 0 instead of stopping where it
            // started.
            mTargetInt[i] = Math.abs(target%(int)Math.pow(10, i+1)/(int)Math.pow(10, i));
            if(mTargetInt[i] == 0)mTargetInt[i] = 10;
            mDelayStartTime[i] = 50+i*startDelay;
            // With needAnimation false every column is marked finished and is drawn at its digit
            // on the first frame.
            mAnimationOver[i] = !needAnimation;
            mPosition[i] = 0;
            mStartDrawTime[i] = 0;
        }
        // A new layout pass is needed because the view width depends on the column count.
        requestLayout();
        invalidate();
    }
    
    public IncreaseIntView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();
        mPaint = new Paint();
        mPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.TextSize96));
        mPaint.setColor(resources.getColor(R.color.color_txt_coins));
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect rect = new Rect();
        int viewheight = 0;
        for(int i=0;i<mDigits.length;i++){
            mPaint.getTextBounds(mDigits[i], 0, 1, rect);
            // Keeps the largest glyph descent below the baseline; draw shifts up by it so digits
            // drawn with their baseline at the bottom edge are not clipped.
            mVerticalOffset = mVerticalOffset<rect.bottom?rect.bottom : mVerticalOffset;
            mHorizonOffset = mHorizonOffset<rect.left?rect.left : mHorizonOffset;
            mColoumWidth = mColoumWidth<rect.width()?rect.width() : mColoumWidth;
            viewheight = viewheight<rect.height()?rect.height() : viewheight;
        }
        mHorizonOffset = mHorizonOffset/2;
        int viewWidth = mColoumCount*mColoumWidth;
        super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewheight, MeasureSpec.EXACTLY)); 
    }
    

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int viewheight = getHeight();
        long currentTime = System.currentTimeMillis();
        int cv = canvas.save();
        canvas.translate(-mHorizonOffset, -mVerticalOffset);
        // Starting from the highest index puts the most significant digit leftmost, each following
        // column shifted one column width right.
        for(int i=mColoumCount-1;i>=0;i--){
            drawNum(canvas,viewheight,i,currentTime);
            canvas.translate(mColoumWidth, 0);
        }
        canvas.restoreToCount(cv);
    }
    
    private void drawNum(Canvas canvas,int viewheight,int index,long currentTime){
        boolean isAnimationBegin = false;
        if(mAnimationOver[index]){
            mPosition[index] = mTargetInt[index];//动画结束
        } else if(mStartDrawTime[index]!=0){
            // Running state: position equals the time elapsed after the delay times speed.
            // nextStopPosition is the target digit within the current run of ten, e.g. target 5 at
            // old position 84 gives 85. The column stops only once 1200 ms have passed and this
            // frame steps across that stop (84.9 to 85.3); its position is then reset to the digit
            // itself, which draws the same glyph.
            long timePast = currentTime-mStartDrawTime[index]-mDelayStartTime[index];//已经过的动画时间
            isAnimationBegin = timePast>0;
            timePast = timePast<=0?0:timePast;
            float newPosition =timePast/1000.0f*speed;
            int nextStopPosition = mTargetInt[index] + ((int)(mPosition[index]/10f)*10);
            boolean isCrossingTarget = newPosition>=nextStopPosition && mPosition[index]<=nextStopPosition;
            if(timePast>=time && isCrossingTarget){
                mPosition[index] = mTargetInt[index];//到了目标数字  动画结束
                mAnimationOver[index] = true;
            } else
                mPosition[index] = newPosition;
        } else {
            // First frame for this column: record its start time; it stays invisible until its
            // delay has elapsed.
            mStartDrawTime[index] = currentTime;
            mPosition[index] = 0;
        }
        if(isAnimationBegin || mAnimationOver[index]){  //动画开始后 或 动画结束  才绘制
            // Position mod 10 selects the glyph, so 85.3 draws "5" and a finished zero column at
            // 10 draws "0".
            int intIndex = (int)mPosition[index]%10;
            canvas.drawText(mDigits[intIndex], 0, viewheight, mPaint);
        }
        // Schedules another frame until this column has stopped.
        if(!mAnimationOver[index])invalidate();
    }
    
}
