// Stand-in for the terminal's system service that the SDK reaches through MasterController:
// answers the dock (5120), sign pad (4097-4108) and EMV (16711683) requests from the state its
// simulated devices keep, and posts their events to the installed listeners on its own thread.
package com.landicorp.android.eptapi.service;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MasterController {
	/** Folder of the simulated devices' data files. */
	static final File DATA_DIR = new File("stubs/data/landi");

	private static final MasterController INSTANCE = new MasterController();

	interface Device {
		/** Reads one request from in (at its start) and writes the reply, result code first. */
		void handle(String packageName, int code, Parcel in, Parcel reply);
	}

	private static class Installed {
		final String packageName;
		final RemoteListener listener;

		Installed(String packageName, RemoteListener listener) {
			this.packageName = packageName;
			this.listener = listener;
		}
	}

	private final List<Installed> listeners = new ArrayList<Installed>();
	private final ExecutorService ipcThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "landi-ipc");
			t.setDaemon(true);
			return t;
		}
	});
	private final Device docker = new SimDocker(this);
	private final Device signPanel = new SimSignPanel(this);
	private final Device emv = new SimEmv(this);

	public static MasterController getInstance() {
		return INSTANCE;
	}

	public String getDefaultAppName() {
		Application app = ActivityThread.currentApplication();
		return app != null ? app.getPackageName() : "com.zenvitra.realname";
	}

	public void request(String packageName, int code, Parcel data, Parcel reply) throws RequestException {
		Device device;
		if (code == 5120) {
			device = docker;
		} else if (code >= 4097 && code <= 4108) {
			device = signPanel;
		} else if (code == 16711683) {
			device = emv;
		} else {
			throw new RequestException("unknown request " + RequestCode.getDescription(code));
		}
		data.setDataPosition(0);
		device.handle(packageName, code, data, reply);
		reply.setDataPosition(0);
	}

	/** The answer comes as an event to the listeners installed under listener.getEventId(). */
	public void request(String packageName, int code, Parcel data, RemoteListener listener) throws RequestException {
		request(packageName, code, data);
	}

	public void request(String packageName, int code, Parcel data) throws RequestException {
		Parcel reply = Parcel.obtain();
		try {
			request(packageName, code, data, reply);
		} finally {
			reply.recycle();
		}
	}

	public synchronized void installListener(String packageName, RemoteListener listener) {
		for (Installed i : listeners) {
			if (i.listener == listener && i.packageName.equals(packageName)) {
				return;
			}
		}
		listeners.add(new Installed(packageName, listener));
	}

	public void uninstallListener(String packageName, int eventId) {
		uninstall(packageName, eventId, false);
	}

	public void uninstallListeners(String packageName, int eventId) {
		uninstall(packageName, eventId, true);
	}

	private void uninstall(String packageName, int eventId, boolean all) {
		List<RemoteListener> removed = new ArrayList<RemoteListener>();
		synchronized (this) {
			for (Iterator<Installed> it = listeners.iterator(); it.hasNext();) {
				Installed i = it.next();
				if (i.packageName.equals(packageName) && i.listener.getEventId() == eventId) {
					it.remove();
					removed.add(i.listener);
					if (!all) {
						break;
					}
				}
			}
		}
		for (RemoteListener l : removed) {
			l.onDetached();
		}
	}

	/** Delivers event (written from its start) to the listeners of packageName under eventId. */
	void post(final String packageName, final int eventId, final Parcel event) {
		ipcThread.execute(new Runnable() {
			public void run() {
				List<RemoteListener> targets = new ArrayList<RemoteListener>();
				synchronized (MasterController.this) {
					for (Installed i : listeners) {
						if (i.packageName.equals(packageName) && i.listener.getEventId() == eventId) {
							targets.add(i.listener);
						}
					}
				}
				for (RemoteListener l : targets) {
					event.setDataPosition(0);
					l.dispatch(event);
				}
				event.recycle();
			}
		});
	}

	static byte[] readData(String fileName) {
		try {
			return Files.readAllBytes(new File(DATA_DIR, fileName).toPath());
		} catch (IOException e) {
			return null;
		}
	}
}
