package com.landicorp.android.eptapi.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler a listener may be given to receive its callbacks on instead of the main thread.
 */
public class PausableHandler extends Handler {
	/**
	 * The looper decides which thread runs the listener's callbacks.
	 */
	public PausableHandler(Looper looper) {
		super(looper);
	}
}
