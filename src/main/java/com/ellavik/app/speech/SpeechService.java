/*
 * Android foreground service that builds the music, book, handoff and spoken-reply players, wraps
 * each in an MpvServer and attaches that to the matching SpeechFrames channel. The static methods
 * let the rest of the app query and steer the reply player through the volatile speech field. That
 * field is set in onCreate and cleared in onDestroy. Song changes are posted from a single
 * background executor to the current speech server. sync starts or stops the service to match the
 * enabled preference.
 */
package com.ellavik.app.speech;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ellavik.app.Lang;
import com.ellavik.app.R;

/**
 * Owns the players the frame channels drive: the spoken-reply, music, book and handoff players,
 * each wrapped in an MpvServer that its channel applies frames through and reports. It runs while the frame
 * channels are enabled; frames held before it ran drain into the players once they attach.
 */
public class SpeechService extends Service {
    private static final String TAG = "EllavikSpeech";
    static final String CHANNEL = "speech";
    private static final int NOTE_ID = 5919233;

    private Media3Music music;
    private Media3Music book;
    private HandoffMusic handoff;
    /**
     * Static and volatile because the static queries below read it from other threads.
     */
    private static volatile Media3Speech speech;
    private static volatile long soundedAt;
    private static final long SOUNDING_MS = 1500;
    /**
     * A single thread keeps song reports in the order they were made.
     */
    private static final ExecutorService SONG_REPORTS = Executors.newSingleThreadExecutor();
    /** How the music gives way while a reply talks over it. */
    static final DjCue DJ = new DjCue(0.3f, 600, 1200, false, 0.15f);

    /** The frame cursors and the switch of the frame channels. */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("speech", Context.MODE_PRIVATE);
    }

    /** Whether the frame channels are on; they are unless turned off. */
    static boolean enabled(Context c) {
        return prefs(c).getBoolean("enabled", true);
    }

    static void sync(Context c) {
        sync(c, false);
    }

    /** Runs the service while the channels are enabled, and stops it when they are not. */
    static void sync(Context c, boolean woken) {
        Intent i = new Intent(c, SpeechService.class);
        try {
            // startForegroundService requires startForeground soon after; onStartCommand makes
            // that call.
            if (enabled(c)) ContextCompat.startForegroundService(c, i);
            else c.stopService(i);
        } catch (RuntimeException e) {
            // Android refuses a start from the background; the next frame or wake tries again.
            Log.w(TAG, "not started" + (woken ? " on wake" : "") + ": " + e);
        }
    }

    /** The players' channels that exist take their names in the current language. */
    public static void renameChannels(Context c) {
        MusicSession.renameChannel(c);
        Lang.renameChannel(c, CHANNEL, R.string.channel_speech);
        Lang.renameChannel(c, "radio", R.string.channel_radio);
    }

    /** Steps the spoken reply's speed; whether a change was handed to a speaking player. */
    public static boolean speedStep(boolean faster, int steps) {
        Media3Speech s = speaking();
        if (s == null) return false;
        s.speedStep(faster, steps);
        return true;
    }

    /** Puts the spoken reply's speed back to normal; whether a player took it. */
    public static boolean speedReset() {
        Media3Speech s = speaking();
        if (s == null) return false;
        s.speedReset();
        return true;
    }

    /** Whether a spoken reply is playing on the device: one is up and not paused, or sounded
     *  within the last SOUNDING_MS (the gap while the next clip loads). */
    public static boolean playing() {
        Media3Speech s = speaking();
        // A paused player still counts as playing shortly after it sounded: paused at 10000 with
        // soundedAt 9200 gives 800 < 1500.
        return s != null && (!s.paused() || SystemClock.elapsedRealtime() - soundedAt < SOUNDING_MS);
    }

    /** The speech player while it holds a reply. */
    private static Media3Speech speaking() {
        Media3Speech s = speech;
        // An idle player counts as no player.
        return s == null || s.idle() ? null : s;
    }

    /** Told each time the reply player starts sounding. */
    static void sounding() {
        soundedAt = SystemClock.elapsedRealtime();
    }

    /** Whether hands-free listening takes a headset key. No part of the app claims the key, so a
     *  press is always the reply's. */
    static boolean takeHandsFreeKey() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Media3Music.Log log = line -> Log.i(TAG, line);
        music = new Media3Music(this, log);
        book = new Media3Music(this, log, true);
        handoff = new HandoffMusic(this, log::line);
        PhoneVoice.start(this);
        Media3Speech sp = new Media3Speech(this, log::line);
        // The reply player gets the music player and the hooks below before it is wrapped and
        // attached to its channel.
        sp.songMusic(music);
        // Each change of the song after a bed goes to the server whose speech it follows.
        sp.songWatch(report -> SONG_REPORTS.execute(() -> {
            ServerCtl.Server to = SpeechFrames.speechServer();
            if (to == null) return;
            try {
                ServerCtl.HTTP.post(to.base + "/speech/song", to.token, Json.write(report));
            } catch (Exception e) {
                Log.w(TAG, "song report: " + e);
            }
        }));
        sp.skipElsewhere(music::skip);
        sp.elsewhere(() -> music.pause(!music.paused()));
        sp.dj(new Media3Speech.Dj() {
            public boolean down() {
                // Returning false tells the reply player there was no music to duck, so no
                // matching up() is expected.
                if (!music.djPlaying()) return false;
                music.djDown(DJ);
                return true;
            }
            public void up() { music.djUp(DJ); }
        });
        MpvServer m = new MpvServer(music), b = new MpvServer(book), h = new MpvServer(handoff);
        MpvServer s = new MpvServer(sp);
        sp.attach(s);
        // Each channel is attached only after its player exists, so frames it held are applied to
        // a ready player.
        SpeechFrames.SPEECH.attach(s);
        speech = sp;
        music.attach(m);
        book.attach(b);
        handoff.attach(h);
        SpeechFrames.MUSIC.attach(m);
        SpeechFrames.BOOK.attach(b);
        SpeechFrames.HANDOFF.attach(h);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Notification channels exist only from Android O; earlier versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, Lang.str(this, R.string.channel_speech),
                NotificationManager.IMPORTANCE_MIN));
        }
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(Lang.str(this, R.string.speech_ready))
            .setSilent(true)
            .build();
        // START_STICKY asks the system to recreate the service if it is killed.
        startForeground(NOTE_ID, n);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Channels are detached before their players are released, so no frame reaches a released
        // player.
        SpeechFrames.SPEECH.attach(null);
        speech.release();
        speech = null;
        PhoneVoice.stop();
        SpeechFrames.MUSIC.attach(null);
        SpeechFrames.BOOK.attach(null);
        SpeechFrames.HANDOFF.attach(null);
        music.release();
        book.release();
        handoff.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound.
        return null;
    }
}
