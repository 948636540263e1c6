package com.ellavik.app.speech;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Passes audio through unchanged and records when a buffer last peaked above the voice floor.
 */
final class VoiceMeter extends BaseAudioProcessor {

    /** System.nanoTime() of the last buffer loud enough to be speech; 0 if none yet. */
    private static volatile long lastVoiceNanos = 0;

    /** Peak level, as a fraction of full scale, above which a buffer counts as voice. */
    private static final double FLOOR = 0.0056;

    /** milliseconds since the last voiced buffer; effectively forever when none has been
     *  heard since the process started */
    static double quietMs() {
        long heard = lastVoiceNanos;
        // 1e9 ms is about eleven and a half days, far longer than any quiet span worth waiting
        // for.
        if (heard == 0) return 1e9;
        return Math.max(0, (System.nanoTime() - heard) / 1e6);
    }

    @Override
    protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat f)
            throws AudioProcessor.UnhandledAudioFormatException {
        // only 16-bit and float PCM are measured
        if (f.encoding == C.ENCODING_PCM_16BIT || f.encoding == C.ENCODING_PCM_FLOAT) return f;
        throw new AudioProcessor.UnhandledAudioFormatException(f);
    }

    @Override
    public void queueInput(ByteBuffer in) {
        int remaining = in.remaining();
        if (remaining == 0) return;
        // A duplicate reads the samples without moving in's position, so in is still whole for the
        // copy below.
        ByteBuffer frame = in.duplicate().order(ByteOrder.nativeOrder());
        double peak = 0;
        if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) {
            while (frame.remaining() >= 4) peak = Math.max(peak, Math.abs(frame.getFloat()));
        } else {
            while (frame.remaining() >= 2) peak = Math.max(peak, Math.abs(frame.getShort()) / 32768.0);
        }
        // For 16-bit audio the floor is about 183 of 32768.
        if (peak > FLOOR) lastVoiceNanos = System.nanoTime();

        ByteBuffer out = replaceOutputBuffer(remaining);
        // Copies every remaining byte, leaving in fully consumed.
        out.put(in);
        ((Buffer) out).flip();
    }
}
