package com.ellavik.app.speech;

/**
 * The level controller's move for the bed: a dB offset from the mix's resting level,
 * capped, and glided so the bed never jumps.
 */
final class BedLevel {
    private BedLevel() {}

    /** The property the level is read from. */
    static final String PROPERTY = "user-data/agent-media/under-level";

    /** Largest move away from the resting level, either way. */
    static final double MAX_MOVE_DB = 40.0;

    /** Time the glide takes to cover the distance to a new goal. */
    static final int GLIDE_MS = 300;

    /** The property as a finite number within ±200, or null. */
    static Double parse(Object property) {
        if (property == null) return null;
        double v = Json.asDouble(property, Double.NaN);
        // v != v catches NaN. ±200 itself is accepted.
        if (v != v || Double.isInfinite(v) || Math.abs(v) > 200) return null;
        return v;
    }

    /**
     * How far from its resting level the controller wants the bed right now, capped to
     * MAX_MOVE_DB: zero with no mix, no resting level or no number yet.
     */
    static double moveDb(BedMix mix, Double controller) {
        if (mix == null || mix.levelDb == null || controller == null) return 0;
        // For example, controller -10 against level -30 moves +20 dB; controller 30 against level
        // -30 would be 60 and is capped at 40.
        return Math.max(-MAX_MOVE_DB, Math.min(MAX_MOVE_DB, controller - mix.levelDb));
    }

    /**
     * Constant-rate glide toward the goal, covering each new distance in GLIDE_MS; a new goal
     * retargets whatever is in flight. The first step snaps to the goal.
     */
    static final class Glide {
        private double at = Double.NaN;
        private double target = Double.NaN;
        private double perMs;

        double step(double blockMs, double goal) {
            // NaN means fresh, so the first step snaps to the goal.
            if (at != at) { at = target = goal; return at; }
            if (goal != target) {
                target = goal;
                // The rate is fixed when the goal changes. For example, 12 dB over 300 ms is 0.04
                // dB/ms; repeating the same goal keeps the rate.
                perMs = Math.abs(target - at) / GLIDE_MS;
            }
            double left = target - at;
            double maxStep = perMs * Math.max(0, blockMs);
            // Lands exactly on the target and never overshoots it.
            at = Math.abs(left) <= maxStep ? target : at + Math.signum(left) * maxStep;
            return at;
        }

        void reset() { at = target = Double.NaN; }
    }
}
