/*
 * Holds transient, duck-allowing audio focus for assistant speech on Android O and later, with all
 * state kept in static fields. up() requests focus and cancels any pending release. down()
 * schedules the release after LINGER_MS, so an up() within that time keeps the existing focus
 * without a new request.
 */
package com.ellavik.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class MicDuck {
    private MicDuck() {
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final long LINGER_MS = 1500L;
    private static AudioManager audio;
    private static AudioFocusRequest request;
    private static volatile boolean held;
    private static volatile boolean asking;
    private static Runnable letGo;

    static void up(Context context) {
        if (letGo != null) {
            MAIN.removeCallbacks(letGo);
            letGo = null;
        }
        // AudioFocusRequest only exists from API 26, and focus already held is simply kept.
        if (held || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (audio == null) audio = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        if (request == null) {
            request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setOnAudioFocusChangeListener(change -> {
                })
                .build();
        }
        // For one second after each request, holding() reports true even if focus was denied.
        asking = true;
        held = audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        MAIN.postDelayed(() -> asking = false, 1000);
    }

    public static boolean holding() {
        return held || asking;
    }

    static void down(Context context) {
        if (!held) return;
        // A pending release is not rescheduled, so the 1500 ms counts from the first down().
        if (letGo != null) return;
        letGo = () -> {
            letGo = null;
            release();
        };
        MAIN.postDelayed(letGo, LINGER_MS);
    }

    /**
     * Running on the main looper, this gives focus back only if up() did not cancel it first.
     */
    private static void release() {
        if (!held) return;
        held = false;
        if (audio != null && request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audio.abandonAudioFocusRequest(request);
        }
    }

}
