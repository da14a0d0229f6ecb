package com.symevan;

/**
 * Receives what the swipe reader sends back, as decoded by HighRateDecoder or LowRateDecoder.
 */
public interface SwipeHandler {

	/**
	 * Called on the recording thread with the data bytes of one reply that passed its parity and
	 * checksum checks.
	 */
	void onReceive(byte[] data);
}
