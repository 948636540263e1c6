package com.ellavik.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Waits out the device's own screen timeout before starting the screen sleep.
 *
 * The wait is the device's own timeout minus LEAD. Below MIN_TIMEOUT the device
 * is left untouched; at or above NEVER the device never sleeps on its own, and
 * neither do we.
 */
final class AutoBlack {
    private AutoBlack() {}

    static final long LEAD_MS = 5_000L;
    static final long MIN_TIMEOUT_MS = 10_000L;
    static final long NEVER_MS = 1_860_000L;

    /**
     * The wait before the sleep, given the device's own timeout:
     * timeout minus LEAD, or -1 to leave the device untouched (timeout
     * unknown, at-or-above NEVER, or below MIN_TIMEOUT).
     */
    static long waitFor(long timeoutMs) {
        // For a 30_000 timeout the wait is 25_000, and for 10_000 it is 5_000. For 9_999, -1 or
        // 1_860_000 the wait is -1.
        if (timeoutMs < MIN_TIMEOUT_MS || timeoutMs >= NEVER_MS) return -1L;
        return timeoutMs - LEAD_MS;
    }

    // One main handler and one runnable, re-posted per event; the timeout rides
    // in a field for the runnable.
    private static Handler main;
    private static Activity activity;
    private static long timeoutMs;

    private static Handler main() {
        if (main == null) main = new Handler(Looper.getMainLooper());
        return main;
    }

    /**
     * The wait can outlast focus, covers and the gate, so each is checked again here.
     */
    private static final Runnable fire = () -> {
        Activity a = activity;
        // Stay down when the activity is gone, unfocused, or already covered.
        if (a == null || a.isFinishing() || !a.hasWindowFocus() || ScreenSleep.covered()) return;
        // The gate is enforced again at the moment of the act.
        if (ScreenSleep.allowed(a)) ScreenSleep.start(a, timeoutMs);
    };

    /**
     * Cancels the pending wait, then arms a new one - or cancels only, when the
     * gate is down, a cover is up, or the device's timeout is out of range.
     */
    static void poke(Activity a) {
        // The wait is cancelled first, so at most one fire is ever pending and every poke restarts
        // it, even one that then arms nothing.
        main().removeCallbacks(fire);
        activity = a;
        if (ScreenSleep.covered() || !ScreenSleep.allowed(a)) return;
        int timeout;
        try {
            // A missing setting reads as -1, which waitFor rejects. A failed read leaves nothing
            // armed.
            timeout = Settings.System.getInt(a.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, -1);
        } catch (Exception e) {
            return;
        }
        long wait = waitFor(timeout);
        if (wait < 0) return;
        // The timeout is stored only when armed, because fire passes it on to ScreenSleep.start.
        timeoutMs = timeout;
        main().postDelayed(fire, wait);
    }

    /** Nothing may fire until the next poke. */
    static void stop() {
        main().removeCallbacks(fire);
        activity = null;
    }
}
