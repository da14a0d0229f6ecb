package com.landicorp.android.eptapi.device.beeper;

/**
 * 8-bit unsigned PCM sine for a stereo track: each sample is written for both channels.
 */
public class SinWave {
	/**
	 * Fills the first length bytes with a sine of waveLen frames per period, centred on 128.
	 */
	public static byte[] sin(byte[] wave, int waveLen, int length) {
		// A null or too-short buffer is replaced, so callers must use the returned array.
		if (wave == null || wave.length < length) {
			wave = new byte[length];
		}
		for (int i = 0; i < length; i++) {
			// Two bytes per frame, left then right, so both channels carry the same value.
			int frame = i / 2;
			// Samples span 1..255; for example, waveLen 4 gives frames 128, 255, 128, 1.
			wave[i] = (byte) (128 + Math.round(127 * Math.sin(2 * Math.PI * frame / waveLen)));
		}
		return wave;
	}
}
