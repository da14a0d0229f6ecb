package com.symevan;

import android.util.Log;

import java.util.Arrays;

/**
 * Decodes the reader's reply from recorded samples. The reply has the frame format that
 * SwipeTonePlayer sends in extended mode: each slot is a high pulse followed by a low gap of the
 * same length, 420 us each for a 0 and 280 us each for a 1. A byte takes 9 slots, its 8 bits
 * least significant first, then a slot that makes the count of ones even. A reply is a 00 byte,
 * the data bytes, the low byte of the sum of the data bytes from the fifth on, and a closing 00
 * byte; then the line rests low.
 */
public class HighRateDecoder {

	private static final String TAG = "HighRateDecoder";
	private static final int LONG_PULSE_US = 420;
	private static final int SHORT_PULSE_US = 280;

	private SwipeHandler handler;
	/** Valid pulses to see before hasSignal() reports the reader. */
	private final int signalPulses;
	/** Samples above this level are high. */
	private final short level;
	/** Slot lengths in samples, rising edge to rising edge. */
	private final double longSlot;
	private final double shortSlot;

	private boolean active = false;
	private boolean high = false;
	private long position = 0;
	private long riseAt = -1;
	private long fallAt = 0;
	private int pulses = 0;
	private final StringBuilder slots = new StringBuilder();

	/**
	 * @param config the reader's settings; this frame format needs none of them
	 */
	public HighRateDecoder(SwipeHandler handler, int signalPulses, int sampleRate, short level, String config) {
		this.handler = handler;
		this.signalPulses = signalPulses;
		this.level = level;
		// A slot is a high and a low half: at 44100 Hz long = 2 * 44100 * 420 / 1e6 = 37.044
		// samples, short = 24.696.
		this.longSlot = 2.0 * sampleRate * LONG_PULSE_US / 1000000.0;
		this.shortSlot = 2.0 * sampleRate * SHORT_PULSE_US / 1000000.0;
	}

	public void start() {
		high = false;
		position = 0;
		riseAt = -1;
		pulses = 0;
		slots.setLength(0);
		active = true;
	}

	/**
	 * A reply still being received is dropped.
	 */
	public void stop() {
		active = false;
		slots.setLength(0);
	}

	public void release() {
		stop();
		handler = null;
	}

	public boolean hasSignal() {
		return pulses >= signalPulses;
	}

	public void decode(short[] samples) {
		if (!active) {
			return;
		}
		for (short sample : samples) {
			// Only samples strictly above level count as high.
			boolean nowHigh = sample > level;
			if (nowHigh && !high) {
				if (riseAt >= 0) {
					// The first rising edge only marks a start; each later one closes the slot
					// before it.
					addSlot(position - riseAt);
				}
				riseAt = position;
			} else if (!nowHigh && high) {
				fallAt = position;
			} else if (!nowHigh && riseAt >= 0 && position - riseAt > 2 * longSlot) {
				// The line rests low: the last pulse has no next edge, its high half gives its length.
				addSlot(2 * (fallAt - riseAt));
				endReply();
				riseAt = -1;
			}
			high = nowHigh;
			position++;
		}
	}

	private void addSlot(long length) {
		// At 44100 Hz this accepts 12.348 to 55.566 samples, half a short slot to one and a half
		// long ones.
		if (length < shortSlot / 2 || length > longSlot * 3 / 2) {
			// noise: what was received of this reply is lost
			slots.setLength(0);
			return;
		}
		pulses++;
		// The midpoint is 30.87 samples at 44100 Hz: shorter slots are 1, longer ones 0.
		slots.append(length < (shortSlot + longSlot) / 2 ? '1' : '0');
	}

	private void endReply() {
		int frames = slots.length() / 9;
		// Three bytes at least: the leading 00, the checksum and the closing 00.
		if (frames < 3 || slots.length() % 9 != 0) {
			Log.w(TAG, "incomplete frame, slots=" + slots.length());
			slots.setLength(0);
			return;
		}
		byte[] bytes = new byte[frames];
		for (int f = 0; f < frames; f++) {
			int value = 0;
			int ones = 0;
			for (int bit = 0; bit < 8; bit++) {
				if (slots.charAt(f * 9 + bit) == '1') {
					value |= 1 << bit;
					ones++;
				}
			}
			// The parity slot is 1 when the 8 bits hold an odd count of ones, making the total
			// even.
			if ((ones & 1) != (slots.charAt(f * 9 + 8) == '1' ? 1 : 0)) {
				Log.w(TAG, "parity error in byte " + f);
				slots.setLength(0);
				return;
			}
			bytes[f] = (byte) value;
		}
		slots.setLength(0);
		// Drops the leading 00, the checksum and the closing 00: 6 bytes give 3 data bytes.
		byte[] data = Arrays.copyOfRange(bytes, 1, frames - 2);
		int sum = 0;
		// Skips the first four data bytes; with four or fewer the sum stays 0, so the checksum
		// must be 0.
		for (int i = 4; i < data.length; i++) {
			sum += data[i] & 0xFF;
		}
		// A bad frame is only logged; the handler never hears of it.
		if (bytes[0] != 0 || bytes[frames - 1] != 0 || (sum & 0xFF) != (bytes[frames - 2] & 0xFF)) {
			Log.w(TAG, "bad frame or checksum");
			return;
		}
		if (handler != null) {
			handler.onReceive(data);
		}
	}
}
