/*
 * Text view for a post body that stays scrolled to the top after touches. After each measure it
 * stores the line count in the FeedBean while that count is still negative, and it shows the
 * linked desc_op_tv only when the text runs past five lines.
 */
package com.fenlabex.feed;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class FeedTextView extends TextView
{
    private TextView desc_op_tv = null;
    private FeedBean pb = null;

    public FeedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        // setScrollY is available from API 14; resetting it after each touch keeps the text from
        // scrolling inside its own bounds.
        if (Build.VERSION.SDK_INT >= 14)
            this.setScrollY(0);
        return result;
    }

    public void setDescOp(TextView desc_op_tv) {
        this.desc_op_tv = desc_op_tv;
    }

    public void setPostBean(FeedBean pb) {
        this.pb = pb;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int c = getLineCount();

        // Only a negative count is replaced, so the first measured count stays with the bean.
        if(pb!=null && pb.linesCount < 0)
            pb.linesCount = c;

        if (desc_op_tv!=null) {
            if (c<=5)
                desc_op_tv.setVisibility(View.GONE);
            else
                desc_op_tv.setVisibility(View.VISIBLE);
        }
    }
}
