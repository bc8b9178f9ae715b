package com.fenlabex.utils;

import android.os.Message;

import com.fenlabex.multiplemedia.util.WeakReferenceHandler;

/**
 * A handler for an outer object it holds weakly: each message goes to outerHandleMessage with that
 * object, and is dropped once the object is gone.
 */
public abstract class InnerHandler<T> extends WeakReferenceHandler<T> {

	public InnerHandler(T outer) {
		super(outer);
	}

	@Override
	public void handleMessage(Message msg) {
		T outer = mWeakReference.get();
		if (outer != null) {
			outerHandleMessage(msg, outer);
		}
	}

	public abstract void outerHandleMessage(Message msg, T outer);
}
