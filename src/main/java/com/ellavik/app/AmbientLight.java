/*
 * Smooths ambient light into a level from 0 to 1. next() brightens at once, but the first clearly
 * darker reading starts a timer, and the level drops only after DIM_AFTER_MS, to the brightest
 * darker level seen meanwhile. dueAt() tells the caller when that drop may land, and reset()
 * forgets all state.
 */
package com.ellavik.app;

/**
 * Turns raw lux readings into a level between 0 and 1.
 *
 * Rises apply at once; falls are held back and only land, on the brightest
 * level seen meanwhile, after DIM_AFTER_MS. In between NIGHT_LUX and DAY_LUX
 * the level follows a log scale raised to CURVE.
 */
final class AmbientLight {
    static final float NIGHT_LUX = 5f;
    static final float DAY_LUX = 3000f;
    static final double CURVE = 1.4;

    /**
     * A fall of less than one step is not treated as a fall.
     */
    static final float STEP = 0.02f;

    /**
     * Wait this long before getting darker.
     */
    static final long DIM_AFTER_MS = 4000;

    private float current = -1f;
    private long lowerSince = -1L;
    private float lowerMax;

    static float level(float lux) {
        // NaN also fails lux > NIGHT_LUX, so it maps to 0.
        if (!(lux > NIGHT_LUX)) return 0f;
        if (lux >= DAY_LUX) return 1f;
        // Example: 55 lux gives t = ln 11 / ln 600, about 0.375, and 0.375 raised to 1.4 is about
        // 0.25.
        double t = Math.log(lux / NIGHT_LUX) / Math.log(DAY_LUX / NIGHT_LUX);
        return (float) Math.pow(t, CURVE);
    }

    /**
     * The level to use after a reading of lux taken at now.
     */
    float next(float lux, long now) {
        float target = level(lux);
        // A first reading, or one no more than STEP below current, cancels any pending dim; this
        // branch only ever raises current.
        if (current < 0f || target >= current - STEP) {
            if (current < 0f || target > current) current = target;
            lowerSince = -1L;
            return current;
        }
        if (lowerSince < 0L) {
            lowerSince = now;
            lowerMax = target;
            return current;
        }
        // Example: with current 0.5, targets 0.2 at 0 ms and 0.3 at 4000 ms set current to 0.3.
        lowerMax = Math.max(lowerMax, target);
        if (now - lowerSince >= DIM_AFTER_MS) {
            current = lowerMax;
            lowerSince = -1L;
        }
        return current;
    }

    float current() {
        return current;
    }

    /** -1 when there is no dim waiting. */
    long dueAt() {
        return lowerSince < 0L ? -1L : lowerSince + DIM_AFTER_MS;
    }

    void reset() {
        current = -1f;
        lowerSince = -1L;
    }
}
