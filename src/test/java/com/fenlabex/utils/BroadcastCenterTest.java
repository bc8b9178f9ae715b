package com.fenlabex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlabex.view.ApplicationLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationLoader.class)
public class BroadcastCenterTest {

	@Test
	public void sendFromWorkerThreadReachesReceiverOnMainThread() throws Exception {
		final List<Object[]> got = new ArrayList<Object[]>();
		final List<Thread> threads = new ArrayList<Thread>();
		BroadcastCenter.Receiver receiver = new BroadcastCenter.Receiver() {
			@Override
			public void onReceive(BroadcastId id, Object... args) {
				threads.add(Thread.currentThread());
				got.add(args);
			}
		};
		BroadcastCenter.getInstance().addObserver(receiver, BroadcastId.LoginInfo);
		try {
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					BroadcastCenter.getInstance().send(BroadcastId.LoginInfo, "a", 2);
					BroadcastCenter.getInstance().send(BroadcastId.FriendInfo);
				}
			});
			worker.start();
			worker.join();
			assertEquals(0, got.size());

			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(1, got.size());
			assertArrayEquals(new Object[] { "a", 2 }, got.get(0));
			assertSame(Looper.getMainLooper().getThread(), threads.get(0));
		} finally {
			BroadcastCenter.getInstance().removeObserver(receiver, BroadcastId.LoginInfo);
		}
	}
}
