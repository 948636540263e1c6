/*
 * Describes one fade as a pure function of elapsed time: the caller keeps its own start time, asks
 * at(elapsed) for the level, waits nextMs(elapsed), and stops once done(elapsed). volume then
 * scales the level by a gain. The factories give the fade in from silence and the two fades out
 * from the current level.
 */
package com.ellavik.app.speech;

/**
 * A straight volume fade of an under voice: from one level to another over ms, after a delay,
 * stepped every STEP_MS.
 */
final class UnderFade {
    static final long STEP_MS = 20;
    /** A looping bed fading in, a quick fade out on a stop or overtake, and a bed's own tail. */
    static final int IN_MS = 800;
    static final int QUICK_MS = 400;
    static final int TAIL_MS = 2500;

    private final float from;
    private final float to;
    private final int delayMs;
    private final int ms;

    UnderFade(float from, float to, int delayMs, int ms) {
        this.from = from;
        this.to = to;
        // Clamping keeps a negative delay at zero and the length at least 1 ms, so at() never
        // divides by zero.
        this.delayMs = Math.max(0, delayMs);
        this.ms = Math.max(1, ms);
    }

    static UnderFade in() {
        return new UnderFade(0f, 1f, 0, IN_MS);
    }

    static UnderFade quick(float from) {
        return new UnderFade(from, 0f, 0, QUICK_MS);
    }

    static UnderFade tail(float from) {
        return new UnderFade(from, 0f, 0, TAIL_MS);
    }

    /** The level intoMs after the fade began. */
    float at(long intoMs) {
        if (intoMs <= delayMs) return from;
        if (intoMs >= delayMs + ms) return to;
        // Linear: fading 1 to 0 over 400 ms with no delay, 100 ms in gives 1 + (0 − 1) × 100 / 400
        // = 0.75.
        return from + (to - from) * (intoMs - delayMs) / (float) ms;
    }

    boolean done(long intoMs) {
        return intoMs >= delayMs + ms;
    }

    /** The wait before the next step: the rest of the delay, else a step. */
    long nextMs(long intoMs) {
        // With a 300 ms delay, at 100 ms in the wait is 200 ms, so the first step lands on the
        // fade's start; after that it is 20 ms.
        return intoMs < delayMs ? delayMs - intoMs : STEP_MS;
    }

    /** The player volume for a fade level riding on the shared gain, linear. */
    static float volume(float gain, float level) {
        // The level is clamped to 0..1 first, so gain 0.8 with level 1.2 gives 0.8.
        return gain * Math.max(0f, Math.min(1f, level));
    }
}
