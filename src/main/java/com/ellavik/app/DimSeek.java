package com.ellavik.app;

/**
 * The dimmed seek strip's gesture capture.
 *
 * <p>A touch becomes a drag only once it has moved past the slop mostly
 * horizontally; a mostly vertical move past the slop gives the touch up.
 * While dragging, positions are reported only when they have moved far
 * enough and enough time has passed since the last one.
 */
final class DimSeek {
    /** Smallest change in fraction worth reporting during a drag. */
    static final float SEND_STEP = 0.004f;
    /** Smallest time between two reports during a drag. */
    static final long SEND_MS = 60L;

    /**
     * PENDING means down but undecided. DEAD is a touch given up to a vertical move, and it stays
     * so until the next down.
     */
    private enum State { IDLE, PENDING, DRAG, DEAD }

    private final float slop;

    private State state = State.IDLE;
    private float downX, downY;
    /** The fraction the handle is showing. */
    private float at = -1f;
    private float sent = -1f;
    private long sentAt;

    DimSeek(float slopPx) {
        this.slop = slopPx;
    }

    /** A finger landed on the strip; it is not a drag yet. */
    void down(float x, float y) {
        this.state = State.PENDING;
        this.downX = x;
        this.downY = y;
        // at() reads -1 until this touch reports a position.
        this.at = -1f;
        this.sent = -1f;
        this.sentAt = 0L;
    }

    /** Returns the fraction to seek to now, or -1 when there is nothing to
     *  send. The caller passes the strip's current bounds. */
    float move(float x, float y, float left, float right, long now) {
        if (state == State.PENDING) {
            float dx = Math.abs(x - downX);
            float dy = Math.abs(y - downY);
            // A tie between dx and dy counts as horizontal.
            if (dx > slop && dx >= dy) {
                state = State.DRAG;
            } else {
                // Within the slop the touch stays pending; a mostly vertical move past it ends the
                // touch.
                if (dy > slop) state = State.DEAD;
                return -1f;
            }
        }
        if (state != State.DRAG) return -1f;
        at = along(x, left, right);
        // The first drag position is always sent. After that both the step and the interval must
        // pass, e.g. 0.004 of a 500px strip is 2px.
        boolean send = sent < 0f
            || (Math.abs(at - sent) >= SEND_STEP && now - sentAt >= SEND_MS);
        if (!send) return -1f;
        sent = at;
        sentAt = now;
        return at;
    }

    /** The seek to send at lift, for a tap or a drag. A touch given up to a
     *  vertical move, or none at all, returns -1. */
    float up(float x, float left, float right) {
        State was = state;
        state = State.IDLE;
        // A pending touch counts as a tap and seeks to the lift point. DEAD and IDLE send nothing.
        if (was != State.PENDING && was != State.DRAG) return -1f;
        return at = along(x, left, right);
    }

    /** Drops the touch and reports whether it was a drag. Does not seek. */
    boolean cancel() {
        boolean dragging = state == State.DRAG;
        // at is kept, so at() still shows the last position.
        state = State.IDLE;
        return dragging;
    }

    boolean dragging() {
        return state == State.DRAG;
    }

    float at() {
        return at;
    }

    /**
     * Where along the strip, as a fraction clamped to 0..1. A zero-width or
     * inverted strip gives 0.
     */
    static float along(float x, float left, float right) {
        if (right <= left) return 0f;
        float f = (x - left) / (right - left);
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    /** Index of the entry nearest {@code value}, or -1 when the table is
     *  empty. On a tie the earlier entry wins. */
    static int nearest(float value, float[] table) {
        int best = -1;
        float bestDiff = Float.MAX_VALUE;
        for (int i = 0; i < table.length; i++) {
            float diff = Math.abs(table[i] - value);
            // Strict less-than keeps the earlier entry on a tie.
            if (diff < bestDiff) {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }

    /**
     * The table entry nearest {@code value}. Negative values and an empty
     * table leave the value as it is.
     */
    static float snap(float value, float[] table) {
        // Negative values, such as the -1 "nothing to send", pass through unchanged.
        if (value < 0f) return value;
        int i = nearest(value, table);
        return i < 0 ? value : table[i];
    }
}
