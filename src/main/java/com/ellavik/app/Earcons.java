package com.ellavik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Mutes the media stream for a while so short sound cues are not heard, and
 * restores it afterwards.
 *
 * <p>The stream is left alone when other audio is already playing or when it
 * is already muted. A persisted mark lets a later process undo a mute that
 * was never restored.
 */
final class Earcons {
    private static final int STREAM = AudioManager.STREAM_MUSIC;

    /** Continuous playback for this long while muted ends the mute. */
    static final long PLAYING_MS = 1_000L;
    static final long LINGER_MS = 700L;
    static final long AFTER_READY_MS = 400L;
    /** A mute never lasts longer than this. */
    static final long CAP_MS = 45_000L;
    private static final long POLL_MS = 250L;

    /** Where the "we muted the stream" mark is kept. */
    private static final String PREFS = "ellavik.earcons";
    private static final String KEY = "muted";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static long since;
    private static long playingFor;

    /** True while this class holds the stream muted. */
    private static boolean muted;
    /** The scheduled restore, if any. */
    private static Runnable unhush;
    /** The application context, kept from the last call that passed one. */
    private static Context app;
    /** What the last {@link #hush} did: "on", "music", "muted" or "fail". */
    private static String lastHush = "";

    private Earcons() {}

    /**
     * Mute the stream, unless audio is already playing or the stream is
     * already muted. If already muted by us, only the timer is restarted.
     */
    static void hush(Context ctx) {
        // Cancelling the pending restore first means a hush during release()'s delay keeps the
        // stream muted.
        cancelUnhush();
        if (muted) {
            // Resetting since restarts the CAP_MS clock; the running WATCH chain is left as it is.
            since = System.currentTimeMillis();
            lastHush = "on";
            return;
        }
        app = ctx.getApplicationContext();
        AudioManager audio = audio();
        // Without the audio service nothing is done and lastHush keeps its old value.
        if (audio == null) return;
        try {
            if (audio.isMusicActive()) {
                lastHush = "music";
                return;
            }
            // A mute set elsewhere is not ours to undo, so no mark is written.
            if (audio.isStreamMute(STREAM)) {
                lastHush = "muted";
                return;
            }
            // The mark is written before the mute, so a crash in between
            // still leaves something for recover() to find.
            mark(true);
            audio.adjustStreamVolume(STREAM, AudioManager.ADJUST_MUTE, 0);
        } catch (RuntimeException e) {
            // Clears the mark written just before the mute, since the mute may not have happened.
            mark(false);
            lastHush = "fail";
            return;
        }
        lastHush = "on";
        muted = true;
        since = System.currentTimeMillis();
        playingFor = 0;
        // Removing first keeps a single WATCH chain running.
        MAIN.removeCallbacks(WATCH);
        MAIN.postDelayed(WATCH, POLL_MS);
    }

    /** Restore the stream after {@code afterMs}; a new hush cancels it. */
    static void release(long afterMs) {
        if (!muted) return;
        cancelUnhush();
        final Runnable r = () -> {
            unhush = null;
            restoreNow();
        };
        unhush = r;
        MAIN.postDelayed(r, afterMs);
    }

    static void restoreNow() {
        cancelUnhush();
        MAIN.removeCallbacks(WATCH);
        if (!muted) return;
        // The flag clears before the unmute. If the unmute throws, this process will not retry;
        // only recover() will.
        muted = false;
        AudioManager audio = audio();
        if (audio != null) {
            try {
                audio.adjustStreamVolume(STREAM, AudioManager.ADJUST_UNMUTE, 0);
            } catch (RuntimeException e) {
                // The mark stays, so recover() can try again later.
                return;
            }
        }
        mark(false);
    }

    /** The last hush outcome and whether the stream is muted now. */
    static String state() {
        return (lastHush.isEmpty() ? "none" : lastHush) + "/" + (muted ? "on" : "off");
    }

    /**
     * Undo a mute left behind by an earlier process, if the mark says there
     * is one.
     */
    static void recover(Context ctx) {
        app = ctx.getApplicationContext();
        if (!prefs().getBoolean(KEY, false)) return;
        AudioManager audio = audio();
        if (audio != null) {
            try {
                if (audio.isStreamMute(STREAM)) {
                    audio.adjustStreamVolume(STREAM, AudioManager.ADJUST_UNMUTE, 0);
                }
            } catch (RuntimeException e) {
                // Keep the mark for the next attempt.
                return;
            }
        }
        mark(false);
    }

    private static void mark(boolean on) {
        // commit() writes synchronously, so the mark is stored before the mute call. With no
        // context kept, nothing is written.
        if (app != null) prefs().edit().putBoolean(KEY, on).commit();
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static final Runnable WATCH = Earcons::watch;

    /** Polls while muted: restores on the cap, a lost service, or sustained
     *  playback. */
    private static void watch() {
        if (!muted) return;
        AudioManager audio = audio();
        // The cap is measured from since, which each repeated hush moves forward.
        if (audio == null || System.currentTimeMillis() - since > CAP_MS) {
            restoreNow();
            return;
        }
        // Playing time only builds across consecutive polls, and any silent poll resets it. Four
        // active polls (4 × 250 = 1000ms) end the mute.
        playingFor = audio.isMusicActive() ? playingFor + POLL_MS : 0L;
        if (playingFor >= PLAYING_MS) {
            restoreNow();
        } else {
            MAIN.postDelayed(WATCH, POLL_MS);
        }
    }

    private static void cancelUnhush() {
        if (unhush != null) {
            MAIN.removeCallbacks(unhush);
            unhush = null;
        }
    }

    private static AudioManager audio() {
        return app == null ? null
            : (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }
}
