/*
 * A Media3 audio processor that turns each PCM buffer into floats and runs BedDsp's chain over
 * them in place when a mix is set. It then writes the result back in the same encoding and byte
 * size. The setters write volatile fields from control code while queueInput runs on the playback
 * path. Each buffer reads mix once, so a change cannot split a buffer. onConfigure sizes the chain
 * for the sample rate and channel count, and flush and reset clear its state.
 */
package com.ellavik.app.speech;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.util.UnstableApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A bed's own audio processor: BedDsp's chain run on the bed's samples with the bed's mix, its
 * fade openness, whether it is a thought under another reply, and the level the server's
 * controller moves it by. The ride follows the voice: its time is how long the speech has been
 * quiet. With no mix the audio passes unchanged.
 */
@OptIn(markerClass = UnstableApi.class)
final class BedProcessor extends BaseAudioProcessor {
    private final BedDsp.Chain chain = new BedDsp.Chain();
    private volatile BedMix mix;
    private volatile boolean thought;
    private volatile float open = 1f;
    private volatile double follow;
    /**
     * A scratch array reused across buffers; it only ever grows.
     */
    private float[] samples = new float[0];

    void setMix(BedMix mix) {
        this.mix = mix;
    }

    /** A mix, with the level offset it follows (an ending keeps its bed's). */
    void setMix(BedMix mix, double follow) {
        this.follow = follow;
        this.mix = mix;
    }

    BedMix mix() {
        return mix;
    }

    void setThought(boolean thought) {
        this.thought = thought;
    }

    /** The sweep's openness: the fade level, 0 to 1. */
    void setOpen(float level) {
        this.open = level;
    }

    double follow() {
        return follow;
    }

    void follow(double db) {
        this.follow = db;
    }

    @Override
    protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat f)
            throws AudioProcessor.UnhandledAudioFormatException {
        // Only 16-bit and float PCM are handled; throwing tells the player that this processor
        // cannot take the format.
        if (f.encoding != C.ENCODING_PCM_16BIT && f.encoding != C.ENCODING_PCM_FLOAT) {
            throw new AudioProcessor.UnhandledAudioFormatException(f);
        }
        chain.configure(f.sampleRate, f.channelCount);
        // Output format equals input, because the chain changes levels, not layout.
        return f;
    }

    @Override
    public void queueInput(ByteBuffer in) {
        int remaining = in.remaining();
        if (remaining == 0) return;
        boolean floats = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT;
        // n counts samples over all channels, at 4 bytes per float or 2 per short. For example,
        // 4096 bytes of 16-bit stereo give 2048 samples, or 1024 frames.
        int n = remaining / (floats ? 4 : 2);
        if (samples.length < n) samples = new float[n];
        ByteBuffer src = in.order(ByteOrder.nativeOrder());
        // Shorts are scaled by 1/32768 into the range -1 up to just under 1.
        for (int i = 0; i < n; i++) samples[i] = floats ? src.getFloat() : src.getShort() / 32768f;
        BedMix m = mix;
        if (m != null) {
            // The frame count is samples divided by channels, with Math.max guarding a zero
            // channel count. quietMs ties the ride to how long the speech has been silent.
            chain.process(samples, n / Math.max(1, inputAudioFormat.channelCount), m, VoiceMeter.quietMs(), open,
                thought, follow);
        }
        // The output has the input's byte count, since the format is unchanged. After writing, the
        // buffer is flipped so its contents can be read.
        ByteBuffer out = replaceOutputBuffer(remaining);
        for (int i = 0; i < n; i++) {
            // Shorts are rounded and clamped to the 16-bit range, so a sample the chain pushes
            // past full scale clips instead of wrapping: 1.2 gives 32767.
            if (floats) out.putFloat(samples[i]);
            else out.putShort((short) Math.max(-32768, Math.min(32767, Math.round(samples[i] * 32768f))));
        }
        ((Buffer) out).flip();
    }

    @Override
    protected void onFlush() {
        chain.reset();
    }

    @Override
    protected void onReset() {
        chain.reset();
    }
}
