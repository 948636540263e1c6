/*
 * Rewrites an audio file in place as a 16-bit WAV with a small-room reverb mixed under the
 * original voice. apply reads the whole file first and then picks a reader. The WAV parser handles
 * files with a RIFF/WAVE header; the platform decoder handles everything else. Either reader fills
 * a two-slot array with the sample rate and then the channel count. room runs each channel through
 * its own delay network of four averaged feedback combs feeding two chained all-passes. writeWav
 * then writes a 44-byte header and the processed samples back over the same file.
 */
package com.ellavik.app.speech;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Puts a made clip in a small room, in place: the clip (a 16-bit WAV, or anything the phone's
 * decoders read, such as a Microsoft voice's MP3) is decoded, a short reverb (four feedback combs
 * into two all-passes) is mixed under the dry voice, and the file is rewritten as a 16-bit WAV
 * with the room's tail after the last word.
 */
final class RoomFxFile {
    /**
     * Share of the reverb added on top of the unchanged dry signal; the sum is clipped to [-1, 1],
     * not rescaled.
     */
    static final float WET = 0.22f;
    /**
     * Silence fed in after the clip so the delay lines ring out; at 24000 Hz this adds 24000 * 600
     * / 1000 = 14400 frames.
     */
    static final int TAIL_MS = 600;
    /**
     * Comb delay lengths in milliseconds; at 24000 Hz the first is (int) (29.7 * 24000 / 1000) =
     * 712 samples.
     */
    private static final float[] COMB_MS = {29.7f, 37.1f, 41.1f, 43.7f};
    private static final float[] PASS_MS = {5.0f, 1.7f};

    private RoomFxFile() {}

    /**
     * The file is only truncated once decoding and processing have finished, so an exception
     * before the write leaves it as it was.
     */
    static void apply(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        int[] format = new int[2];
        // format must start zeroed; readWav relies on a zero rate to detect a data chunk that
        // comes before fmt.
        short[] pcm = isWav(bytes) ? readWav(bytes, format) : decode(file, format);
        int rate = format[0], channels = format[1];
        short[] out = room(pcm, rate, channels);
        try (OutputStream o = new FileOutputStream(file)) {
            writeWav(o, out, rate, channels);
        }
    }

    /** The clip with the room under it, per channel, lengthened by the tail. */
    static short[] room(short[] pcm, int rate, int channels) {
        // Only whole frames are used; a stray sample past the last full frame is ignored.
        int frames = pcm.length / channels;
        // Example: 44100 frames at 22050 Hz become 44100 + 13230 = 57330 output frames.
        int total = frames + rate * TAIL_MS / 1000;
        short[] out = new short[total * channels];
        // Each channel gets fresh delay lines, so channels never bleed into one another.
        for (int ch = 0; ch < channels; ch++) {
            float[][] combs = new float[COMB_MS.length][];
            int[] ci = new int[COMB_MS.length];
            // Math.max(1, …) keeps every line at least one sample long, so the index modulo below
            // never divides by zero at very low rates.
            for (int i = 0; i < combs.length; i++) combs[i] = new float[Math.max(1, (int) (COMB_MS[i] * rate / 1000))];
            float[][] passes = new float[PASS_MS.length][];
            int[] pi = new int[PASS_MS.length];
            for (int i = 0; i < passes.length; i++) passes[i] = new float[Math.max(1, (int) (PASS_MS[i] * rate / 1000))];
            for (int f = 0; f < total; f++) {
                // Samples are scaled to [-1, 1) by dividing by 32768; past the clip's end the
                // input is zero and only the tail sounds.
                float dry = f < frames ? pcm[f * channels + ch] / 32768f : 0f;
                float wet = 0f;
                for (int i = 0; i < combs.length; i++) {
                    // Each comb reads what it stored one buffer length ago and stores the input
                    // plus 0.77 of it. An impulse therefore returns as 0.77, 0.59, 0.46 … and dies
                    // away.
                    float y = combs[i][ci[i]];
                    combs[i][ci[i]] = dry + y * 0.77f;
                    ci[i] = (ci[i] + 1) % combs[i].length;
                    wet += y;
                }
                // Averaging the four combs keeps the wet level near the input level.
                wet /= combs.length;
                for (int i = 0; i < passes.length; i++) {
                    // All-pass stage with gain 0.5: output = delayed - 0.5 * input, and input +
                    // 0.5 * output goes back into the line. Each stage's output feeds the next.
                    float buf = passes[i][pi[i]];
                    float y = buf - 0.5f * wet;
                    passes[i][pi[i]] = wet + 0.5f * y;
                    pi[i] = (pi[i] + 1) % passes[i].length;
                    wet = y;
                }
                float v = Math.max(-1f, Math.min(1f, dry + WET * wet));
                // Multiplying by 32767 keeps +1 from overflowing a short; -1 becomes -32767.
                out[f * channels + ch] = (short) Math.round(v * 32767f);
            }
        }
        return out;
    }

