/*
 * Turns space-separated hex bytes into PCM sample buffers and queues them for PlaybackTask, which
 * start2 launches and which writes silenceBuffer whenever the queue is empty. enqueueHex encodes
 * each byte and a checksum into level slots with encodeBinaryString. It then renders them with
 * addSyncPulses when the static extendedFrame flag is set, or with modulateSine or modulateTones
 * for 12-slot frames, each result rounded up to a multiple of minBufferSize and padded with
 * lowLevel. The threads share sampleQueue under its own lock and the running and threadStopped
 * flags. stop() waits for the thread before releasing the track.
 */
package com.symevan;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;
import com.symevan.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Encodes hex commands as audio samples and plays them to the swipe reader.
 */
public final class SwipeTonePlayer {

    /**
     * Static, so every player shares it: true gives 9-slot frames (eight data slots and parity),
     * false gives 12-slot frames (two leading high slots, data, parity, a trailing low slot).
     */
    private static boolean extendedFrame = true;
    volatile boolean running = false;
    volatile boolean threadStopped = false;
    private int halfBitUs = 0;
    private int sampleRate = 0;
    private int volume = 0;
    short[] silenceBuffer = null;
    private int samplesPerBit = 0;
    AudioTrack audioTrack;
    int minBufferSize = 0;
    private short lowLevel = 0;
    private short highLevel = 0;
    private boolean prefixed = false;

    /**
     * Buffers are added by enqueueHex and removed oldest first by PlaybackTask; both sides also
     * lock the list itself around their access.
     */
    List sampleQueue = Collections.synchronizedList(new LinkedList());

    public SwipeTonePlayer(SwipeHandler swipeHandler, int sampleRate, int bitDurationUs, int volume, short lowLevel, short highLevel, boolean prefixed) {
        halfBitUs = 1320;
        this.sampleRate = 44100; //use fixed sample rate
        this.volume = volume;
        this.lowLevel = lowLevel;
        this.highLevel = highLevel;
        this.prefixed = prefixed;
        // With halfBitUs 1320 at 44100 Hz a bit lasts 2.64 ms, or 116.42 samples, truncated to
        // 116; the prefixed format divides that whole number by 8, giving 14.
        if (prefixed) {
            samplesPerBit = (int) ((halfBitUs / 1000.0 * 2.0) / (1000.0 / this.sampleRate)) / 8;
        } else {
            samplesPerBit = (int) ((halfBitUs / 1000.0 * 2.0) / (1000.0 / this.sampleRate));
        }
        // Four bit times of lowLevel: 464 samples, or 56 when prefixed.
        silenceBuffer = new short[samplesPerBit * 4];
        Arrays.fill(silenceBuffer, lowLevel);

        minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        AudioUtils.setVolume(audioTrack, this.volume);
    }

    /**
     * true if using extended frame format.
     */
    public static void setExtendedFrame(boolean isExtendedFrame) {
        // Takes effect at each player's next enqueueHex call.
        extendedFrame = isExtendedFrame;
    }

    /**
     * Replaces each slot with a high-then-low pulse pair whose width carries the level: at 44100
     * Hz a slot equal to lowLevel gives 18 high and 18 low samples, and any other value gives 12
     * and 12.
     */
    private short[] addSyncPulses(short[] data) {
        int longPulseUs = 420;
        int shortPulseUs = 280;
        int longPulseSamples = ((sampleRate * longPulseUs) / 1000000);
        int shortPulseSamples = ((sampleRate * shortPulseUs) / 1000000);
        // Room for 36 samples per slot plus 400 spare, then rounded up: 63 slots need 2668, which
        // a minimum of 1000 would round to 3000, and the unused tail stays lowLevel.
        int bufferSize = (data.length * (longPulseSamples + longPulseSamples)) + 400;
        if (bufferSize < minBufferSize) {
            bufferSize = minBufferSize;
        } else if (bufferSize % minBufferSize != 0) {
            bufferSize = ((bufferSize / minBufferSize) + 1) * minBufferSize;
        }
        short[] buff = new short[bufferSize];
        Arrays.fill(buff, lowLevel);
        int position = 0;

        // a low bit becomes a long pulse, a high bit a short one
        for (int i = 0; i < data.length; i++) {
            if (data[i] == lowLevel) {
                for (int j = 0; j < longPulseSamples; j++) {
                    buff[position] = highLevel;
                    position++;
                }
                for (int j = 0; j < longPulseSamples; j++) {
                    buff[position] = lowLevel;
                    position++;
                }
            } else {
                for (int j = 0; j < shortPulseSamples; j++) {
                    buff[position] = highLevel;
                    position++;
                }
                for (int j = 0; j < shortPulseSamples; j++) {
                    buff[position] = lowLevel;
                    position++;
                }
            }
        }

        return buff;
    }

