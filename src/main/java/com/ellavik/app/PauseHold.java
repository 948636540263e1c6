package com.ellavik.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ellavik.app.speech.SpeechService;

/**
 * Whether the phone pauses the agent by holding audio focus, or leaves it
 * running.
 */
final class PauseHold {
    private PauseHold() {}

    private static AudioManager audio;
    private static AudioFocusRequest request;
    private static boolean held;

    /** How long a hold lasts before it lapses on its own. */
    static final long LAPSE_MS = 3000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final Runnable LAPSE = PauseHold::abandon;
    private static boolean yielded;   // lost focus to someone else: do not grab it back

    /**
     * @return whether the focus is held when this returns. Caller may demand a
     *         hold that is refused -- there is then nothing it must suppress.
     */
    static boolean set(Context context, boolean want) {
        // AudioFocusRequest needs API 26, so on older devices nothing is ever held and this always
        // returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        MAIN.removeCallbacks(LAPSE); // a new set replaces any pending lapse
        // Do not grab focus while speech is playing on the device.
        if (!want) yielded = false;
        boolean speaking = false;
        // The short-circuit means playback is checked only when a hold is wanted. A
        // RuntimeException counts as not speaking.
        try { speaking = want && SpeechService.playing(); } catch (RuntimeException e) { /* not initialised */ }
        switch (PauseHoldRules.next(want, held, yielded, speaking)) {
            // held takes the result of the grant, so a refused request leaves it false.
            case REQUEST: held = requestNow(context); break;
            case ABANDON: abandon(); break;
            case NONE:    break;
        }
        // Every call that ends with focus held re-arms a 3000 ms lapse. The caller must call
        // set(true) again within LAPSE_MS to keep the hold, or abandon runs on the main thread.
        if (held) MAIN.postDelayed(LAPSE, LAPSE_MS);
        return held;
    }

    private static boolean requestNow(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false; // AudioFocusRequest needs API 26
        // The AudioManager and the request are built once and reused, because abandon must release
        // the same request object that was granted.
        if (audio == null) {
            audio = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
        if (audio == null) return false;
        if (request == null) {
            request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setOnAudioFocusChangeListener(PauseHold::onChange, MAIN)
                .build();
        }
        return audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private static void abandon() {
        MAIN.removeCallbacks(LAPSE);
        // Safe to run twice, since the lapse and an explicit release can both reach this point.
        if (!held) return;
        held = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audio != null && request != null) {
            audio.abandonAudioFocusRequest(request);
        }
    }

    /**
     * Only a permanent loss is handled here. Transient losses leave held unchanged.
     */
    private static void onChange(int change) {
        // On a permanent loss, let go and do not claw focus back.
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            abandon();
            // Stays set until a set(false) call clears it, so until then later set(true) calls
            // never request focus again.
            yielded = true;
        }
    }
}
