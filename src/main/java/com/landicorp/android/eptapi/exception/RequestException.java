package com.landicorp.android.eptapi.exception;

/**
 * Thrown when a request cannot be delivered to the terminal service.
 */
public class RequestException extends Exception {
	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public RequestException(String message) {
		super(message);
	}
}
