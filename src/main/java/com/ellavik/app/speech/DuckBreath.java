package com.ellavik.app.speech;

/**
 * The ducked music's breathing: it holds the cue's level while the voice talks, swells toward
 * level + breath once the voice has been quiet for HOLD_MS, and dips back fast when it speaks.
 */
final class DuckBreath {
    /** Quiet this long counts as a pause between phrases. */
    static final double HOLD_MS = 350;
    /** Level change per ms: slow up, quick down. */
    static final double RISE_PER_MS = 1 / 600.0;
    static final double FALL_PER_MS = 1 / 120.0;

    private final DjCue cue;
    private float level;

    DuckBreath(DjCue cue) {
        this.cue = cue;
        this.level = cue.level;
    }

    /** Whether a cue asks for breathing: it holds a level, and swells by something. */
    static boolean wanted(DjCue cue) {
        return cue != null && !cue.stop && cue.breath > 0;
    }

    /** The level after elapsedMs more, the voice quiet for quietMs. */
    float step(long elapsedMs, double quietMs) {
        float target = quietMs >= HOLD_MS ? Math.min(1f, cue.level + cue.breath) : cue.level;
        double most = elapsedMs * (target > level ? RISE_PER_MS : FALL_PER_MS);
        level += (float) Math.max(-most, Math.min(most, target - level));
        return level;
    }
}
