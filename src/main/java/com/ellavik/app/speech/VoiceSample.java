/*
 * Plays a short spoken sample of a voice: on one background thread it synthesizes the text into a
 * cache file, then plays that file with a MediaPlayer and reports the outcome through Done. A
 * generation counter, guarded by the class lock, ties each request to its clip. Every play and
 * every stop raises the counter, so a synthesis that finishes after a newer request drops its clip
 * instead of playing it. At most one player is held at a time, and stopLocked, which releases it
 * and deletes its clip, is only called with the class lock held.
 */
package com.ellavik.app.speech;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VoiceSample {
    private static final String TAG = "EllavikVoiceSample";
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "voice-sample");
        t.setDaemon(true);
        return t;
    });
    private static MediaPlayer playing;
    /** The clip that playing plays, deleted when it is stopped. */
    private static File playingClip;
    /**
     * A worker compares its own copy against this value under the lock to learn whether its
     * request is still the latest.
     */
    private static int generation;

    public interface Done {
        void started();

        void failed(String reason);
    }

    public static void play(Context context, String voice, String text, String fallbackVoice,
                            Done done) {
        Context app = context.getApplicationContext();
        int myGeneration;
        synchronized (VoiceSample.class) {
            myGeneration = ++generation;
            // Any sample already playing is stopped before the new one is synthesized, so two
            // samples never overlap.
            stopLocked();
        }
        WORK.execute(() -> {
            // The generation in the name keeps the clips of overlapping requests apart; request 3,
            // for example, writes voice-sample-3.clip.
            File clip = new File(app.getCacheDir(), "voice-sample-" + myGeneration + ".clip");
            try {
                PhoneVoice.start(app);
                if (EdgeVoice.is(voice)) {
                    try {
                        EdgeVoice.synthesize(text, voice, clip, () -> true);
                    } catch (Exception e) {
                        // Fall back to the phone's own voice so the sample still plays.
                        Log.w(TAG, "Microsoft failed for the sample: " + e);
                        PhoneVoice.synthesize(text, fallbackVoice, clip);
                    }
                } else {
                    PhoneVoice.synthesize(text, voice, clip);
                }
                synchronized (VoiceSample.class) {
                    // A newer play or a stop arrived during synthesis, so this clip is deleted
                    // unheard and done is never called.
                    if (myGeneration != generation) {
                        clip.delete();
                        return;
                    }
                    MediaPlayer mp = new MediaPlayer();
                    // Stored before it is prepared, so a clip that cannot be played still releases
                    // its player below, and a stop deletes the clip.
                    playing = mp;
                    playingClip = clip;
                    mp.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    mp.setDataSource(clip.getPath());
                    mp.setOnCompletionListener(m -> {
                        synchronized (VoiceSample.class) {
                            // A newer sample may already have replaced this player, so the field
                            // is cleared only while it still holds this one.
                            if (playing == m) playing = null;
                        }
                        m.release();
                        clip.delete();
                    });
                    mp.prepare();
                    mp.start();
                }
                done.started();
            } catch (Exception e) {
                synchronized (VoiceSample.class) {
                    // Only the current request's player is torn down, so a stale request that
                    // fails cannot stop a newer sample.
                    if (myGeneration == generation) stopLocked();
                }
                clip.delete();
                done.failed(String.valueOf(e));
            }
        });
    }

    public static synchronized void stop() {
        // Raising the generation here also cancels a sample that is still being synthesized.
        generation++;
        stopLocked();
    }

    private static void stopLocked() {
        MediaPlayer old = playing;
        playing = null;
        // A stopped player never completes, so its clip is deleted here.
        if (playingClip != null) playingClip.delete();
        playingClip = null;
        if (old != null) {
            try {
                old.stop();
            } catch (IllegalStateException ignored) {
                // Not in a stoppable state; it is released all the same.
            }
            old.release();
        }
    }

    private VoiceSample() {}
}
