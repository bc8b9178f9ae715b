/*
 * EditText that converts plain message text to a SpannableString through MultiStyleText, passing
 * the stored alignment value, before appending or inserting it.
 */
package com.fenlabex.view.modules;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.EditText;

import com.fenlabex.utils.MultiStyleText;

/**
 * 表情输入框
 */
public class FaceEditText extends EditText {

    public FaceEditText(Context context) {
        super(context);
    }

    public FaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int mImageAlign = 0;
    
    /**
     * Read only when text is added, so content already in the field is not rebuilt.
     */
    public void setImageAlign(int imageAlign){
    	mImageAlign = imageAlign;
    }
    
    public void addText(String msg) {
        append(MultiStyleText.parsePlainTextToSpannable(msg, "", mImageAlign));
    }

    /**
     * Inserts at start when it lies inside the current text, otherwise appends: with 5 characters,
     * start 3 inserts and start 5 or more appends. A null or empty conversion adds nothing.
     */
    public void addText(String msg, int start) {
        SpannableString spanbuild = MultiStyleText.parsePlainTextToSpannable(msg, "", mImageAlign);
        Editable edit =  getEditableText();
        if(spanbuild != null && spanbuild.length() > 0){
	        if(getText().toString().length()>start) {
	        	edit.insert(start, spanbuild);
	        } else {
	        	edit.append(spanbuild);
	        }
        }

    }
}
