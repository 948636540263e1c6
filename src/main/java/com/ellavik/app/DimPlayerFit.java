package com.ellavik.app;

/**
 * The dimmed player's key rows, fitted to the screen width.
 *
 * <p>Gaps shrink first, down to their minimum; only then are the free
 * (unpinned) keys scaled down. Pinned keys keep their width. Pure arithmetic,
 * a function of the available width alone.
 */
final class DimPlayerFit {
    /** Free keys are raised back to this (or their own width, if smaller)
     *  whenever the row still fits with its minimum gaps. */
    static final float MIN_KEY_DP = 40f;
    /** Width of the second row's outer keys. */
    static final float SECOND_KEY_DP = 40f;
    /** Smallest width given to the second row's middle target. */
    static final float SPEED_MIN_DP = 48f;
    /** Gap limits on each side of a key in the main row. */
    static final float MAIN_MIN_GAP_DP = 3f;
    static final float MAIN_MAX_GAP_DP = 13f;
    /** Gap limits on each side of a key in the second row. */
    static final float SECOND_MIN_GAP_DP = 3f;
    static final float SECOND_MAX_GAP_DP = 6f;
    /** Pad at each end of a row. */
    static final float EDGE_DP = 12f;
    /** The main row's five key widths. */
    static final float[] MAIN_DP = {48, 56, 68, 56, 48};

    private DimPlayerFit() {}

    static final class Row {
        final float[] sizes;
        final float gap;
        /** sizes plus every gap, as the row lays itself out. */
        final float total;

        Row(float[] sizes, float gap) {
            this.sizes = sizes;
            this.gap = gap;
            float t = 0f;
            // Each key carries a gap on both sides, so the total is the key widths plus 2·n gaps.
            // For the main row at a 13dp gap that is 276 + 10·13 = 406.
            for (float s : sizes) t += s + 2f * gap;
            this.total = t;
        }
    }

    /** Width left between the insets, minus the pad at both ends. */
    static float available(float widthDp, float leftDp, float rightDp) {
        // Negative insets count as zero. For example, 360 wide with no insets leaves 336.
        return Math.max(0f, widthDp - Math.max(0f, leftDp) - Math.max(0f, rightDp) - 2f * EDGE_DP);
    }

    /**
     * Fit the row into {@code availableDp}. If the keys fit with at least the
     * minimum gaps they keep their widths; otherwise the unpinned keys are
     * scaled down, and when even that leaves no room for the minimum gaps the
     * gaps are allowed to go to zero.
     */
    static Row fit(float availableDp, float[] widths, boolean[] pinned, float minGapDp, float maxGapDp) {
        int n = widths.length;
        // An empty row gets no keys, no gap and a total of 0.
        if (n == 0) return new Row(new float[0], 0f);
        float pinnedSum = 0f;
        float freeSum = 0f;
        for (int i = 0; i < n; i++) {
            if (pinned != null && pinned[i]) {
                pinnedSum += widths[i];
            } else {
                freeSum += widths[i];
            }
        }
        float slack = availableDp - (pinnedSum + freeSum);
        // Two gaps per key. The main row has 10 gaps, so it needs 30dp of minimum gap and fits
        // unscaled from 276 + 30 = 306.
        float gaps = n * 2;
        float minGaps = gaps * minGapDp;
        if (slack >= minGaps) {
            // The gap takes an even share of the slack, capped at the maximum. At 336 the slack is
            // 60, giving a 6dp gap.
            return new Row(widths.clone(), Math.min(maxGapDp, slack / gaps));
        }
        // Room the free keys share: what is left after the minimum gaps, or,
        // if nothing is, the whole width with the gaps dropped.
        float room = availableDp - pinnedSum;
        float roomAfterGaps = room - minGaps;
        // With no free keys, or no width left after the minimum gaps, the gap floor drops to 0 so
        // the gap clamp below can reach zero.
        if (roomAfterGaps > 0f && freeSum > 0f) {
            room = roomAfterGaps;
        } else {
            minGapDp = 0f;
        }
        // The scale is kept within 0..1, so keys never grow. Main row at 290: room is 290 − 30 =
        // 260, and 260/276 ≈ 0.942.
        float fraction = freeSum > 0f ? Math.max(0f, Math.min(1f, room / freeSum)) : 1f;
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            out[i] = pinned != null && pinned[i] ? widths[i] : widths[i] * fraction;
        }
        // Raise the free keys back to the key floor if the row still fits
        // that way.
        float floored = 0f;
        for (int i = 0; i < n; i++) {
            floored += pinned != null && pinned[i] ? out[i] : Math.max(out[i], Math.min(MIN_KEY_DP, widths[i]));
        }
        // The floor is min(MIN_KEY_DP, own width), so a key narrower than 40 is never raised above
        // it. The 0.001 absorbs float rounding.
        if (floored + gaps * minGapDp <= availableDp + 0.001f) {
            for (int i = 0; i < n; i++) {
                if (pinned == null || !pinned[i]) out[i] = Math.max(out[i], Math.min(MIN_KEY_DP, widths[i]));
            }
        }
        float used = 0f;
        for (float w : out) used += w;
        // The share can be negative when the keys overrun. The clamps below hold it within the
        // floor and the maximum, and never under 0.
        float gap = Math.min(maxGapDp, (availableDp - used) / gaps);
        gap = Math.max(minGapDp, Math.min(maxGapDp, gap));
        return new Row(out, Math.max(0f, gap));
    }

    static Row main(float availableDp) {
        return fit(availableDp, MAIN_DP, null, MAIN_MIN_GAP_DP, MAIN_MAX_GAP_DP);
    }

    /**
     * The second row: 40dp keys around a middle target of at least
     * {@link #SPEED_MIN_DP}. The middle one is pinned; only the keys around it
     * are scaled. Five keys put it in the centre, four put it second.
     */
    static Row second(float availableDp, float middleDp, boolean fiveKeys) {
        // The middle target is never narrower than SPEED_MIN_DP, whatever is passed.
        float mid = Math.max(SPEED_MIN_DP, middleDp);
        float[] widths = fiveKeys
            ? new float[] {SECOND_KEY_DP, SECOND_KEY_DP, mid, SECOND_KEY_DP, SECOND_KEY_DP}
            : new float[] {SECOND_KEY_DP, mid, SECOND_KEY_DP, SECOND_KEY_DP};
        boolean[] pinned = fiveKeys
            ? new boolean[] {false, false, true, false, false}
            : new boolean[] {false, true, false, false};
        return fit(availableDp, widths, pinned, SECOND_MIN_GAP_DP, SECOND_MAX_GAP_DP);
    }
}