    /**
     * Only the RIFF tag at bytes 0-3 and the WAVE tag at bytes 8-11 are checked; anything shorter
     * than 12 bytes goes to the decoder.
     */
    static boolean isWav(byte[] b) {
        return b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'A' && b[10] == 'V' && b[11] == 'E';
    }

    /** The samples of a 16-bit PCM WAV; format gets its rate and channel count. */
    static short[] readWav(byte[] b, int[] format) throws IOException {
        // RIFF fields are little-endian; the chunk walk starts after the 12-byte RIFF/WAVE header.
        ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        in.position(12);
        while (in.remaining() >= 8) {
            // Chunk ids are read as little-endian ints, so the bytes "fmt " appear as 0x20746d66.
            int id = in.getInt(), size = in.getInt();
            if (id == 0x20746d66) { // "fmt "
                int start = in.position();
                // Audio format 1 is integer PCM.
                if (in.getShort() != 1) throw new IOException("not PCM");
                format[1] = in.getShort();
                format[0] = in.getInt();
                // Offset 14 from the chunk start skips the byte rate and block align and lands on
                // bits per sample.
                in.position(start + 14);
                if (in.getShort() != 16) throw new IOException("not 16-bit");
                // Jumping by the declared size also skips any extension bytes of a longer fmt
                // chunk.
                in.position(start + size);
            } else if (id == 0x61746164) { // "data"
                if (format[0] == 0) throw new IOException("data before fmt");
                // A data size larger than the remaining bytes is cut to what is present; two bytes
                // make one sample.
                short[] s = new short[Math.min(size, in.remaining()) / 2];
                // The short view keeps the little-endian order and starts at the current position,
                // the first sample.
                in.asShortBuffer().get(s);
                return s;
            } else {
                // RIFF chunks are padded to an even length, so an odd size skips one extra byte.
                in.position(in.position() + size + (size & 1));
            }
        }
        throw new IOException("no data");
    }

    static void writeWav(OutputStream o, short[] pcm, int rate, int channels) throws IOException {
        // Header is 44 bytes: RIFF header 12, fmt chunk 24, data header 8.
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own first 8 bytes: 36 header bytes plus the
        // data.
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVE".getBytes());
        // fmt chunk: size 16, PCM format 1, byte rate rate*channels*2, block align channels*2, 16
        // bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) b.putShort(s);
        o.write(b.array());
    }

    /** Decodes the file's first audio track to 16-bit samples with the phone's decoders. */
    private static short[] decode(File file, int[] format) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(file.getPath());
            int track = -1;
            // The first track whose MIME type starts with audio/ wins; the loop stops as soon as
            // one is found.
            for (int i = 0; i < ex.getTrackCount() && track < 0; i++) {
                String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) track = i;
            }
            if (track < 0) throw new IOException("no audio track");
            ex.selectTrack(track);
            MediaFormat f = ex.getTrackFormat(track);
            // These container values are replaced if the decoder reports a different output format
            // below.
            format[0] = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            format[1] = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(f.getString(MediaFormat.KEY_MIME));
            codec.configure(f, null, null, 0);
            codec.start();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    // Waits up to 10 ms (the timeout is in microseconds); with no free input
                    // buffer the loop goes on to drain output.
                    int in = codec.dequeueInputBuffer(10_000);
                    if (in >= 0) {
                        int n = ex.readSampleData(codec.getInputBuffer(in), 0);
                        // A negative read means the track has ended; an empty buffer flagged
                        // end-of-stream tells the decoder to flush.
                        if (n < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, n, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                // Negative codes other than a format change, such as try-again-later, simply go
                // round the loop again.
                int out = codec.dequeueOutputBuffer(info, 10_000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = codec.getOutputFormat();
                    format[0] = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    format[1] = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (out >= 0) {
                    ByteBuffer buf = codec.getOutputBuffer(out);
                    // The bytes are copied out before the buffer is handed back to the codec.
                    byte[] chunk = new byte[info.size];
                    buf.position(info.offset);
                    buf.get(chunk);
                    pcm.write(chunk, 0, chunk.length);
                    codec.releaseOutputBuffer(out, false);
                    // The loop stops only on the output buffer flagged end-of-stream, after its
                    // own samples have been kept.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            short[] s = new short[pcm.size() / 2];
            // The decoder emits 16-bit PCM in native byte order; an odd trailing byte is dropped
            // by the division by 2.
            ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer().get(s);
            return s;
        } finally {
            // Both are released in finally, so an exception at any step still frees the codec and
            // extractor.
            if (codec != null) codec.release();
            ex.release();
        }
    }
}
