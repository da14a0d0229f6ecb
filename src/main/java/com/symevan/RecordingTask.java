/*
 * Captures microphone audio for a SwipeRecorder on its own thread and hands each read to whichever
 * decoders the recorder still holds. The decoders and the record are started only when audioRecord
 * exists and is initialised. The loop then runs until the recorder's recording flag turns false,
 * or until an exception is thrown after the record has left the initialised state, and it narrows
 * to one decoder once either reports a signal. On exit it clears dataReceived and stops the record
 * and the remaining decoders, each in its own try. finished is set in every case, even when
 * recording never started.
 */
package com.symevan;

import android.media.AudioRecord;
import android.os.Process;

public final class RecordingTask
  implements Runnable
{
  private SwipeRecorder recorder;

  public RecordingTask(SwipeRecorder recorder)
  {
    this.recorder = recorder;
  }

  @Override
  public final void run()
  {
    // The urgent audio priority lets reads keep up with capture.
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    // Sized in shorts from recorder.bufferSize and reused for every read.
    short[] buffer = new short[this.recorder.bufferSize];
    int samplesRead;

    if ((this.recorder.audioRecord != null) &&
            (this.recorder.audioRecord.getState() == AudioRecord.STATE_INITIALIZED)) {
	    if (this.recorder.highRateDecoder != null) {
	        this.recorder.highRateDecoder.start();
	    }
	    if (this.recorder.lowRateDecoder != null) {
	        this.recorder.lowRateDecoder.start();
	    }

	    this.recorder.audioRecord.startRecording();

	        while (true) {
	            if (!this.recorder.recording) {
	                break;
	            }
	            try {
	                // once one decoder has picked up the signal, the other one is dropped
	                if ((this.recorder.highRateDecoder != null) && (this.recorder.highRateDecoder.hasSignal()) &&
	                    (this.recorder.lowRateDecoder != null)) {
	                    // The high-rate check comes first, so when both decoders report a signal
	                    // in the same pass, the low-rate one is released.
	                    this.recorder.lowRateDecoder.release();
	                    this.recorder.lowRateDecoder = null;
	                } else if ((this.recorder.lowRateDecoder != null) &&
	                    (this.recorder.lowRateDecoder.hasSignal()) &&
	                    (this.recorder.highRateDecoder != null)) {
	                    this.recorder.highRateDecoder.release();
	                    this.recorder.highRateDecoder = null;
	                }
	                    samplesRead = this.recorder.audioRecord.read(buffer, 0, buffer.length);
	                    if (samplesRead > 0) {
	                    // Each decode gets a fresh array of exactly samplesRead shorts, which the
	                    // next read into buffer can't overwrite.
	                    short[] data = new short[samplesRead];
	                    System.arraycopy(buffer, 0, data, 0, samplesRead);
	                    if (this.recorder.highRateDecoder != null) {
	                        this.recorder.highRateDecoder.decode(data);
	                    }
	                    if (this.recorder.lowRateDecoder != null) {
	                    	this.recorder.lowRateDecoder.decode(data);
	                    }
	                }
	                // Set after every pass that doesn't throw, even when read returned zero or a
	                // negative error code.
	                this.recorder.dataReceived = true;
	            } catch (Exception e) {
	                    if ((this.recorder.audioRecord != null) && (this.recorder.audioRecord.getState() == AudioRecord.STATE_INITIALIZED))
	                        continue;
	                break;
	            }
	        }

	        this.recorder.dataReceived = false;
	        try {
	            if (this.recorder.audioRecord != null)
	            this.recorder.audioRecord.stop();
	        } catch (Exception e) {
	        }
	        try{
	            if (this.recorder.lowRateDecoder != null){
	            	this.recorder.lowRateDecoder.stop();
	            }
	        } catch (Exception e) {
	        }
	        try{
	            if (this.recorder.highRateDecoder != null){
	            	this.recorder.highRateDecoder.stop();
	            }
	        } catch (Exception e) {
	        }
    }
    this.recorder.finished = true;
  }
}
