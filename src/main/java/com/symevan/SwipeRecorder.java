package com.symevan;

import android.media.AudioRecord;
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
			// 16 is CHANNEL_IN_MONO and 2 is ENCODING_PCM_16BIT. When the device rejects the rate,
			// no AudioRecord is created and audioRecord stays null.
			int minBuffSize = AudioRecord.getMinBufferSize(this.sampleRate, 16, 2);
			if (minBuffSize <= 0)
				return;
			// Doubles the buffer when it only equals the minimum, leaving headroom beyond the
			// smallest size the device allows.
			if (this.bufferSize < minBuffSize)
				this.bufferSize = minBuffSize;
			else if (this.bufferSize == minBuffSize)
				this.bufferSize = (minBuffSize * 2);

			this.audioRecord = new AudioRecord(1, this.sampleRate, 16, 2, this.bufferSize);
			Log.i("DataAudioRecord", "Created AudioRecord: Sample Rate=" + this.sampleRate + " State=" + this.audioRecord.getState());
			// 1 is STATE_INITIALIZED. A record that failed to initialise is released, but it stays
			// referenced, so callers must check its state.
			if (this.audioRecord.getState() != 1)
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
