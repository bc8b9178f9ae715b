/*
 * Runs one-shot or periodic callbacks on the Android main thread. A java.util.Timer thread calls
 * run, which queues this task in a shared main-looper handler and posts a message; the handler
 * drains the queue and calls onTimer on each timer. Each instance owns its Timer and, as a
 * TimerTask, can be scheduled only once. stop cancels it and drops any tick not yet delivered.
 */
package com.android.androidutil;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class SimpleTimer extends TimerTask {
	
	private static MyHandler sHandler = new MyHandler(Looper.getMainLooper());
	private Timer mTimer;

	public SimpleTimer() {
		mTimer = new Timer();
	}

	public abstract void onTimer();
	
	@Override
	public void run() {
		try {
			sHandler.getQueue().put(this);
			sHandler.sendEmptyMessage(0);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public void stop() {
		mTimer.cancel();
		sHandler.getQueue().remove(this);
	}
	

	public void schedule(long delay) {
		mTimer.schedule(this, delay);
	}
	public void schedule(long delay, long period) {
		mTimer.schedule(this, delay, period);
	}

	
	private static class MyHandler extends Handler {
		
		public LinkedBlockingQueue<SimpleTimer> mTimerQueue;
		
		public MyHandler(Looper looper) {
			super(looper);
			mTimerQueue = new LinkedBlockingQueue<SimpleTimer>();
		}
		
		@Override
		public void handleMessage(Message msg) {
			LinkedList<SimpleTimer> timerList = new LinkedList<SimpleTimer>();
			// One message may deliver ticks from several timers; a message that finds the queue
			// already drained does nothing.
			mTimerQueue.drainTo(timerList);
			Iterator<SimpleTimer> iter = timerList.iterator();
			SimpleTimer timer = null;
			while (iter.hasNext()) {
				timer = iter.next();
				timer.onTimer();
			}
		}
		
		public LinkedBlockingQueue<SimpleTimer> getQueue() {
			return mTimerQueue;
		}
	}
}
