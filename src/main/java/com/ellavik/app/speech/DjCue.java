package com.ellavik.app.speech;

/**
 * How the music gives way while the DJ talks over it: down to level over downMs (or, with stop,
 * paused at the end of that fade), breathing up by breath between the voice's phrases, and back
 * to full over upMs.
 */
final class DjCue {
    final float level;
    final int downMs;
    final int upMs;
    final boolean stop;
    /** How far above level the music swells in the voice's pauses; 0 holds the level. */
    final float breath;

    DjCue(float level, int downMs, int upMs, boolean stop, float breath) {
        this.level = level;
        this.downMs = downMs;
        this.upMs = upMs;
        this.stop = stop;
        this.breath = breath;
    }

    /** The level elapsedMs into a fade of ms from from to to, on an eased (cosine) curve. */
    static float at(float from, float to, long elapsedMs, int ms) {
        double t = Math.max(0, Math.min(1, elapsedMs / (double) ms));
        return (float) (from + (to - from) * (1 - Math.cos(Math.PI * t)) / 2);
    }
}
