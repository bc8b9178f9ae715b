/*
 * Draws a vertical index strip with a search icon bitmap at the top and 28 header labels below it
 * ("!", "+", then A–Z), and turns touches on the strip into selections. onDraw computes the shared
 * row height `gap` from the view height, and onTouchEvent reuses it to map a touch's y position
 * back to a row. So touches only map correctly after at least one draw. Each press or drag shows a
 * popup with the chosen label and passes it to the registered listener; lifting the finger clears
 * the highlight and hides the popup. The hosting context must be a DigiBaseActivity, because
 * configUI casts it.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlabex.utils.Utils;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.io.InputStream;
import java.util.ArrayList;

public class AlphabetScrollBar extends View {

	private String[] headers;
	private Bitmap bgBmp;
	private DigiBaseActivity parent;
	private float gap;
	private float lastY;
	private PopupWindow toast;
	private TextView toastText;
	private int yStep;
	private IAlphabetScrollBarListenter selectedCallback;
	
	public AlphabetScrollBar(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    configUI(null);
	}
	
    /**
     * Builds the header labels, the popup and the icon bitmap; the constructor runs this with
     * null, so calling it again rebuilds all of them. The popup is a square 79 dip on each side,
     * converted to pixels.
     */
    public void configUI(int[] matchMap) {
    	ArrayList<String> headerList = new ArrayList<String>();

        headerList.add("!");
        headerList.add("+");
    	headerList.add("A");
    	headerList.add("B");
    	headerList.add("C");
    	headerList.add("D");
    	headerList.add("E");
    	headerList.add("F");
    	headerList.add("G");
    	headerList.add("H");
    	headerList.add("I");
    	headerList.add("J");
    	headerList.add("K");
    	headerList.add("L");
    	headerList.add("M");
    	headerList.add("N");
    	headerList.add("O");
    	headerList.add("P");
    	headerList.add("Q");
    	headerList.add("R");
    	headerList.add("S");
    	headerList.add("T");
    	headerList.add("U");
    	headerList.add("V");
    	headerList.add("W");
    	headerList.add("X");
    	headerList.add("Y");
    	headerList.add("Z");

    	headers = new String[headerList.size()];
		for (int i = 0; i < headerList.size(); i++) {
			headers[i] = headerList.get(i);
		}

    	parent = (DigiBaseActivity)this.getContext();
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        yStep = Utils.dipToInt(this.getContext(), 3);
        yStep = 3;
        
        View layout = inflate(getContext(), R.layout.show_head_toast, null);  
        final int js18Pic = 79;
        int width = Utils.dipToInt(this.getContext(), js18Pic);
        int height = width;
        toast = new PopupWindow(layout, width, height);
        
        toastText = (TextView)layout.findViewById(R.id.show_head_toast_text); 
        final InputStream inputStream = this.getResources().openRawResource(R.drawable.scroll_bar_search_icon);
        bgBmp = BitmapFactory.decodeStream(inputStream);
    }
    
    /**
     * The listener may stay null; touches then only update the popup.
     */
    public final void setCallback(IAlphabetScrollBarListenter callback) {
    	selectedCallback = callback;
    }
    
	@Override
	protected void onDraw(Canvas ctx) {
	    super.onDraw(ctx);
	    final int height = this.getMeasuredHeight();
	    final int width = this.getMeasuredWidth();
	    // Each row is gap*1.2 tall and the text size is gap, fitted into the height left below the
	    // icon. Example: height 600, icon height 30, yStep 3 gives gap = 567/(28*1.2) ≈ 16.875, so
	    // rows are 20.25 px apart.
	    gap = (height-bgBmp.getHeight()-yStep)/(headers.length*1.2f);
	    
	    Paint p = new Paint();
	    p.setAntiAlias(true);
	    p.setColor(0xFF858C94);
	    p.setTextAlign(Paint.Align.CENTER);
	    p.setTextSize(gap);
	    
	    ctx.drawBitmap(bgBmp, (width-bgBmp.getWidth())/2.0f, yStep, p);
	    
	    for(int i=0;i<headers.length;i++) {
	    	// The baseline of row i sits one gap below the row's top, so the first label's glyphs
	    	// stay below the icon instead of overlapping it.
	    	ctx.drawText(headers[i], width/2.0f, i*gap*1.2f + gap + bgBmp.getHeight() + yStep , p);
	    }
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
	    	// The y value is clamped to the view's bounds so a drag that leaves the strip still
	    	// maps to the first or last row.
	    	lastY = event.getY();
	    	if(lastY<0){
	    	    lastY = 0;
	        }
	    	if(lastY>this.getMeasuredHeight()){
	    	    lastY= this.getMeasuredHeight();
	        }
	        
	    	// highlight the bar while it is being touched
	    	setBackgroundDrawable(parent.getSkinDrawable(R.drawable.scrollbar_bg));
	    	
	    	// index 0 is the search icon, headers start at 1
			int idx = (int)((lastY - bgBmp.getHeight() - yStep)/(gap*1.2f) + 1);
	    	
	    	if(idx < 1) {
    			toastText.setText(R.string.scroll_bar_search);
    			if(selectedCallback != null) {
    			    selectedCallback.selected(parent.getString(R.string.scroll_bar_search));
    			}
    		} else if(idx >=1 && idx <= headers.length) {
    		    toastText.setText(headers[idx - 1]);
    			if(selectedCallback != null) {
    			    selectedCallback.selected(headers[idx - 1]);
    			}
    		}
    		toast.showAtLocation(this, Gravity.CENTER, 0, 0);
	    }

	    this.invalidate();
	    // Only ACTION_UP restores the plain background and hides the popup. Other actions, such as
	    // a cancel, leave both as they are.
	    if (event.getAction() == MotionEvent.ACTION_UP) {
	    	setBackgroundResource(0);
			toast.dismiss();
		}
		return true;
	}
}
