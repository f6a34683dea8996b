package com.belronia.stubs;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the phone's clock where Robolectric's paused clock differs: SystemClock.sleep on a
 * worker thread waits that long for real, as on a phone (to the end, keeping an interrupt for
 * later), and leaves the clock to the main looper that the start and the tests idle. On the main
 * thread it advances the clock as Robolectric's does.
 */
@Implements(SystemClock.class)
public class ShadowHostSystemClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		boolean interrupted = false;
		for (long end = System.nanoTime() + millis * 1_000_000L, left; (left = end - System.nanoTime()) > 0; ) {
			try {
				Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
	}
}
