/*
 * Adapts the abstract timer to a callback object: each tick, which the base class delivers on the
 * main thread, goes to the listener set here, or is dropped while none is set.
 */
package com.android.androidutil;

public class SimpleListenerTimer extends SimpleTimer {
	
	private OnTimerListener mOnTimerListener;

	
	public SimpleListenerTimer() {
		super();
	}
	public SimpleListenerTimer(OnTimerListener onTimerListener) {
		super();
		this.setOnTimerListener(onTimerListener);
	}
	
	@Override
	public void onTimer() {
		// With no listener the tick does nothing, so the listener can be cleared or replaced
		// between ticks.
		if (mOnTimerListener != null) {
			mOnTimerListener.onTimer(this);
		}
	}
	
	public OnTimerListener getOnTimerListener() {
		return mOnTimerListener;
	}

	public void setOnTimerListener(OnTimerListener mOnTimerListener) {
		this.mOnTimerListener = mOnTimerListener;
	}


	public interface OnTimerListener {
		
		void onTimer(SimpleListenerTimer timer);
	}
}
