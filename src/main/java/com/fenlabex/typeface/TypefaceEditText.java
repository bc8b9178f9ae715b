/*
 * An EditText that applies the shared medium typeface when its layout attributes set digi_typeface
 * to "medium". Otherwise it behaves exactly like a plain EditText.
 */
package com.fenlabex.typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.fenlabex.view.R;

public class TypefaceEditText extends EditText {

    public TypefaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configTypeface(context, attrs);
    }

    /**
     * Has no attributes, so no typeface is applied.
     */
    public TypefaceEditText(Context context) {
        super(context);
    }

    public TypefaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        configTypeface(context, attrs);
    }

    private void configTypeface(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        // A raw digi_typeface attribute takes priority. Only when it is missing does the code fall
        // back to index 0 of the digi styleable.
        String typefaceValue = attrs.getAttributeValue(null, "digi_typeface");

        if (typefaceValue == null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.digi);
            typefaceValue = typedArray.getString(0);
            typedArray.recycle();
        }

        // equalsIgnoreCase accepts null and ignores case, so "Medium" matches and a missing value
        // simply leaves the font unchanged.
        if (TypefaceConfigure.TYPEFACE_MEDIUM_NAME.equalsIgnoreCase(typefaceValue)) {
            setTypeface(TypefaceConfigure.TYPEFACE_MEDIUM);
        }
    }
}
