package com.landicorp.android.eptapi.service;

import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.utils.DeviceKeys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listeners of pending requests, saved per package under ids that start at 1.
 */
public class ServiceVariable {
	private static final Map<String, RemoteListener> LISTENERS = new ConcurrentHashMap<String, RemoteListener>();
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	public static int saveListener(String packageName, RemoteListener listener) {
		// One counter serves every package, so ids are unique across packages; the first is 1, and
		// after Integer.MAX_VALUE saves the ids wrap to negative.
		int id = NEXT_ID.incrementAndGet();
		LISTENERS.put(DeviceKeys.createKey(packageName, String.valueOf(id)), listener);
		return id;
	}

	public static RemoteListener getListener(String packageName, int id) {
		return LISTENERS.get(DeviceKeys.createKey(packageName, String.valueOf(id)));
	}

	/**
	 * Returns the removed listener's event id, or null when none was saved under the id.
	 */
	public static Integer removeListener(String packageName, int id) {
		RemoteListener listener = LISTENERS.remove(DeviceKeys.createKey(packageName, String.valueOf(id)));
		return listener == null ? null : listener.getEventId();
	}
}
