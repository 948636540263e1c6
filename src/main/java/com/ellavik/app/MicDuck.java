package com.ellavik.app;

public final class MicDuck {
    private MicDuck() {
    }

    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());
    static final long LINGER_MS = 1500L;
    private static android.media.AudioManager audio;
    private static android.media.AudioFocusRequest request;
    private static volatile boolean held;
    private static volatile boolean asking;
    private static Runnable letGo;

    static void up(android.content.Context context) {
        // Cancelling a pending delayed release lets up() shortly after down() keep the focus
        // rather than drop it and ask again.
        if (letGo != null) {
            MAIN.removeCallbacks(letGo);
            letGo = null;
        }
        // AudioFocusRequest needs API 26. Below that, nothing is requested and holding() stays
        // false.
        if (held || android.os.Build.VERSION.SDK_INT < 26) return;
        if (audio == null) audio = (android.media.AudioManager) context.getApplicationContext().getSystemService(android.content.Context.AUDIO_SERVICE);
        if (audio == null) return;
        if (request == null) {
            // Transient focus that may duck lets other audio keep playing more quietly. Focus
            // changes are ignored.
            request = new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setOnAudioFocusChangeListener(change -> {
                })
                .build();
        }
        // holding() reports true for 1 s after each request, even if the request was denied.
        asking = true;
        held = audio.requestAudioFocus(request) == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        MAIN.postDelayed(() -> asking = false, 1000);
    }

    public static boolean holding() {
        return held || asking;
    }

    /**
     * Release waits LINGER_MS (1.5 s). A second down() while a release is pending does not extend
     * the wait.
     */
    static void down(android.content.Context context) {
        if (!held) return;
        if (letGo != null) return;
        letGo = () -> {
            letGo = null;
            release();
        };
        MAIN.postDelayed(letGo, LINGER_MS);
    }

    private static void release() {
        if (!held) return;
        held = false;
        if (audio != null && request != null && android.os.Build.VERSION.SDK_INT >= 26) {
            audio.abandonAudioFocusRequest(request);
        }
    }

}
