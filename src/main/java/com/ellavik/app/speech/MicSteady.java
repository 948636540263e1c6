/*
 * Debounces a stream of open-zone counts into a steady presence flag. Each update records open and
 * close edges and crowd times, then person() decides the raw wish: two or more zones, or recent
 * crowding, engage at once. A single zone engages only after staying open for engageMs, and never
 * while cycling(). Steady rises at once but falls only after RELEASE_MS of disagreement, and
 * pendingInMs reports that wait.
 */
package com.ellavik.app.speech;

final class MicSteady {
    static final long ENGAGE_MS = 1500;
    static final long QUIET_ENGAGE_MS = 400;
    static final long SAMPLER_GAP_MS = 2500;
    static final int CROWD = 2;
    static final long CROWD_GRACE_MS = 1500;
    static final long RELEASE_MS = 800;
    static final long BASELINE_WINDOW_MS = 60000;
    static final int BASELINE_RUNS = 3;

    private long openedAt = 0;
    private boolean anyOpen = false;
    private boolean crowded = false;
    private boolean steady = false;
    private long disagreedAt = 0;
    private boolean primed = false;
    /**
     * Halfway to Long.MIN_VALUE, so now minus it cannot overflow and reads as long ago. person()
     * treats it as never crowded.
     */
    private long lastCrowdAt = Long.MIN_VALUE / 2;
    private long lastZeroAt = Long.MIN_VALUE / 2;
    private long closedAt = Long.MIN_VALUE / 2;
    private int quickRepeats = 0;
    private long cycledAt = Long.MIN_VALUE / 2;
    private boolean everCycled = false;
    private long watchingSince = Long.MIN_VALUE / 2;

    /**
     * The first call only primes: it starts the 60 s cycling window and adopts the wish directly.
     * disagreedAt holds the last update that agreed with steady, so with agreement at 1000 and
     * false wishes at 1100 and 1800, steady drops at 1800.
     */
    boolean update(int zones, long now) {
        boolean any = zones > 0;
        if (!any) {
            if (anyOpen) {
                closedAt = now;
            }
            openedAt = now;
        } else if (!anyOpen) {
            openedAt = now;
            sawRunStart(now);
        }
        anyOpen = any;
        crowded = zones >= CROWD;
        if (crowded) {
            lastCrowdAt = now;
        }
        if (!any) {
            lastZeroAt = now;
        }
        if (!primed) {
            watchingSince = now;
        }
        boolean wants = person(now);
        if (!primed) {
            primed = true;
            watchingSince = now;
            steady = wants;
            disagreedAt = now;
            return wants;
        }
        if (wants == steady) {
            disagreedAt = now;
        } else if (wants) {
            steady = true;
            disagreedAt = now;
        } else if (now - disagreedAt >= RELEASE_MS) {
            steady = false;
            disagreedAt = now;
        }
        return steady;
    }

    private boolean person(long now) {
        if (crowded) {
            return true;
        }
        if (lastCrowdAt > Long.MIN_VALUE / 2) {
            if (now - lastCrowdAt <= CROWD_GRACE_MS) {
                return true;
            }
            // Past the grace period, one zone that has stayed open with no zero reading since the
            // last crowd still counts as a person.
            if (anyOpen && lastZeroAt < lastCrowdAt) {
                return true;
            }
        }
        if (cycling(now)) {
            return false;
        }
        return anyOpen && now - openedAt >= engageMs(now);
    }

    private long engageMs(long now) {
        if (!everCycled) {
            return QUIET_ENGAGE_MS;
        }
        return ENGAGE_MS;
    }

    private boolean cycling(long now) {
        if (now - watchingSince < BASELINE_WINDOW_MS) {
            return true;
        }
        return now - cycledAt <= BASELINE_WINDOW_MS;
    }

    /**
     * closedAt starts far in the past, so the first run counts 1. Each reopening within 2500 ms of
     * the previous close adds one, and the third starts a cycling window and raises engage time to
     * 1500 ms.
     */
    private void sawRunStart(long now) {
        if (now - closedAt <= SAMPLER_GAP_MS) {
            quickRepeats++;
        } else {
            quickRepeats = 1;
        }
        if (quickRepeats >= BASELINE_RUNS) {
            cycledAt = now;
            everCycled = true;
        }
    }

    boolean update(boolean loud, long now) {
        return update(loud ? 1 : 0, now);
    }

    boolean steady() {
        return steady;
    }

    /**
     * Returns the ms until steady may change, or -1 before the first update or when no change is
     * pending.
     */
    long pendingInMs(long now) {
        if (!primed) {
            return -1;
        }
        // While cycling, one open zone never engages, so nothing is pending.
        if (anyOpen && !crowded && !steady && !cycling(now)) {
            return Math.max(0, openedAt + engageMs(now) - now);
        }
        if (steady && !person(now)) {
            return Math.max(0, disagreedAt + RELEASE_MS - now);
        }
        return -1;
    }

    /**
     * For example, 2 zones and 3 rows give 5, and zero zones give 0.
     */
    static int counting(int zones, int rowsPerZone) {
        if (zones == 0) {
            return 0;
        }
        return zones + rowsPerZone;
    }
}
