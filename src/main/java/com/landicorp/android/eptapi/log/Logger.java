package com.landicorp.android.eptapi.log;

import android.util.Log;

/**
 * Thin logger over android.util.Log, tagged with the simple class name.
 */
public class Logger {
	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Class<?> clazz) {
		// Makes a new instance on each call; the tag drops the package, so classes with the same
		// simple name share a tag.
		return new Logger(clazz.getSimpleName());
	}

	public void error(String msg) {
		Log.e(tag, msg);
	}

	public void warn(String msg) {
		Log.w(tag, msg);
	}

	public void debug(String msg) {
		Log.d(tag, msg);
	}
}
