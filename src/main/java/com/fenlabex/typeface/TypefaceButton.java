/*
 * A Button that, when inflated with attributes, reads a digi_typeface setting and switches to the
 * shared medium typeface if that setting says "medium". Any other value keeps the platform's
 * default font.
 */
package com.fenlabex.typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.fenlabex.view.R;

public class TypefaceButton extends Button {

    public TypefaceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configTypeface(context, attrs);
    }

    /**
     * Buttons built in code have no attributes to read, so typeface lookup is skipped and the
     * default font stays.
     */
    public TypefaceButton(Context context) {
        super(context);
    }

    public TypefaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        configTypeface(context, attrs);
    }

    private void configTypeface(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        // The unnamespaced raw attribute is checked first. The styled digi attribute at index 0 is
        // read only when the raw attribute is absent, and its TypedArray is recycled straight
        // after.
        String typefaceValue = attrs.getAttributeValue(null, "digi_typeface");

        if (typefaceValue == null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.digi);
            typefaceValue = typedArray.getString(0);
            typedArray.recycle();
        }

        if (TypefaceConfigure.TYPEFACE_MEDIUM_NAME.equalsIgnoreCase(typefaceValue)) {
            setTypeface(TypefaceConfigure.TYPEFACE_MEDIUM);
        }
    }
}
