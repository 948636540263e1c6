package com.ellavik.app.speech;

import java.util.Arrays;

/**
 * The bed's DSP. The chain is handed a buffer of interleaved float frames and rewrites it
 * in place: a gain ride under the voice, a peaking carve and a lowpass sweep, all driven
 * by the mix settings.
 */
final class BedDsp {
    private BedDsp() {}

    /** Frames per control step. */
    static final int BLOCK = 64;

    /** The sweep's open position, as frequency. */
    static final double OPEN_HZ = 20000.0;

    static final double VOICE_FLOOR = 0.0056;

    static double dbToGain(double db) { return Math.pow(10.0, db / 20.0); }

    /** Exponential between closed and open, so the sweep moves evenly in pitch. */
    static double sweepCutoff(double closedHz, double open) {
        double s = Math.max(0.0, Math.min(1.0, open));
        // For example, with closedHz 500 and open 0.5 the cutoff is 500 × √40 ≈ 3162 Hz; open 0
        // gives 500 Hz and open 1 gives 20000 Hz.
        return closedHz * Math.pow(OPEN_HZ / closedHz, s);
    }

    /**
     * Gain, carve and sweep per block: the ride rises while inside the hold window and falls
     * after it, the gain breathes down and the carve deepens with the ride, and the gain is
     * ramped across each block.
     */
    static final class Chain {
        final Ride ride = new Ride();
        final Biquad carve = new Biquad();
        final Biquad sweep = new Biquad();
        final BedLevel.Glide follow = new BedLevel.Glide();

        private double sampleRate = 48000.0;
        private int channels = 1;
        private BedMix followMix;
        private double gain = 1.0, carveSet = Double.NaN, cutSet = Double.NaN, openSmooth = -1.0;

        void configure(double sampleRate, int channels) {
            this.sampleRate = sampleRate;
            // At least one channel, so the frame stride is never 0.
            this.channels = Math.max(1, channels);
            carve.channels(this.channels);
            sweep.channels(this.channels);
            reset();
        }

        void reset() {
            carve.clear();
            sweep.clear();
            carveSet = cutSet = Double.NaN;
            openSmooth = -1.0;
            ride.amount = 0;
            // NaN marks "no gain yet"; process adopts the first block's target instead of ramping
            // up from it.
            gain = Double.NaN;
            follow.reset();
        }

        /** Process frames [0, count) of `samples` in place. */
        void process(float[] samples, int count, BedMix mix, double timeMs,
                     double openness, boolean thought) {
            process(samples, count, mix, timeMs, openness, thought, 0.0);
        }

        /**
         * Process frames [0, count) of `samples` in place. thought=true takes the gain down
         * by thought_db. `following` is a dB offset on the gain, glided by {@link #follow}.
         */
        void process(float[] samples, int count, BedMix mix, double timeMs,
                     double openness, boolean thought, double following) {
            if (mix == null) return;
            // A different mix object restarts the follow glide, so its first step snaps to the new
            // offset.
            if (mix != followMix) { followMix = mix; follow.reset(); }
            int i = 0;
            while (i < count) {
                int n = Math.min(BLOCK, count - i);
                // For example, 64 frames at 48000 Hz is about 1.33 ms.
                double blockMs = n * 1000.0 / sampleRate;

                // The ride advances only when breathe or carve uses it; otherwise its amount is
                // left where it was.
                double amount = (mix.breatheDb > 0 || mix.carveDb > 0)
                        ? ride.step(blockMs, timeMs + (i * 1000.0 / sampleRate),
                                    mix.attackMs, mix.releaseMs, mix.holdMs)
                        : 0.0;
                double followDb = follow.step(blockMs, following);
                double db = mix.gainDb + followDb - mix.breatheDb * amount
                            - (thought ? mix.thoughtDb : 0.0);
                // Capped at 4× linear, about +12 dB.
                double target = Math.min(4.0, dbToGain(db));
                if (gain != gain) gain = target; // first block after a reset takes its gain, not 0

                if (mix.carveDb > 0) {
                    double wantDb = -mix.carveDb * amount;
                    // Coefficients are recomputed only when the depth moves by more than 0.02 dB.
                    // Filter state is kept across the change.
                    if (carveSet != carveSet || Math.abs(wantDb - carveSet) > 0.02) {
                        carve.peaking(sampleRate, mix.carveHz(), mix.carveOctaves(), wantDb);
                        carveSet = wantDb;
                    }
                }
                if (mix.sweepHz > 0) {
                    // A negative openSmooth means unset, so the first block takes openness as is.
                    if (openSmooth < 0) openSmooth = openness;
                    // One-pole smoothing with a time constant of about 30 ms. A 1.33 ms block
                    // moves about 4.4% of the way.
                    openSmooth += (openness - openSmooth) * Math.min(1.0, blockMs / 30.0);
                    double hz = sweepCutoff(mix.sweepHz, openSmooth);
                    // The lowpass is redesigned only when the cutoff moves by more than 0.5%.
                    if (cutSet != cutSet || Math.abs(hz / cutSet - 1.0) > 0.005) {
                        sweep.lowpass(sampleRate, hz);
                        cutSet = hz;
                    }
                }

                // One ramp per block, so the gain never steps.
                double g0 = gain, g1 = target;
                for (int f = 0; f < n; f++) {
                    // (f + 1) / n makes the last frame land exactly on the target, so the next
                    // block starts where this one ended.
                    double g = g0 + (g1 - g0) * ((f + 1) / (double) n);
                    // Samples are interleaved: frame index times channel count.
                    int base = (i + f) * channels;
                    for (int c = 0; c < channels; c++) {
                        double s = samples[base + c];
                        if (mix.carveDb > 0) s = carve.process(c, s);
                        if (mix.sweepHz > 0) s = sweep.process(c, s);
                        // The gain may rise above unity; clamp to full scale.
                        s = Math.max(-1.0, Math.min(1.0, s * g));
                        samples[base + c] = (float) s;
                    }
                }
                gain = g1;
                i += n;
            }
        }
    }

