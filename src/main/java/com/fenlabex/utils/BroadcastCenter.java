package com.fenlabex.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process event bus. Receivers are called on the main thread: a send from the main thread is
 * delivered at once, a send from any other thread is posted to the main looper.
 */
public class BroadcastCenter {

	public interface Receiver {
		void onReceive(BroadcastId id, Object... args);
	}

	private static final BroadcastCenter sInstance = new BroadcastCenter();

	private final EnumMap<BroadcastId, CopyOnWriteArrayList<Receiver>> mObservers =
			new EnumMap<BroadcastId, CopyOnWriteArrayList<Receiver>>(BroadcastId.class);

	public static BroadcastCenter getInstance() {
		return sInstance;
	}

	private synchronized CopyOnWriteArrayList<Receiver> observers(BroadcastId id) {
		CopyOnWriteArrayList<Receiver> list = mObservers.get(id);
		if (list == null) {
			list = new CopyOnWriteArrayList<Receiver>();
			mObservers.put(id, list);
		}
		return list;
	}

	public void addObserver(Receiver receiver, BroadcastId id) {
		if (receiver != null && id != null) {
			observers(id).addIfAbsent(receiver);
		}
	}

	public void removeObserver(Receiver receiver, BroadcastId id) {
		if (receiver != null && id != null) {
			observers(id).remove(receiver);
		}
	}

	public void send(final BroadcastId id, final Object... args) {
		Runnable delivery = new Runnable() {
			@Override
			public void run() {
				// Read at delivery time, so a receiver removed meanwhile is not called.
				for (Receiver receiver : observers(id)) {
					receiver.onReceive(id, args);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			delivery.run();
		} else {
			new Handler(Looper.getMainLooper()).post(delivery);
		}
	}
}
