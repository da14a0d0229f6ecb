package com.symevan.utils;

import android.media.AudioTrack;

public final class AudioUtils {

	/**
	 * Sets the track's gain from a volume in percent (100 is full scale).
	 */
	public static void setVolume(AudioTrack audioTrack, int volume) {
		// A volume of 50 gives a gain of 0.5.
		audioTrack.setVolume(volume / 100f);
	}
}
