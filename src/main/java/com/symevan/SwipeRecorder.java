/*
 * Sets up microphone capture for a swipe decoder: the constructor picks one decoder, sizes a read
 * buffer and creates a mono 16-bit AudioRecord, which RecordingTask then drives. RecordingTask
 * writes finished and dataReceived from its loop and reads recording to know when to stop. Any
 * exception during setup is swallowed.
 */
package com.symevan;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public final class SwipeRecorder
{
	public AudioRecord audioRecord;
	public boolean recording = false;
	public boolean finished = false;
	public boolean dataReceived = false;
	private int sampleRate = 0;
	int bufferSize = 0;

	public HighRateDecoder highRateDecoder;
	public LowRateDecoder lowRateDecoder;

	public SwipeRecorder(SwipeHandler handler, int sampleRate, short level, String config, int reserved, boolean highRate)
	{
		this.sampleRate = sampleRate;
		// Only one decoder field is set: high-rate when highRate is true or the rate is 16000 Hz
		// or more, low-rate otherwise, so 8000 Hz with highRate false gives a LowRateDecoder.
		if (highRate)
			this.highRateDecoder = new HighRateDecoder(handler, 2, this.sampleRate, level, config);
		else if (sampleRate < 16000)
			this.lowRateDecoder = new LowRateDecoder(handler, this.sampleRate, level, config,
					6);
		else
			this.highRateDecoder = new HighRateDecoder(handler, 2, this.sampleRate, level, config);

		if (highRate)
			this.bufferSize = 4096;
		else
			this.bufferSize = 2048;
		try
		{
			// When the device rejects the rate,
			// no AudioRecord is created and audioRecord stays null.
			int minBuffSize = AudioRecord.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (minBuffSize <= 0)
				return;
			// The size is raised to the device minimum, or doubled when it equals it: a minimum of
			// 3584 with highRate false gives 3584, and a minimum of 4096 with highRate true gives
			// 8192.
			if (this.bufferSize < minBuffSize)
				this.bufferSize = minBuffSize;
			else if (this.bufferSize == minBuffSize)
				this.bufferSize = (minBuffSize * 2);

			this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize);
			Log.i("DataAudioRecord", "Created AudioRecord: Sample Rate=" + this.sampleRate + " State=" + this.audioRecord.getState());
			// A record that failed to initialise is released, but it stays
			// referenced, so callers must check its state.
			if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
			{
				this.audioRecord.release();
				return;
			}
		}
		catch (Exception e)
		{
		}
	}
}