    /**
     * Builds one byte's slots from its binary string, where any character other than '0' counts as
     * a 1. Digits are read from the last character back, so the rightmost bit goes out first; the
     * array is sized for exactly eight digits.
     */
    private short[] encodeBinaryString(String data) {
        short[] byteBuff;
        int buffIndex = 0;
        if (extendedFrame) {
            byteBuff = new short[9];
        } else {
            byteBuff = new short[12];
            byteBuff[0] = highLevel;
            buffIndex = 2;
            byteBuff[1] = highLevel;
        }

        byte[] binary = data.getBytes();
        int parity = 0;
        // Example for "00000011" in the 12-slot format: high, high, then 1, 1, six 0s, a low
        // parity slot (two ones) and the trailing low slot.
        for (int i = binary.length - 1; i >= 0; i--) {
            if (binary[i] == '0') {
                binary[i] = 0;
            } else {
                binary[i] = 1;
            }
            if (binary[i] == 1) {
                byteBuff[buffIndex] = highLevel;
            } else {
                byteBuff[buffIndex] = lowLevel;
            }
            buffIndex++;
            if (i == binary.length - 1) {
                parity = binary[i];
            } else {
                parity ^= binary[i];
            }
        }


        // The parity slot is the XOR of all the digits, so it is high when the count of ones is
        // odd.
        if (parity == 1) {
            byteBuff[buffIndex] = highLevel;
        } else {
            byteBuff[buffIndex] = lowLevel;
        }


        if (!extendedFrame) {
            byteBuff[buffIndex + 1] = lowLevel;
        }
        return byteBuff;
    }

