package com.landicorp.android.eptapi.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * Receives the events the terminal service posts under getEventId(). By default onListened runs
 * on the given handler or the main thread; after setRunOnIPCThread it runs on the service thread.
 */
public abstract class RemoteListener {
	private final Handler handler;
	/**
	 * volatile, so a switch made on another thread is seen by dispatch on the service thread.
	 */
	private volatile boolean runOnIPCThread;
	private String packageName;

	public RemoteListener() {
		this(null);
	}

	public RemoteListener(PausableHandler handler) {
		this.handler = handler;
	}

	public abstract int getEventId();

	protected abstract void onListened(Parcel reply);

	/**
	 * Called when the service dies.
	 */
	public void onCrash() {
	}

	/**
	 * Called when the service uninstalls this listener.
	 */
	public void onDetached() {
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	protected void setRunOnIPCThread() {
		runOnIPCThread = true;
	}

	protected void runOnUIThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Delivers one event; the service recycles the parcel after this returns, so a posted
	 * delivery reads a copy.
	 */
	public void dispatch(Parcel event) {
		if (runOnIPCThread) {
			onListened(event);
			return;
		}
		final Parcel copy = Parcel.obtain();
		// The whole payload is copied, and the position is reset so that onListened reads from the
		// start.
		copy.appendFrom(event, 0, event.dataSize());
		copy.setDataPosition(0);
		// When no handler was given, a new main-thread Handler is made on each dispatch.
		Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
		target.post(new Runnable() {
			public void run() {
				try {
					onListened(copy);
				} finally {
					// The copy is recycled even when onListened throws.
					copy.recycle();
				}
			}
		});
	}
}
