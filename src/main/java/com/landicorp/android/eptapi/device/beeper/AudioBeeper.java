/*
 * AudioBeeper plays a continuous tone on an 8-bit stereo AudioTrack. start() builds the track and
 * the sample buffer for a frequency. A caller then calls play() repeatedly to feed that buffer to
 * the track. stop() releases the track, and setChannel/setVolume route the volume to one or both
 * sides.
 */
package com.landicorp.android.eptapi.device.beeper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * AudioBeeper not aidl
 */
public class AudioBeeper {
	public static final int RATE = 44100;
	public static final float MAXVOLUME = 100f;
	public static final int DOUBLE = 3;
	public static final int LEFT = 1;
	public static final int RIGHT = 2;

	/**
	 * Holds one second of samples at RATE. start() replaces it with the buffer returned by
	 * SinWave.sin.
	 */
	byte[] wave = new byte[RATE];
	int length;
	int channel;

	int Hz;
	float volume;
	AudioTrack audioTrack;

	int waveLen;

	public void play() {
		// Read once: stop() may clear the field from the timer thread meanwhile.
		AudioTrack track = audioTrack;
		if (track != null) {
			track.write(wave, 0, length);
		}

	}

	public void setChannel(int channelIndex) {
		channel = channelIndex;
		setVolume(volume);
	}

	public void setVolume(float val) {
		volume = val;
		if (audioTrack != null) {
			// Any channel value other than LEFT, RIGHT or DOUBLE leaves the track's volume as it
			// was, including the default of 0.
			switch (channel) {
			case LEFT:
				audioTrack.setStereoVolume(volume / MAXVOLUME, 0);
				break;
			case RIGHT:
				audioTrack.setStereoVolume(0, volume / MAXVOLUME);
				break;
			case DOUBLE:
				audioTrack.setStereoVolume(volume / MAXVOLUME, volume / MAXVOLUME);
				break;
			}
		}
	}

	public void start(int hz) {
		// Releases any earlier track first, so only one track is ever held. A hz of zero or less
		// stops the tone and starts nothing.
		stop();
		if (hz > 0) {
			Hz = hz;
			// Integer division gives a whole number of samples per period, so the buffer holds
			// exactly hz periods. For example, hz=720 gives waveLen=44100/720=61 and
			// length=61*720=43920, which fits within the RATE-sized wave array.
			waveLen = RATE / Hz;
			length = waveLen * Hz;
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RATE,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_8BIT, length,
					AudioTrack.MODE_STREAM);
			wave = SinWave.sin(wave, waveLen, length);
			if (audioTrack != null) {
				audioTrack.play();
			}
		}
	}

	public void stop() {
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}
}
