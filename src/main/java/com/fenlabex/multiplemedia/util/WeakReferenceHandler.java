/*
 * A Handler base class whose subclasses reach their target only through a weak reference.
 */
package com.fenlabex.multiplemedia.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

public class WeakReferenceHandler<T> extends Handler {

	protected WeakReference<T> mWeakReference;

	protected WeakReferenceHandler(T entry) {
		mWeakReference = new WeakReference<T>(entry);
	}

}