    /**
     * Renders 12-slot frames as held levels: each low slot is samplesPerBit samples of lowLevel,
     * and each high slot stays at highLevel with short sine edges where the level changes. A
     * lead-in of extraSpace low samples comes before each frame, and a high first slot is
     * stretched by samplesPerBit/6.
     */
    private short[] modulateSine(short[] frame) {
        int extraSpace;
        if (prefixed) {
            extraSpace = samplesPerBit * 10;
        } else {
            extraSpace = samplesPerBit * 4;
        }
        // Size covers the lead-in silence, samplesPerBit for each slot, and extraSpace plus the
        // first bit's extra sixth for each full frame. It is then rounded up to a multiple of
        // minBufferSize.
        int extendedBufferSize = (extraSpace * 2) + (frame.length * samplesPerBit) + ((frame.length / 12) * (extraSpace + samplesPerBit / 6));
        // Unprefixed, 24 slots need 928 + 2784 + 2 × (464 + 19) = 4678 samples before rounding up.
        if (extendedBufferSize < minBufferSize) {
            extendedBufferSize = minBufferSize;
        } else if (extendedBufferSize % minBufferSize != 0) {
            extendedBufferSize = ((extendedBufferSize / minBufferSize) + 1) * minBufferSize;
        }
        short[] buff = new short[extendedBufferSize];
        Arrays.fill(buff, lowLevel);
        // A 2.64 ms bit gives bitCycles of about 378.8, so increment is about 0.027 rad per
        // sample. The edge step of ten increments, about 0.27 rad, covers roughly half a sine
        // cycle (3π/2 to π/2) in the 11 samples of a tenth of a slot.
        double bitCycles = 1000.0 / (((halfBitUs * 2.0) / 1000.0));
        double increment = ((bitCycles * Math.PI) / sampleRate);
        short max = highLevel;
        short min = lowLevel;
        short amplitude = (short) ((max + min) / 2);
        int buffIndex = 0;
        for (int bit = 0; bit < frame.length; bit++) {
            if (bit == 0 || bit % 12 == 0) {
                for (int i = 0; i < extraSpace; i++) {
                    buff[buffIndex] = lowLevel;
                    buffIndex++;
                }
            }
            if (frame[bit] == highLevel) {
                double phase = 4.71238898038469d;
                int sample = 0;
                if (bit != 0 && bit % 12 != 0 && frame[bit - 1] == highLevel) {
                    // continuing a run of high bits: no rising edge
                    for (; sample < samplesPerBit / 3; sample++) {
                        buff[buffIndex] = highLevel;
                        buffIndex++;
                    }
                } else {
                    for (; sample < samplesPerBit / 10; sample++) {
                        phase += increment * 2.0 * 10.0 / 2.0;
                        buff[buffIndex] = (short) (amplitude + (max - amplitude) * Math.sin(phase));
                        buffIndex++;
                    }
                    for (; sample < samplesPerBit / 3; sample++) {
                        buff[buffIndex] = highLevel;
                        buffIndex++;
                    }
                }
                // Only a frame's first slot gets these extra samples, which make it
                // samplesPerBit/6 longer than the others.
                if (bit == 0 || bit % 12 == 0) {
                    for (int i = 0; i < samplesPerBit / 6; i++) {
                        buff[buffIndex] = highLevel;
                        buffIndex++;
                    }
                }
                for (; sample < (samplesPerBit * 2) / 3; sample++) {
                    buff[buffIndex] = highLevel;
                    buffIndex++;
                }
                if (bit != frame.length - 1 && bit % 12 != 11 && frame[bit + 1] == highLevel) {
                    for (; sample < samplesPerBit; sample++) {
                        buff[buffIndex] = highLevel;
                        buffIndex++;
                    }
                } else {
                    // falling edge before a low bit or at the end of a frame
                    double fallPhase = 1.5707963267948966d;
                    for (; sample < (samplesPerBit * 9) / 10; sample++) {
                        buff[buffIndex] = highLevel;
                        buffIndex++;
                    }
                    for (; sample < samplesPerBit; sample++) {
                        fallPhase += increment * 2.0 * 10.0 / 2.0;
                        buff[buffIndex] = (short) (amplitude + (max - amplitude) * Math.sin(fallPhase));
                        buffIndex++;
                    }
                }
            } else {
                for (int sample = 0; sample < samplesPerBit; sample++) {
                    buff[buffIndex] = lowLevel;
                    buffIndex++;
                }
            }
        }
        return buff;
    }

