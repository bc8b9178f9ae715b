/*
 * A TextView that switches to the shared medium typeface when its XML attributes set digi_typeface
 * to "medium". Views constructed without attributes keep the default font.
 */
package com.fenlabex.typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenlabex.view.R;

public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configTypeface(context, attrs);
    }

    /**
     * Construction in code passes no attributes, so the typeface step is not run.
     */
    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configTypeface(context, attrs);
    }

    private void configTypeface(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        // The raw attribute lookup comes first. If it yields null, the styled digi attribute at
        // index 0 is used, and its array is recycled right away.
        String typefaceValue = attrs.getAttributeValue(null, "digi_typeface");

        if (typefaceValue == null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.digi);
            typefaceValue = typedArray.getString(0);
            typedArray.recycle();
        }

        // The match ignores case and is safe against null, so only a "medium" value in some casing
        // changes the font.
        if (TypefaceConfigure.TYPEFACE_MEDIUM_NAME.equalsIgnoreCase(typefaceValue)) {
            setTypeface(TypefaceConfigure.TYPEFACE_MEDIUM);
        }
    }
}
