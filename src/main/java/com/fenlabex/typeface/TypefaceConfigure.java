/*
 * Constants that tie the "medium" attribute value to the one shared medium typeface used by the
 * typeface-aware views.
 */
package com.fenlabex.typeface;

import android.graphics.Typeface;

public interface TypefaceConfigure {
    String TYPEFACE_MEDIUM_NAME = "medium";

    Typeface TYPEFACE_MEDIUM = TypefaceAssets.TYPEFACE_ROBOTO_MEDIUM;
}
