package com.landicorp.android.eptapi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for events the terminal service posts, running the main looper meanwhile. */
public final class TestEvents {
	/**
	 * Polls up to 2000 times at 10 ms each, about 20 seconds. The main looper is idled on each
	 * pass so posted callbacks run. The assert fails if the condition never becomes true.
	 */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("event not delivered", done.getAsBoolean());
	}
}