    /**
     * Renders 12-slot frames with sine segments that straddle slot boundaries: each slot's middle
     * third sits flat at its level, and the outer thirds curve toward the neighbouring slot. Where
     * the level changes, the step is 1.5 increments and one curve runs from the middle of one slot
     * to the middle of the next. Between equal levels the step is 3 increments, about π per third,
     * giving a dip to lowLevel between two highs or a peak to highLevel between two lows.
     */
    private short[] modulateTones(short[] frame) {
        int extendedBufferSize = ((samplesPerBit * 2) * 2) + (frame.length * samplesPerBit) + ((frame.length / 12) * (samplesPerBit * 2 + samplesPerBit / 4));
        if (extendedBufferSize < minBufferSize) {
            extendedBufferSize = minBufferSize;
        } else if (extendedBufferSize % minBufferSize != 0) {
            extendedBufferSize = ((extendedBufferSize / minBufferSize) + 1) * minBufferSize;
        }
        short[] buff = new short[extendedBufferSize];
        Arrays.fill(buff, lowLevel);
        // phase is carried over from one bit to the next
        double phase = 0.0d;
        double bitCycles = 1000.0 / (((halfBitUs * 2.0) / 1000.0));
        double increment = ((bitCycles * Math.PI) / sampleRate);
        short max = highLevel;
        short min = lowLevel;
        short amplitude = (short) ((max + min) / 2);
        int buffIndex = 0;
        for (int bit = 0; bit < frame.length; bit++) {
            if (bit == 0 || bit % 12 == 0) {
                for (int i = 0; i < samplesPerBit * 2; i++) {
                    buff[buffIndex] = lowLevel;
                    buffIndex++;
                }
            }
            // bitPhase starts each slot at 3π/2; a low slot passes its final value on through
            // phase for the next slot.
            double bitPhase = 4.71238898038469d;
            if (frame[bit] == highLevel) {
                int sample = 0;
                // After a low slot inside the frame, the rise continues the half-speed curve that
                // slot started; otherwise it starts afresh from lowLevel, after the lead-in or the
                // dip ending the previous high.
                if (bit != 0 && bit % 12 != 0 && frame[bit - 1] != highLevel) {
                    for (; sample < samplesPerBit / 3; sample++) {
                        phase += increment * 3.0 / 2.0;
                        buff[buffIndex] = (short) (amplitude + (max - amplitude) * Math.sin(phase));
                        buffIndex++;
                    }
                } else {
                    for (; sample < samplesPerBit / 3; sample++) {
                        bitPhase += increment * 2.0 * 3.0 / 2.0;
                        buff[buffIndex] = (short) (amplitude + (max - amplitude) * Math.sin(bitPhase));
                        buffIndex++;
                    }
                }
                if (bit == 0 || bit % 12 == 0) {
                    for (int j = 0; j < samplesPerBit / 4; j++) {
                        buff[buffIndex] = highLevel;
                        buffIndex++;
                    }
                }
                for (; sample < (samplesPerBit * 2) / 3; sample++) {
                    buff[buffIndex] = highLevel;
                    buffIndex++;
                }
                // Restarts at π/2, highLevel, so the final third leaves from the held level
                // whichever way it turns.
                phase = 1.5707963267948966d;
                if (bit != frame.length - 1 && bit % 12 != 11) {
                    if (frame[bit + 1] == highLevel) {
                        for (; sample < samplesPerBit; sample++) {
                            phase += increment * 2.0 * 3.0 / 2.0;
                            buff[buffIndex] = (short) (amplitude + (max - amplitude) * Math.sin(phase));
                            buffIndex++;
                        }
                    } else {
                        for (; sample < samplesPerBit; sample++) {
                            phase += increment * 3.0 / 2.0;
                            buff[buffIndex] = (short) (amplitude + (max - amplitude) * Math.sin(phase));
                            buffIndex++;
                        }
                    }
                }
            } else {
                int sample = 0;
                // At a frame's first slot the first third stays flat low. Otherwise a preceding
                // high continues its half-speed fall from phase, and a preceding low restarts a
                // full-speed fall from highLevel, finishing the peak that slot began.
                if (bit != 0 && bit % 12 != 0) {
                    if (frame[bit - 1] == highLevel) {
                        for (; sample < samplesPerBit / 3; sample++) {
                            phase += increment * 3.0 / 2.0;
                            buff[buffIndex] = (short) (amplitude + (max - amplitude) * Math.sin(phase));
                            buffIndex++;
                        }
                    } else {
                        double fallPhase = 1.5707963267948966d;
                        for (; sample < samplesPerBit / 3; sample++) {
                            fallPhase += increment * 2.0 * 3.0 / 2.0;
                            buff[buffIndex] = (short) (amplitude + (max - amplitude) * Math.sin(fallPhase));
                            buffIndex++;
                        }
                    }
                }
                for (; sample < (samplesPerBit * 2) / 3; sample++) {
                    buff[buffIndex] = lowLevel;
                    buffIndex++;
                }
                // Slot 11 of every frame from encodeBinaryString is low, so each frame ends
                // through the plain lowLevel fill in the else branch.
                if (bit != frame.length - 1 && bit % 12 != 11) {
                    if (frame[bit + 1] == highLevel) {
                        for (; sample < samplesPerBit; sample++) {
                            bitPhase += increment * 3.0 / 2.0;
                            buff[buffIndex] = (short) (amplitude + (max - amplitude) * Math.sin(bitPhase));
                            buffIndex++;
                        }
                    } else {
                        for (; sample < samplesPerBit; sample++) {
                            bitPhase += increment * 2.0 * 3.0 / 2.0;
                            buff[buffIndex] = (short) (amplitude + (max - amplitude) * Math.sin(bitPhase));
                            buffIndex++;
                        }
                    }
                } else {
                    for (; sample < samplesPerBit; sample++) {
                        buff[buffIndex] = lowLevel;
                        buffIndex++;
                    }
                }
                phase = bitPhase;
            }
        }
        return buff;
    }

