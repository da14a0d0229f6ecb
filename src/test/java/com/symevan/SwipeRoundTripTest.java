/*
 * Tests for the audio swipe link. A shadowed AudioTrack copies each chunk the SwipeTonePlayer
 * writes into the static queue line, and a ShadowAudioRecord source plays that queue back as
 * microphone input to SwipeRecorder, so hex queued on the player should come out as bytes at the
 * SwipeHandler. The other tests decode player samples directly with HighRateDecoder, count the
 * sample blocks queued for an 80-byte command, and check that stop blocks while a write waits for
 * room on line. Because line is static and shared by all tests, the last test clears it before and
 * after its run.
 */
package com.symevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SwipeRoundTripTest.LoopbackAudioTrack.class)
public class SwipeRoundTripTest {

	/** What the speaker plays, as the microphone hears it. */
	static final BlockingQueue<short[]> line = new ArrayBlockingQueue<>(16);

	/** Robolectric's AudioTrack, also passing the 16-bit samples written to it on to the line. */
	@Implements(AudioTrack.class)
	public static class LoopbackAudioTrack extends ShadowAudioTrack {
		/**
		 * Thread of the latest write. It is volatile because the test thread polls its state while
		 * the playback thread sets it.
		 */
		static volatile Thread writer;

		/**
		 * Copies just the written range into a new array, so later changes to data leave the
		 * queued chunk alone. It then waits up to 10 s for room on line and reports all size
		 * samples as written. If the offer times out, the chunk is dropped silently.
		 */
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) throws InterruptedException {
			writer = Thread.currentThread();
			short[] chunk = new short[size];
			System.arraycopy(data, offset, chunk, 0, size);
			line.offer(chunk, 10, TimeUnit.SECONDS);
			return size;
		}
	}

	@Test
	public void enqueuedHexArrivesAtTheHandler() throws Exception {
		// Reads the current chunk piece by piece. When the chunk is used up, it waits up to 100 ms
		// for the next one and returns 0 samples on timeout or interrupt. For example, a
		// 1000-sample chunk read with size 256 comes out as 256, 256, 256 and then 232.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			short[] chunk = new short[0];
			int pos = 0;

			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				if (pos == chunk.length) {
					try {
						short[] next = line.poll(100, TimeUnit.MILLISECONDS);
						if (next == null) {
							return 0;
						}
						chunk = next;
						pos = 0;
					} catch (InterruptedException e) {
						return 0;
					}
				}
				int n = Math.min(size, chunk.length - pos);
				System.arraycopy(chunk, pos, buffer, offset, n);
				pos += n;
				return n;
			}
		});
		BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		SwipeHandler handler = received::add;

		SwipeRecorder recorder = new SwipeRecorder(handler, 44100, (short) 0, "", 0, true);
		// The flag is set before the task thread starts and cleared after the reply. join then
		// waits up to 5 s for the thread to end.
		recorder.recording = true;
		Thread recording = new Thread(new RecordingTask(recorder));
		recording.start();
		// Player and recorder share the 44100 Hz rate. Playback is started before the hex is
		// queued.
		SwipeTonePlayer player = new SwipeTonePlayer(handler, 44100, 0, 100, (short) -20000, (short) 20000, false);
		player.start2();
		player.enqueueHex("02 00 0A 41 80 FF 7E 00 13");

		// This waits up to 20 s. A null reply fails the array comparison below.
		byte[] reply = received.poll(20, TimeUnit.SECONDS);
		player.stop();
		recorder.recording = false;
		recording.join(5000);
		assertArrayEquals(new byte[] {0x02, 0x00, 0x0A, 0x41, (byte) 0x80, (byte) 0xFF, 0x7E, 0x00, 0x13}, reply);
	}

	@Test
	public void aReplyMissingAPulseIsDropped() {
		SwipeTonePlayer player = new SwipeTonePlayer(null, 44100, 0, 100, (short) -20000, (short) 20000, false);
		player.enqueueHex("02 00 0A 41 80");
		// Entry 0 holds the samples of the whole five-byte frame.
		short[] samples = (short[]) player.sampleQueue.get(0);
		List<byte[]> received = new ArrayList<>();
		HighRateDecoder decoder = new HighRateDecoder(received::add, 2, 44100, (short) 0, "");
		decoder.start();
		decoder.decode(samples);
		assertEquals(1, received.size());
		// the leading 00 byte takes 9 slots of 36 samples; then byte 02 starts with a 0 (36 samples)
		// and a 1, whose 12-sample pulse is erased
		Arrays.fill(samples, 9 * 36 + 36, 9 * 36 + 36 + 12, (short) -20000);
		decoder.decode(samples);
		assertEquals(1, received.size());
	}

	@Test
	public void longCommandsFitInPlainFrames() {
		// The command is 0x55 plus 79 bytes of 0xA5, 80 bytes in all. Both the default player and
		// the one built after the manufacturer is set must queue it as a single sample block.
		StringBuilder hex = new StringBuilder("55");
		for (int i = 0; i < 79; i++) {
			hex.append(" A5");
		}
		SwipeTonePlayer.setExtendedFrame(false);
		try {
			SwipeTonePlayer tones = new SwipeTonePlayer(null, 44100, 0, 100, (short) -20000, (short) 20000, false);
			tones.enqueueHex(hex.toString());
			assertEquals(1, tones.sampleQueue.size());
			// sine edges on this maker's phones
			ShadowBuild.setManufacturer("xiaomi");
			SwipeTonePlayer sine = new SwipeTonePlayer(null, 44100, 0, 100, (short) -20000, (short) 20000, false);
			sine.enqueueHex(hex.toString());
			assertEquals(1, sine.sampleQueue.size());
		} finally {
			// The extended-frame setting is static, so it is switched back on even when an
			// assertion fails.
			SwipeTonePlayer.setExtendedFrame(true);
		}
	}

	@Test
	public void stopWaitsForTheWriteInProgress() throws Exception {
		// Clearing leftover chunks and the old writer makes the loop wait for this player's own
		// blocked write.
		line.clear();
		LoopbackAudioTrack.writer = null;
		SwipeTonePlayer player = new SwipeTonePlayer(null, 44100, 0, 100, (short) -20000, (short) 20000, false);
		player.start2();
		// nobody listens: once the line is full, the playback thread's write waits for room on it
		while (LoopbackAudioTrack.writer == null || LoopbackAudioTrack.writer.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		Thread stopping = new Thread(player::stop);
		stopping.start();
		stopping.join(1000);
		// Still alive after 1 s means stop is waiting for the write. Clearing line lets that write
		// finish so stop can return. The final clear drops chunks written meanwhile, so later
		// tests start with an empty line.
		assertTrue(stopping.isAlive());
		line.clear();
		stopping.join();
		line.clear();
	}
}
