package com.symevan;

/**
 * Decodes the reader's reply below 16000 Hz, where a pulse is only a few samples long. The
 * frames are those HighRateDecoder reads; it times each slot from rising edge to rising edge,
 * which still tells the two slot lengths apart at such rates.
 */
public class LowRateDecoder extends HighRateDecoder {

	public LowRateDecoder(SwipeHandler handler, int sampleRate, short level, String config, int signalPulses) {
		// signalPulses is the last argument here but the second of the super constructor.
		super(handler, signalPulses, sampleRate, level, config);
	}
}