    /**
     * Builds one slot array for the whole message, then renders and queues it. It returns without
     * waiting for playback and may be called before start2.
     */
    public final void enqueueHex(String hexData) {
        String[] data;
        if (prefixed) {
            data = ("00 00 00 02 " + hexData).split(" ");
        } else {
            data = hexData.split(" ");
        }
        long checksum = 0;
        boolean extended = extendedFrame;
        int frameSize = extended ? 9 : 12;
        int slotOffset = 0;
        // Extended frames need 9 slots for each of n bytes plus a leading 00, the checksum and a
        // trailing 00, which is 9 × (n + 3); 12-slot frames need 12 × (n + 1).
        short[] frame = new short[(extended ? (frameSize * 2) + (data.length * frameSize) + frameSize : (data.length * frameSize) + frameSize)];
        if (extended) {
            slotOffset += frameSize;
            System.arraycopy(encodeBinaryString(StringUtils.convertHexToBinary("00")), 0, frame, 0, frameSize);
        }
        for (int i = 0; i < data.length; i++) {
            // The checksum sums tokens from index 4 on, mod 256. When prefixed, index 4 is always
            // left out, and index 5 only when there are 261 tokens or more. For example, prefixed
            // "AA BB CC" becomes 7 tokens and BB + CC = 391 gives 0x87. A non-hex token here makes
            // parseInt throw before anything is queued.
            if (i > 3 && ((!prefixed || i != 4) && (!prefixed || i != 5 || data.length - 6 < 255))) {
                checksum += Integer.parseInt(data[i], 16);
            }
            System.arraycopy(encodeBinaryString(StringUtils.convertHexToBinary(data[i])), 0, frame, slotOffset, frameSize);
            slotOffset += frameSize;
        }
        // Padded to two digits, so 11 gives "0b" rather than "b".
        String checksumHex = Long.toHexString(checksum % 256);
        if (checksumHex.length() == 1) {
            checksumHex = "0" + checksumHex;
        }
        System.arraycopy(encodeBinaryString(StringUtils.convertHexToBinary(checksumHex)), 0, frame, slotOffset, frameSize);
        short[] buff;
        if (extendedFrame) {
            System.arraycopy(encodeBinaryString(StringUtils.convertHexToBinary("00")), 0, frame, slotOffset + frameSize, frameSize);
            buff = addSyncPulses(frame);
        } else {
            // 12-slot frames use modulateSine when prefixed or on the manufacturers named here,
            // unless the device is the one excluded model; all others use modulateTones.
            String manufacturer = DeviceUtils.getManufacturer();
            buff = !DeviceUtils.getModel().equals("SM-T111") && (prefixed || "htc".equalsIgnoreCase(manufacturer)
                    || "coolpad".equalsIgnoreCase(manufacturer) || "xiaomi".equalsIgnoreCase(manufacturer)) ? modulateSine(frame)
                    : modulateTones(frame);
        }
        synchronized (sampleQueue) {
            sampleQueue.add(buff);
            sampleQueue.notifyAll();
        }
    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * Starts at most one playback thread per run. threadStopped is cleared before the thread
     * starts, so a later stop() waits for this thread and not a previous one.
     */
    public final void start2() {
        if (!running) {
            running = true;
            threadStopped = false;
            new Thread(new PlaybackTask(this)).start();
        }
    }

    /**
     * Releases the track whether or not playback ran; only the constructor creates one, so
     * afterwards the player has no track.
     */
    public final void stop() {
        if (running) {
            running = false;
            // waits for PlaybackTask to leave its write before the track is released
            while (!threadStopped) {
                Thread.yield();
            }
            // Cleared only after the thread has exited, so nothing is still taking buffers while
            // the queue empties.
            sampleQueue.clear();
        }
        try {
            if (audioTrack != null) {
                audioTrack.release();
            }
        } catch (Exception localException) {
        }
        audioTrack = null;
    }
}
