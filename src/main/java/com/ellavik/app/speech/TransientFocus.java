/*
 * Asks Android for transient audio focus for one spoken reply and relays the system's focus
 * changes to an Owner. A static speaking flag, shared by every instance, is raised when an
 * instance starts wanting focus and lowered when it stops, and each change is pushed to registered
 * Watchers. The expected order is want(true), possibly resume() after a short interruption, then
 * release() or want(false). Below Android O no request is built, so focus is never asked for and
 * the Owner hears nothing, though the speaking flag still flips.
 */
package com.ellavik.app.speech;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The spoken reply's transient hold on audio focus. While a reply wants it, the app's music
 * players duck under it instead of handling focus themselves (speaking()); what other apps do to
 * the focus reaches the reply's Owner on its handler.
 */
final class TransientFocus {

    /** Told when speaking changes; it re-reads speaking() itself. */
    interface Watcher {
        void speaking(boolean on);
    }

    /** The reply's side: a loss (permanent: only duck; else pause), the grant, and the regain. */
    interface Owner {
        void lost(boolean permanent);

        void granted();

        void regained();
    }

    /**
     * Copy-on-write lets watchers add or remove themselves while speaking(boolean) loops over them
     * without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Watcher> watchers = new CopyOnWriteArrayList<>();
    private static volatile boolean speaking;

    static void watch(Watcher w) {
        watchers.add(w);
    }

    static void unwatch(Watcher w) {
        watchers.remove(w);
    }

    /** Whether a spoken reply holds or wants its transient focus. */
    static boolean speaking() {
        return speaking;
    }

    /**
     * Repeated values are dropped, so watchers hear each on/off transition once.
     */
    private static void speaking(boolean on) {
        if (speaking == on) return;
        speaking = on;
        for (Watcher w : watchers) w.speaking(on);
    }

    private final AudioManager audio;
    private final Owner owner;
    private final AudioFocusRequest request;
    /**
     * Gates changed(), so focus callbacks that arrive after the reply gave focus up are ignored.
     */
    private boolean wanted;
    /**
     * Set only by a transient loss; cleared when focus comes back or is given up.
     */
    private volatile boolean interrupted;

    TransientFocus(Context context, Handler handler, Owner owner) {
        this.audio = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.owner = owner;
        // The focus listener runs on the given handler, so Owner callbacks caused by system
        // changes arrive on that handler's thread.
        this.request = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? null
            : new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(this::changed, handler)
                .build();
    }

    /** The reply wants to be heard (or no longer does): the focus is asked for or given back. */
    void want(boolean on) {
        // A repeat of the current value does nothing, so release() after want(false) abandons
        // nothing twice.
        if (on == wanted) return;
        wanted = on;
        if (on) {
            // The music ducks first, so nothing plays over the reply while focus is asked for.
            speaking(true);
            ask();
        } else {
            if (request != null && audio != null) audio.abandonAudioFocusRequest(request);
            // Clearing it here makes the next want(true) report granted, not regained.
            interrupted = false;
            speaking(false);
        }
    }

    /** Whether another app took the focus for a while and the reply waits for it. */
    boolean interrupted() {
        return interrupted;
    }

    /** The user resumed: an interrupted reply asks for the focus again. */
    void resume() {
        // Only a reply that still wants focus and lost it for a while asks again; otherwise focus
        // is either held or unwanted.
        if (wanted && interrupted) ask();
    }

    void release() {
        want(false);
    }

    private void ask() {
        if (request == null || audio == null) return;
        // When the system refuses, the Owner gets no call and wanted stays true.
        if (audio.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return;
        // After an interruption the grant counts as a regain, so the Owner resumes rather than
        // starting fresh.
        if (interrupted) {
            interrupted = false;
            owner.regained();
        } else {
            owner.granted();
        }
    }

    private void changed(int change) {
        if (!wanted) return;
        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS:
            // A permanent loss and a duck request both reach the Owner as lost(true); interrupted
            // stays unset, so resume() will not ask again.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                owner.lost(true);
                break;
            // A short loss marks the reply interrupted, so the next gain or resume() reports
            // regained.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                interrupted = true;
                owner.lost(false);
                break;
            // A gain delivers the same granted or regained choice that ask() makes.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (interrupted) {
                    interrupted = false;
                    owner.regained();
                } else {
                    owner.granted();
                }
                break;
            default:
                break;
        }
    }
}
