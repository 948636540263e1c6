/*
 * Holds a partial wake lock while a reply is due to play. The lock is released two seconds after
 * the last hold(false) unless hold(true) cancels the release first. All posting goes through one
 * Handler, and the on flag records the latest wish.
 */
package com.ellavik.app.speech;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

/**
 * Keeps the phone awake while a reply is due to play, fetch and synthesis gaps included, which
 * the player's own wake mode does not cover. hold() is cheap and may be called as often as
 * anything changes; a release lingers briefly so back-to-back clips keep one hold.
 */
final class SpeechWake {
    static final long LINGER_MS = 2000;
    /** The longest a hold lasts without being renewed. */
    static final long MAX_MS = 10 * 60_000L;

    private final PowerManager.WakeLock lock;
    private final Handler handler;
    private final Runnable letGo;
    private boolean on;

    SpeechWake(Context context, Handler handler) {
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the lock is null and hold does nothing.
        this.lock = pm == null ? null : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ellavik:speech");
        // Not reference-counted, so one release lets go however many acquires came before.
        if (lock != null) lock.setReferenceCounted(false);
        this.handler = handler;
        this.letGo = () -> {
            if (!on && lock != null && lock.isHeld()) lock.release();
        };
    }

    void hold(boolean want) {
        // Repeating the current wish returns at once, which keeps frequent calls cheap.
        if (lock == null || want == on) return;
        on = want;
        // Removing a pending release means a hold(true) within the linger keeps the existing lock.
        handler.removeCallbacks(letGo);
        // The timeout makes the lock drop after MAX_MS even if no release ever runs.
        if (want) lock.acquire(MAX_MS);
        else handler.postDelayed(letGo, LINGER_MS);
    }
}
