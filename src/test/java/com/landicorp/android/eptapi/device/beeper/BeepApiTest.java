/*
 * Checks that BeepApi feeds an AudioTrack a tone of the requested frequency, and that distory
 * stops a long beep at once. The first test captures the first PCM buffer written through
 * ShadowAudioTrack and estimates the pitch from rising midpoint crossings. The second test reads
 * the audio and isPlaySound fields right after release.
 */
package com.landicorp.android.eptapi.device.beeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.landicorp.android.eptapi.TestEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BeepApiTest {
	@Test
	public void beepPlaysTheAskedFrequency() throws Exception {
		final AtomicReference<byte[]> written = new AtomicReference<byte[]>();
		// compareAndSet keeps only the first buffer written, and clone keeps a copy apart from the
		// array passed in.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.compareAndSet(null, data.clone()));
		BeepApi beeper = new BeepApi();
		beeper.beep(1000, 50);
		TestEvents.await(() -> written.get() != null);
		Thread.sleep(100);
		beeper.distory();

		// Stereo 8-bit: count the rising crossings of the left channel over the samples written.
		byte[] pcm = written.get();
		// Each frame is two bytes with the left channel first. Android's 8-bit PCM is unsigned, so
		// masking with 0xff gives 0..255 and 128 is the midpoint.
		int frames = pcm.length / 2, rising = 0;
		for (int i = 1; i < frames; i++) {
			if ((pcm[2 * i - 2] & 0xff) < 128 && (pcm[2 * i] & 0xff) >= 128) {
				rising++;
			}
		}
		// The frames cover frames / RATE seconds, so the crossings divided by that time give Hz;
		// for example, 50 crossings in RATE / 20 frames give 1000.
		double hz = rising * (double) AudioBeeper.RATE / frames;
		// The estimate may be off by up to 20 Hz.
		assertEquals(1000, hz, 20);
	}

	@Test
	public void releaseEndsABeepInProgress() throws Exception {
		BeepApi beeper = new BeepApi();
		beeper.beep(1000, 60000);
		// distory, called right after a one-minute beep starts, must clear the track and the
		// playing flag without waiting for the beep to end.
		beeper.distory();
		assertNull(beeper.audio.audioTrack);
		assertFalse(beeper.isPlaySound);
	}
}