    /** Ride envelope: rises linearly while inside the hold window, falls linearly after it. */
    static final class Ride {
        double amount;

        double step(double blockMs, double elapsedMs, int attackMs, int releaseMs, int holdMs) {
            if (elapsedMs < holdMs) {
                // Math.max(1, …) avoids dividing by zero. For example, attack 100 ms with 1.33 ms
                // blocks reaches 1 after 75 blocks.
                amount = Math.min(1, amount + blockMs / Math.max(1, attackMs));
            } else {
                amount = Math.max(0, amount - blockMs / Math.max(1, releaseMs));
            }
            return amount;
        }
    }

    /** 2nd-order IIR (RBJ Audio EQ Cookbook), transposed direct form II, state per channel. */
    static final class Biquad {
        double b0 = 1, b1, b2, a1, a2;
        private double[] z1 = new double[0], z2 = new double[0];

        /** Peaking EQ; depth negative cuts. */
        void peaking(double sampleRate, double hz, double octaves, double depthDb) {
            // RBJ uses A = 10^(dB/40), the square root of the linear gain.
            double a = Math.pow(10.0, depthDb / 40.0);
            // Kept under 0.49 of the sample rate so w0 stays below Nyquist and sin(w0) is not 0.
            hz = Math.min(hz, sampleRate * 0.49);
            double w0 = 2 * Math.PI * hz / sampleRate;
            double cos = Math.cos(w0), alpha = Math.sin(w0)
                    * Math.sinh(Math.log(2) / 2 * octaves * w0 / Math.sin(w0));
            double a0 = 1 + alpha / a;
            set((1 + alpha * a) / a0, -2 * cos / a0, (1 - alpha * a) / a0,
                (-2 * cos) / a0, (1 - alpha / a) / a0);
        }

        /** 2nd-order lowpass (RBJ), Q = sqrt(0.5). */
        void lowpass(double sampleRate, double hz) {
            hz = Math.min(hz, sampleRate * 0.45);
            double w0 = 2 * Math.PI * hz / sampleRate;
            double cos = Math.cos(w0);
            double alpha = Math.sin(w0) / (2 * Math.sqrt(0.5));
            double a0 = 1 + alpha;
            set(((1 - cos) / 2) / a0, (1 - cos) / a0, ((1 - cos) / 2) / a0,
                (-2 * cos) / a0, (1 - alpha) / a0);
        }

        private void set(double b0, double b1, double b2, double a1, double a2) {
            this.b0 = b0; this.b1 = b1; this.b2 = b2; this.a1 = a1; this.a2 = a2;
        }

        /** Magnitude response at one frequency. */
        double gainAt(double sampleRate, double hz) {
            double w = 2 * Math.PI * hz / sampleRate;
            double cos = Math.cos(w), sin = Math.sin(w);
            double cos2 = Math.cos(2 * w), sin2 = Math.sin(2 * w);
            double nr = b0 + b1 * cos + b2 * cos2, ni = -(b1 * sin + b2 * sin2);
            double dr = 1 + a1 * cos + a2 * cos2, di = -(a1 * sin + a2 * sin2);
            return Math.sqrt((nr * nr + ni * ni) / (dr * dr + di * di));
        }

        void channels(int n) {
            // Reallocates only when the channel count changes; new arrays start at zero.
            if (z1.length != n) { z1 = new double[n]; z2 = new double[n]; }
        }

        void clear() { Arrays.fill(z1, 0); Arrays.fill(z2, 0); }

        double process(int channel, double x) {
            // Transposed direct form II: two state values per channel.
            double y = b0 * x + z1[channel];
            z1[channel] = b1 * x - a1 * y + z2[channel];
            z2[channel] = b2 * x - a2 * y;
            return y;
        }
    }
}
