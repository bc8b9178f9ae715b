/*
 * A layout inflater factory that replaces plain TextView, Button and EditText tags with their
 * typeface-aware subclasses, so their digi_typeface attributes take effect.
 */
package com.fenlabex.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class TypefaceLayoutInflateFactory implements LayoutInflater.Factory {

    @Override
    public View onCreateView(String tag, Context context, AttributeSet attrs) {
        View toReturn = null;

        if ("TextView".equals(tag)) {
            toReturn = new TypefaceTextView(context, attrs);
        } else if ("Button".equals(tag)) {
            toReturn = new TypefaceButton(context, attrs);
        } else if ("EditText".equals(tag)) {
            toReturn = new TypefaceEditText(context, attrs);
        }

        // Returning null for any other tag lets LayoutInflater create that view the normal way.
        return toReturn;
    }
}
