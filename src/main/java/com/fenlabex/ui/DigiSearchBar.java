/*
 * Combines a text field and a clear icon, both found by id among the inflated children, into a
 * search bar. After inflation it wires the icon to empty the text, shows the icon only while there
 * is text, and forwards every text-change callback to an optional outside watcher. The cursor is
 * shown on touch and hidden on the IME done action or finishInput. Every method except the
 * constructor reads fields set in onFinishInflate, so they must not be called before inflation
 * finishes.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.view.R;

public class DigiSearchBar extends FrameLayout {

	private EditText mSearchText;
	private ImageView mCloseImage;
	/**
	 * Optional outside watcher; it stays null until setTextChangedListener is called, and each
	 * forwarding call checks for null.
	 */
	private TextWatcher mTextWatcher;
	
	public DigiSearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    protected void onFinishInflate() {
	    super.onFinishInflate();
	    
	    // Both ids must exist in the inflated layout, otherwise the listener setup below fails
	    // with a NullPointerException.
	    mSearchText = (EditText)findViewById(R.id.search_bar_et);
	    mCloseImage = (ImageView)findViewById(R.id.clear_txt);
	    
	    mCloseImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Emptying the text fires onTextChanged with length 0, which hides this icon
				// again.
				mSearchText.setText("");
			}
		});
	    
	    // Forwards every callback to the listener from setTextChangedListener, once one has been
	    // set.
	    mSearchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				if (mTextWatcher != null) mTextWatcher.afterTextChanged(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (mTextWatcher != null) mTextWatcher.beforeTextChanged(s, start, count, after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// INVISIBLE rather than GONE keeps the icon's space in the layout, so the text
				// field does not change width as text comes and goes.
				if (s.length() > 0) {
					mCloseImage.setVisibility(View.VISIBLE);
				} else {
					mCloseImage.setVisibility(View.INVISIBLE);
				}
				
				if (mTextWatcher != null) mTextWatcher.onTextChanged(s, start, before, count);
			}
		});
	    
	    mSearchText.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    mSearchText.setCursorVisible(true);
				// Returning false lets the EditText still handle the touch itself, for focus and
				// cursor placement.
				return false;
			}
		});
	    
	    mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mSearchText.setCursorVisible(false);
                }
                // Returning false leaves the default editor-action handling in place for every
                // action, including done.
                return false;
            }
        });
	}
	
	/**
	 * Replaces any earlier watcher; passing null stops the forwarding.
	 */
	public void setTextChangedListener(TextWatcher listener) {
		mTextWatcher = listener;
	}
	
	public void setText(CharSequence text) {
		mSearchText.setText(text);
	}
	
	public EditText getEditText() {
	    return mSearchText;
    }
	
	public void finishInput(boolean isNeedHideKeyboard) {
	    // Matches the IME done handling by hiding the cursor.
	    mSearchText.setCursorVisible(false);
	}
}
