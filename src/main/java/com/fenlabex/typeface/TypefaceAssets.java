/*
 * Loads the medium font from the app's assets exactly once, when the class is first initialized,
 * using the application singleton's context.
 */
package com.fenlabex.typeface;

import android.content.Context;
import android.graphics.Typeface;

import com.fenlabex.view.DigiApplication;

public class TypefaceAssets {
    static final Typeface TYPEFACE_ROBOTO_MEDIUM;

    static {
        Context ctx = DigiApplication.getSingleton();
        TYPEFACE_ROBOTO_MEDIUM = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto/Roboto-Medium.ttf");
    }
}
