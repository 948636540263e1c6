/*
 * Plays a reply as a playlist of spoken clips on one ExoPlayer, and layers its under sounds (a
 * bed, a one-shot sound, a bed's ending, a carried bed, a song after the bed) on further
 * ExoPlayers, with a phone cue tone on a MediaPlayer. Each player lives on the single
 * "speech-player" HandlerThread: commands from any thread are funnelled there by run(), and
 * queries that must read a player go through ask(), which gives up after ASK_MS. Clips are fetched
 * or made off that thread by executor pools through ClipCache, or played from their first bytes
 * while still being made. Each fetch carries a generation number that is checked when it lands, so
 * results overtaken by a newer start, stop or fade are dropped. The main player's listener moves
 * the position, queues the next clip and, at the end of the last one, lets a looping bed stay on
 * as a carried bed or go out; audio focus, the Dj hook and the wake hold are recomputed from the
 * player's state in syncFocus and syncWake.
 */
package com.ellavik.app.speech;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.mp3.Mp3Extractor;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/** The spoken-reply player: holds a playlist, fetches the TTS clips and plays them, with a media
 *  session for the phone's controls. Answers the same server controls as mpv, so
 *  {@link MpvServer} can ask either. */
final class Media3Speech implements MpvServer.Player {

    /**
     * Takes every diagnostic line, from the handler thread and from the fetch, warm and control
     * threads alike.
     */
    interface Log { void line(String s); }

    /** Told null once the song went to the music player, or why it did not. */
    interface SongDone { void done(String refusal); }

    /**
     * Given true for next and false for previous, when the session's skip-elsewhere press is not
     * taken by a playing song.
     */
    interface SkipTo { void skip(boolean next); }

    // How often a playing song is checked against its end
    private static final long SONG_WATCH_MS = 200;
    /** Without a command for this long, a stopped-at playlist no longer counts as active. */
    private static final long PARKED_MS = 600000L;

    /**
     * The application context, so that no shorter-lived context is held by the players, the
     * session or the clip cache.
     */
    private final Context context;
    private final Log log;
    /**
     * The clip cache under the app's cache dir, which renders missing TTS clips through make().
     */
    private final ClipCache clips;
    /**
     * The one thread that owns every ExoPlayer here; the fields that are not volatile or
     * synchronized are only read and written on it.
     */
    private final HandlerThread thread;
    private final Handler handler;
    /**
     * Re-applies the speaker preference on the handler; registered with AudioRoute in the
     * constructor and unregistered first in release().
     */
    private final Runnable reroute;

    /** Told when a reply wants the speaker (down) and when it has let go of it (up). */
    interface Dj {
        /**
         * True when the Dj took the speaker; syncFocus then leaves audio focus alone until up()
         * has been called.
         */
        boolean down();

        /**
         * Called through djRelease, 1500 ms after the reply stops wanting the speaker, or at once
         * on release().
         */
        void up();
    }

    /**
     * Set from any thread; read on the handler only when syncFocus asks for the speaker.
     */
    private volatile Dj dj;

    void dj(Dj dj) {
        this.dj = dj;
    }

    /**
     * Points the main player, the current under voice and the under voice fading out at the
     * speaker device; it runs on the handler each time AudioRoute reports a change.
     */
    private void preferSpeaker() {
        ExoPlayer p = exo();
        if (p != null) p.setPreferredAudioDevice(AudioRoute.speakerDevice(context));
        UnderVoice v = under;
        if (v != null) v.p.setPreferredAudioDevice(AudioRoute.speakerDevice(context));
        v = underOut;
        if (v != null) v.p.setPreferredAudioDevice(AudioRoute.speakerDevice(context));
    }
    // Paused by the user (or by a held key)
    private volatile boolean paused;
    /**
     * Run by the session's "elsewhere" press, unless a song is up, in which case the press stops
     * the song instead.
     */
    private volatile Runnable elsewhere;
    /**
     * True while the media key is held down; it keeps syncFocus wanting the speaker even though
     * the player is not asked to play, and pause(false) and stop() clear it.
     */
    private volatile boolean held;
    // Paused by an audio-focus loss, tracked apart from the above so it can be undone when the
    // focus comes back
    private volatile boolean focusLost;
    /**
     * Handler-thread only: true from a down() that returned true until djRelease runs.
     */
    private boolean djHeld;
    /**
     * Posted 1500 ms after the reply lets go of the speaker and cancelled if it wants it back
     * sooner, so a short gap between clips does not hand the speaker back.
     */
    private final Runnable djRelease = () -> {
        djHeld = false;
        Dj d = dj;
        if (d != null) d.up();
    };
    /**
     * ended is set when the last clip ends, fails or is finished, and cleared by startAt and
     * stop(); idle() and eofReached() report it. muted forces gain() to zero.
     */
    private volatile boolean ended, muted;
    /**
     * The phone's media controls, or null when it could not be made in build() or after release().
     */
    private SpeechSession session;
    /**
     * volume is on a 0 to 100 scale and clamped in gain(); speed never stays at zero or below
     * because speed() replaces such values by 1.
     */
    private volatile double volume = 100, speed = 1;
    /**
     * Set by attach(); read for stored values, for the bed keys and for the property changes this
     * player volunteers.
     */
    private volatile MpvServer server;
    /**
     * Set by load, playlistPos, seek and pause; active() keeps a parked playlist counting only
     * within PARKED_MS of it.
     */
    private volatile long lastCommandAt;

    // The reply's playlist and where it stands in it. `playlist` is read from other threads, so
    // it is guarded by this object's lock.
    private final List<String> playlist = new ArrayList<>();
    /**
     * The playlist index being played, -1 for none; written on the handler and read from any
     * thread by playlistPos() and path().
     */
    private volatile int pos = -1;
    /** The playlist index of the player's first item: the player's current index plus this is
     *  the playlist position. */
    private int base = -1;
    /** The last queued item. Queue-ahead appends at most one at a time; this keeps it from
     *  appending the same neighbour twice while that one downloads. */
    private int queued = -1;
    // Advanced by every start and stop; a fetch that lands carrying an older number is dropped.
    private int generation;
    /**
     * EdgeVoice.synthesize is handed a check against this id, and fetchOrStream leaves it set
     * while a streamed clip is still being made.
     */
    private volatile String waitingOn;    // the clip id a start is waiting for
    /**
     * The handover plan of the song now up; songState, songButton and songToMusic read it.
     */
    private VocalHandover.After songAfter;
    private File songFile;
    /**
     * Seconds into the song at which watchSong fades it out; Double.MAX_VALUE lets it play on
     * until the player itself ends.
     */
    private double songEndS;
    /** The listener asked for the song to play on to its end. */
    private boolean songKept;
    /**
     * True from a handover to the music player until that player answers sounding() or failed(); a
     * second handover is refused meanwhile.
     */
    private boolean songRadioing;
    /**
     * Bumped to stop the crossfade steps, the end watch and the late fetch of an older song.
     */
    private int songGen;
    /**
     * Told of every change to the song's state; set from any thread.
     */
    private volatile SongWatch songWatch;
    private volatile Media3Music songMusic;
    /**
     * A position asked for past the end of the playlist, started by load() when its item arrives;
     * -1 for none.
     */
    private int pending = -1;
    // The player is being set up for a new clip: the end it reports meanwhile is not the reply ending
    private volatile boolean restarting;
    // The clip streaming right now and its source, for its duration while it is still growing
    private StreamingClip playingStream;
    /**
     * The playlist source of the streaming clip, compared with the current item's media id before
     * a size-based duration is given.
     */
    private String playingStreamUri;
    /**
     * Written by fetch threads and read by extra() from any thread, hence volatile.
     */
    private volatile Map<String, Object> started;     // how the last start went
    /**
     * The last MADE_KEEP rendering records; guarded by its own monitor because makeVoice runs on
     * fetch threads.
     */
    private final ArrayDeque<Map<String, Object>> made = new ArrayDeque<>();
    // The last few clips the player actually started
    private final ArrayDeque<Map<String, Object>> playedLog = new ArrayDeque<>();
    /**
     * MADE_KEEP bounds made and PLAYED_KEEP bounds playedLog; the oldest entry drops out first.
     */
    private static final int MADE_KEEP = 4;
    private static final int PLAYED_KEEP = 6;
    /**
     * Two threads for the fetches of startAt and queueAhead, so a start is not stuck behind a
     * neighbour's download.
     */
    private final ExecutorService fetcher = Executors.newFixedThreadPool(2, r -> mkthread(r, "speech-fetch"));
    /**
     * Prefetches each appended clip while the one before it plays; its failures are ignored.
     */
    private final ExecutorService warmer = Executors.newFixedThreadPool(2, r -> mkthread(r, "speech-warm"));
    /**
     * Unbounded, so the whole-file make that fetchOrStream waits on never queues behind another
     * one.
     */
    private final ExecutorService streamFetch = Executors.newCachedThreadPool(r -> mkthread(r, "speech-stream"));
    // In-progress stream clips by clip id, while they are being made
    private final ConcurrentHashMap<String, StreamingClip> streams = new ConcurrentHashMap<>();
    // Under sounds, bed endings and songs are fetched one at a time
    private final ExecutorService underFetch = Executors.newSingleThreadExecutor(r -> mkthread(r, "speech-under"));
    /** Decides when the under sound of a reply starts; armed at the start of each reply. */
    private final UnderSound.Edge underEdge = new UnderSound.Edge();
    /**
     * Tells a single song-key press from a pair by their times.
     */
    private final SongKeys songKeys = new SongKeys();
    /** The cap on the phone tone's length. */
    private static final long PHONE_SOUND_MS = 5000;
    /** The phone's own cue sound, played by a MediaPlayer. Null when none is playing. */
    private MediaPlayer phoneSound;
    /**
     * Posted PHONE_SOUND_MS after a phone sound is started, so no tone plays longer than five
     * seconds.
     */
    private final Runnable phoneSoundCap = this::stopPhoneSound;
    /**
     * One thread for ServerCtl's calls and postRadio's HTTP request, so those never run on the
     * player's thread.
     */
    private final ExecutorService ctlThread = Executors.newSingleThreadExecutor(r -> mkthread(r, "speech-ctl"));
    private final ServerCtl ctl = new ServerCtl(SpeechFrames::speechServer, ServerCtl.HTTP, ctlThread);

    private volatile SkipTo skipElsewhere;
    /**
     * Null after release(), which every handler-side step checks before it touches the player.
     */
    private volatile ExoPlayer player;
    private SpeechWake wake;
    private TransientFocus focus;
    /**
     * Set by a permanent focus loss, cleared when focus is granted or regained; gain() plays at a
     * fifth while it holds.
     */
    private boolean ducked;
    /** The under sound of the current reply. */
    private UnderVoice under;
    /**
     * Bumped whenever the current under sound is replaced, stopped or carried; playUnder drops a
     * fetch that lands with an older number.
     */
    private int underGen;
    /**
     * Whether the current under sound loops; only a looping one can stay on as a carried bed in
     * endUnderLoop.
     */
    private boolean underLoops;
    /**
     * The under voice fading out or crossing into a song; at most one, an older one is released
     * when it is replaced.
     */
    private UnderVoice underOut;
    /** A bed that outlived its reply, waiting to see whether the next reply takes it over. */
    private UnderVoice carried;
    /** A carried bed that is fading out. */
    private UnderVoice carriedOut;
    /**
     * The mix of the carried bed, which decides how finishCarried takes it out; null gives a plain
     * 2.5 s fade.
     */
    private BedMix carriedMix;
    /**
     * Set when a one-shot under sound starts over a carried bed; afterThought then clears it and
     * starts the carry decision again.
     */
    private boolean carriedThought;
    /**
     * Bumped to stop a pending carry decision or hold timer.
     */
    private int carriedGen;
    /** The carry was started by a new reply's start: when its wait runs out it fades away. */
    private boolean carriedGrace;
    /**
     * The mix of the current bed, null for a one-shot sound or none; endUnderLoop reads it to
     * choose between carrying and going out.
     */
    private BedMix underMix;
    private boolean underEarly;           // the bed was started ahead of the first word
    private long introUntil;              // the first word waits until here
    /**
     * The outro of a bed going out, played on its own voice and released when it ends.
     */
    private UnderVoice ending;
    /**
     * Bumped by stopUnder and by each new ending, so an ending fetched late does not start.
     */
    private int endingGen;
    private boolean cueSilenced;          // the main player was muted for a phone sound
    /** The song that sings after the bed, and the one fading out after going to the music player. */
    private UnderVoice song, songOut;
    /**
     * True from startSong until endSong; while it holds, the session's elsewhere and
     * skip-elsewhere presses act on the song.
     */
    private boolean songUp;

    /**
     * How long ask() waits for the handler thread before it gives the fallback.
     */
    private static final long ASK_MS = 500;
    /**
     * After a reply ends, decideCarried polls every CARRY_STEP_MS for up to CARRY_DECIDE_MS for a
     * hold on the carried bed: 1500 / 100 gives fifteen polls after the first one.
     */
    private static final long CARRY_DECIDE_MS = 1500;
    private static final long CARRY_STEP_MS = 100;
    /**
     * The wait given to a carried bed when a new reply starts or a stop comes; at its end the bed
     * fades instead of playing its ending.
     */
    private static final long CARRY_STOP_GRACE_MS = 2500;
    /**
     * The jump of a skip within a single-clip reply, in seconds.
     */
    private static final double SKIP_S = 10.0;
    /**
     * The step of the bed-into-song crossfade; 25 steps a second.
     */
    private static final long SONG_STEP_MS = 40;

    Media3Speech(Context context, Log log) {
        // The player is built by a post to the new thread; reroute.run() posts preferSpeaker
        // behind it, and the handler runs posts in order, so build() has set the player first.
        this.context = context.getApplicationContext();
        this.log = log;
        this.clips = new ClipCache(new File(this.context.getCacheDir(), "speech"), this::make);
        thread = new HandlerThread("speech-player");
        thread.start();
        handler = new Handler(thread.getLooper());
        run(this::build);
        reroute = () -> run(this::preferSpeaker);
        AudioRoute.watch(reroute);
        reroute.run();
    }

    /**
     * Daemon threads, so the pools never keep the process alive on their own.
     */
    private static Thread mkthread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    void songWatch(SongWatch w) { this.songWatch = w; }
    void songMusic(Media3Music m) { this.songMusic = m; }

    /**
     * Only under-level is followed live: each change is parsed and, when it reads as a level,
     * applied to the beds on the handler.
     */
    void attach(MpvServer server) {
        this.server = server;
        if (server == null) return;
        server.onChange("user-data/agent-media/under-level", () -> {
            Double v = BedLevel.parse(server.storedValue("user-data/agent-media/under-level"));
            if (v != null) run(() -> followLevel(v));
        });
    }

    /** Whether there is anything worth keeping the phone awake for. */
    boolean active() {
        // A reply that is playing or not yet ended counts at once; a playlist stopped at a
        // position counts only for PARKED_MS, ten minutes, after the last command.
        if (!idle()) return true;
        return pos >= 0 && playlistCount() != 0
                && System.currentTimeMillis() - lastCommandAt < PARKED_MS;
    }

    void release() {
        // The teardown is posted rather than run here because each player must be released on its
        // own thread.
        AudioRoute.unwatch(reroute);
        run(() -> {
            if (session != null) session.release();
            session = null;
            ExoPlayer cur = player;
            player = null;
            if (cur != null) cur.release();
            // The three generations are bumped so that fetches and fade steps landing after this
            // do nothing.
            underGen++; carriedGen++; endingGen++;
            releaseUnder(under); releaseUnder(underOut); releaseUnder(carried);
            releaseUnder(carriedOut); releaseUnder(ending); releaseUnder(song); releaseUnder(songOut);
            song = null; songOut = null; songUp = false; songGen++;
            under = null; underOut = null; carried = null; carriedOut = null; ending = null;
            stopPhoneSound();
            if (focus != null) focus.release();
            // The speaker is handed back at once instead of after the usual delay, since the
            // looper is about to quit.
            if (djHeld) { handler.removeCallbacks(djRelease); djRelease.run(); }
            if (wake != null) wake.hold(false);
        });
        // quitSafely lets the teardown posted above run before the looper stops.
        thread.quitSafely();
        ctlThread.shutdownNow();
        fetcher.shutdownNow();
        warmer.shutdownNow();
        underFetch.shutdownNow();
    }

    private void build() {
        // Audio attributes are passed with focus handling off, so TransientFocus alone asks for
        // and answers focus; the looper makes every listener call arrive on the handler thread.
        ExoPlayer p = new ExoPlayer.Builder(context, ProcessedAudio.with(context, new VoiceMeter()))
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), false)
                .setLooper(thread.getLooper())
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        this.wake = new SpeechWake(context, handler);
        this.focus = new TransientFocus(context, handler, new TransientFocus.Owner() {
            // A permanent loss only ducks the reply to a fifth and lets it play on; a transient
            // one pauses the main player and the under sounds and records focusLost so that
            // regained() can resume them.
            public void lost(boolean permanent) {
                ExoPlayer pl = exo();
                if (pl == null) return;
                if (permanent) {
                    ducked = true;
                    pl.setVolume(mainGain()); underGain();
                    return;
                }
                focusLost = true;
                pl.setPlayWhenReady(false);
                underPlay(false);
                volunteer("pause");
            }
            public void granted() {
                // Undoes only a duck; a reply paused by a transient loss waits for regained().
                if (!ducked) return;
                ducked = false;
                ExoPlayer pl = exo();
                if (pl != null) pl.setVolume(mainGain());
                underGain();
            }
            public void regained() {
                // Resumes only what the focus loss paused: a reply the listener paused meanwhile
                // stays paused.
                ExoPlayer pl = exo();
                if (pl == null) return;
                ducked = false;
                pl.setVolume(mainGain());
                underGain();
                if (focusLost) {
                    focusLost = false;
                    pl.setPlayWhenReady(!paused);
                    underPlay(!paused);
                    volunteer("pause");
                }
            }
        });
        p.addListener(new Player.Listener() {
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { syncFocus(); }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) SpeechService.sounding();
            }
            // Only the player's own moves are counted: automatic ones at the end of a clip and
            // seeks within its items; startAt sets pos itself. With base 3 and the player at its
            // item 1, the playlist position is 4.
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                    int i = base + exo().getCurrentMediaItemIndex();
                    if (i != pos) { pos = i; volunteer("playlist-pos"); }
                    notePlayed(item);
                    // Each move makes room for the next neighbour to be appended.
                    queueAhead();
                }
            }
            @Override public void onPlaybackStateChanged(int state) {
                syncFocus();
                if (state != Player.STATE_ENDED) return;
                // startAt's clearMediaItems ends the player too, so that end must not count as the
                // reply's end.
                if (restarting) return;   // the player is being set up for another clip
                // Reached when the next clip had not been appended in time: it is started afresh
                // instead.
                if (pos + 1 < playlistCount()) { startAt(pos + 1); return; }
                ended = true;
                endUnderLoop();
                volunteer("idle-active");
            }
            @Override public void onPlayerError(PlaybackException error) {
                // A failed clip is skipped; a failure on the last one ends the reply as if it had
                // played out.
                log.line("speech: clip failed (" + error.getErrorCodeName() + "), skipping");
                int i = pos + 1;
                if (i < playlistCount()) startAt(i);
                else { ended = true; endUnderLoop(); volunteer("idle-active"); }
            }
        });
        p.setPlaybackParameters(new PlaybackParameters((float) speed, 1f));
        p.setVolume(mainGain());
        player = p;
        try {
            // The media session is optional: when it cannot be made, the failure is logged and the
            // reply still plays without the phone's controls.
            session = new SpeechSession(context, handler, p, new SpeechSession.Host() {
                public boolean replying() { return !idle(); }
                public void press(boolean heldDown) {
                    // The hands-free key takes the press first; otherwise a held key pauses until
                    // it is let go.
                    if (SpeechService.takeHandsFreeKey()) return;
                    held = heldDown;
                    pause(heldDown);
                }
                public void elsewhere() {
                    // While the song plays, this stops it
                    if (songUp) { stopSong(); return; }
                    Runnable r = elsewhere;
                    if (r != null) r.run();
                }
                public void skip(boolean next) {
                    // ctl.route is handed the move and the local sentence skip as its action, run
                    // on the handler.
                    ctl.route(next ? ServerCtl.Move.NEXT : ServerCtl.Move.PREVIOUS,
                            () -> run(() -> skipSentence(next)));
                }
                public void edge(boolean end) {
                    // The end press finishes the reply; the start press starts it again from its
                    // first clip.
                    if (end) ctl.route(ServerCtl.Move.END, Media3Speech.this::finish);
                    else ctl.route(ServerCtl.Move.START, () -> playlistPos(0));
                }
                public void skipElsewhere(boolean next) {
                    if (songUp) {
                        // While the song plays, "next" keeps it playing to its end
                        if (next) keepSong();
                        return;
                    }
                    SkipTo s = skipElsewhere;
                    if (s != null) s.skip(next);
                }
                // Both read stored server values and give "" when no server is attached.
                public String title() { return stored("force-media-title"); }
                public String text() { return stored("user-data/agent-media/text"); }
                public boolean songButton(SongKeys.Key k) { return Media3Speech.this.songButton(k); }
            });
        } catch (RuntimeException e) {
            log.line("speech: no media session: " + e);
        }
    }

    void speedStep(boolean faster, int steps) {
        // A speed change only acts while a reply is playing; the next value comes from
        // ServerCtl.speedNext.
        ctl.routeSteps(faster ? ServerCtl.Move.FASTER : ServerCtl.Move.SLOWER, steps, () -> {
            if (!idle()) speed(ServerCtl.speedNext(speed, faster));
        });
    }

    void speedReset() {
        ctl.route(ServerCtl.Move.RESET_SPEED, () -> {
            if (!idle()) speed(1.0);
        });
    }

    private String stored(String key) {
        // Gives "" rather than null when no server is attached, so callers need not check.
        MpvServer s = server;
        return s == null ? "" : s.storedText(key);
    }

    void elsewhere(Runnable r) { this.elsewhere = r; }

    void skipElsewhere(SkipTo s) { this.skipElsewhere = s; }

    /**
     * The one read of the player field, so each step sees either the built player or null after
     * release.
     */
    private ExoPlayer exo() { return player; }

    // ---- the playlist: load a clip, keep the next one pre-fetched ----

    private synchronized String at(int i) { return i >= 0 && i < playlist.size() ? playlist.get(i) : null; }

    private void startAt(int i) {
        // Loads clip i alone into the player, then fetches it off the handler and starts it when
        // it lands, unless a newer start or stop overtook it.
        ExoPlayer p = exo();
        if (p == null) return;
        String src = at(i);
        if (src == null) return;
        // base = i because the clip becomes the player's only item, at index 0; queued = i so that
        // queueAhead goes on with i + 1.
        pos = i; ended = false; base = i; queued = i;
        // A fresh reply
        if (i == 0) { underEdge.arm(); unsilenceCue(); introUntil = 0; if (carriedGrace) graceCarried(); leadIn(); }
        final int gen = ++generation;
        // Set before clearing so that the end the player reports for the cleared items is not
        // taken as the end of the reply.
        restarting = true;
        p.clearMediaItems();
        volunteer("playlist-pos");
        // A clip that can be streamed is played from its first bytes; anything else is fetched
        // whole, off the handler thread
        final String id = TtsClip.idOf(src);
        waitingOn = id;
        // Wall-clock time, so that noteStart can report the whole wait of this start.
        final long askedAt = System.currentTimeMillis();
        fetcher.execute(() -> {
            // Whether the clip was cached is read on the fetch thread, because the cache check
            // touches the disk.
            boolean cached = isCached(src);
            long waited = System.currentTimeMillis() - askedAt;
            Object got; File file; StreamingClip live = null;
            try {
                got = fetchOrStream(src, id, cached);
                if (got instanceof StreamingClip) { live = (StreamingClip) got; file = null; }
                else file = (File) got;
            } catch (Exception e) {
                noteStart(id, i, askedAt, waited, cached, false, String.valueOf(e));
                if (id != null && id.equals(waitingOn)) waitingOn = null;
                log.line("speech: " + src + " failed: " + e);
                // A failed fetch goes on to the next clip on the handler, unless a newer start or
                // stop has moved the generation.
                run(() -> { if (gen != generation) return; restarting = false;
                    int n = i + 1;
                    if (n < playlistCount()) startAt(n); else { ended = true; endUnderLoop(); volunteer("idle-active"); } });
                return;
            }
            // A streamed clip is still being made, so it is still waited on
            if (id != null && id.equals(waitingOn) && live == null) waitingOn = null;
            noteStart(id, i, askedAt, waited, cached, live != null, null);
            final StreamingClip clip = live;
            final File f = file;
            run(() -> {
                ExoPlayer pl = exo();
                if (pl == null || gen != generation) return;   // released, or another start overtook this one
                restarting = false;
                // A focus interruption that came while the clip was fetched keeps it from
                // starting.
                focusLost = focus != null && focus.interrupted();
                playingStream = clip;
                // The stream and its source are only kept for a streamed clip; a file clip clears
                // them so streamedDuration gives -1.
                playingStreamUri = clip != null ? src : null;
                final MediaItem item;
                if (clip != null) { MediaSource s = streamSource(clip, src); item = s.getMediaItem(); pl.setMediaSource(s); }
                else { item = itemFor(f, src); pl.setMediaItem(item); }
                pl.prepare();
                notePlayed(item);
                // A bed lead-in holds the first word back until its intro has played
                final long notBefore = i == 0 && introUntil > 0
                        ? introUntil - SystemClock.uptimeMillis() : 0;
                if (notBefore > 0) {
                    pl.setPlayWhenReady(false);
                    handler.postDelayed(() -> {
                        // The delayed start is dropped when another start or stop came meanwhile.
                        if (gen != generation) return;
                        introUntil = 0;
                        ExoPlayer cur = exo();
                        if (cur != null) cur.setPlayWhenReady(!paused && !focusLost);
                    }, notBefore);
                } else {
                    introUntil = 0;
                    pl.setPlayWhenReady(!paused && !focusLost);
                }
                // The neighbour is fetched only now, once restarting is cleared.
                queueAhead();
            });
        });
    }

    /** What stands for the clip: a stream as soon as one is ready while the clip is being made,
     *  otherwise the finished file. */
    private Object fetchOrStream(String src, String id, boolean cached) throws Exception {
        // A cached clip, a plain path or URL, or a voice that cannot stream is fetched whole.
        // Otherwise the whole make runs on streamFetch while this thread polls every 15 ms for a
        // stream that is ready, and takes the file if the make finishes first.
        if (cached || id == null || !streamable(src)) return local(src);
        Future<File> made = streamFetch.submit(() -> local(src));
        while (!made.isDone()) {
            StreamingClip c = streams.get(id);
            if (c != null && c.ready()) return c;
            Thread.sleep(15);
        }
        try { return made.get(); }
        catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // The make's own exception is rethrown, so the caller logs the real cause and not its
            // wrapper.
            throw cause instanceof Exception ? (Exception) cause : e;
        }
    }

    private static boolean streamable(String src) {
        // Only EdgeVoice voices without the room effect stream, the same case in which makeVoice
        // creates a StreamingClip; a clip that fails to parse is fetched whole.
        if (!TtsClip.is(src)) return false;
        try { TtsClip c = TtsClip.parse(src); return EdgeVoice.is(c.voice) && !"room".equals(c.fx); }
        catch (Exception e) { return false; }
    }

    /** A clip that is still being made as a source, read as mp3. */
    private static MediaSource streamSource(StreamingClip clip, String src) {
        // The stream: URI only names the clip; the bytes come from StreamingDataSource, and only
        // MP3 is tried, with index seeking enabled. The media id is the source, which notePlayed
        // and streamedDuration compare.
        Uri stream = Uri.parse("stream:" + TtsClip.idOf(src));
        ExtractorsFactory factory = () -> new Extractor[]{ new Mp3Extractor(Mp3Extractor.FLAG_ENABLE_INDEX_SEEKING) };
        return new ProgressiveMediaSource.Factory(
                () -> new StreamingDataSource(clip, stream), factory)
                .createMediaSource(new MediaItem.Builder().setUri(stream)
                        .setMediaId(src).build());
    }

    /** The duration of a streaming clip, estimated from its size while the player knows none. */
    private double streamedDuration(ExoPlayer p) {
        // Gives -1 unless the player's current item is the streaming clip. The estimate is size
        // over 6000 bytes a second, the 48 kbit/s the comment names: 30000 bytes read as 5.0 s.
        StreamingClip s = playingStream;
        MediaItem item = p.getCurrentMediaItem();
        if (s == null || item == null || !item.mediaId.equals(playingStreamUri)) return -1;
        long bytes = s.length();
        return bytes > 0 ? bytes / 6000.0 : -1;   // 48 kbit/s
    }

    /**
     * Append exactly the next clip and let the player's own transition carry the position to
     * it, when it comes.
     */
    private void queueAhead() {
        // Nothing is appended while a start is setting the player up; startAt calls this again
        // once the clip is in.
        if (restarting) return;
        int i = pos + 1;
        // With pos 2 and queued 2, clip 3 is fetched and queued becomes 3; a second call while it
        // downloads sees 3 <= 3 and returns, so the neighbour is appended once.
        if (i <= queued || i >= playlistCount()) return;
        String src = at(i);
        if (src == null) return;
        queued = i;
        fetcher.execute(() -> {
            File file;
            try {
                file = local(src);
            } catch (Exception e) {
                log.line("speech: fetching " + src + " failed: " + e);
                // Forgotten, so that reaching the same neighbour again can still try once more
                run(() -> { if (queued == i) queued = i - 1; });
                return;
            }
            run(() -> {
                ExoPlayer p = exo();
                // The playlist may have moved on meanwhile
                if (p == null || queued != i || i != pos + 1) return;
                p.addMediaItem(itemFor(file, src));
            });
        });
    }

    /** The level heard: muted is silence, the volume scales, and a ducked phone plays at a fifth. */
    private float gain() {
        // Muted is zero whatever the volume; a volume of 150 is clamped to 100, giving 1.0, or 0.2
        // while ducked.
        if (muted) return 0f;
        float v = (float) Math.max(0, Math.min(100, volume)) / 100f;
        return ducked ? v * 0.20f : v;
    }

    /** The main player's level: silent while a phone sound replaces the cue. */
    private float mainGain() { return cueSilenced ? 0f : gain(); }

    /**
     * Restores the main player's level after a phone sound replaced the cue; startAt calls it on
     * item 0 and stop() calls it too.
     */
    private void unsilenceCue() {
        if (!cueSilenced) return;
        cueSilenced = false;
        ExoPlayer pl = exo();
        if (pl != null) pl.setVolume(mainGain());
    }

    private void startUnder() {
        // Reads the keys that describe this reply's under sound and tone, lets ToneKind.decide
        // choose between a phone sound, a silenced cue and the under sound, and then fetches the
        // under sound off the handler. A carried bed is taken over, crossfaded or turned to its
        // thought state first.
        MpvServer server = this.server;
        String toneUri = null;
        underMix = null;
        ToneKind.Kind kind = ToneKind.Kind.NONE;
        try {
            // An unreadable tone kind is logged and left as NONE, so the under sound can still
            // start.
            kind = ToneKind.parse(server == null ? null : server.take("user-data/agent-media/tone-kind"));
        } catch (RuntimeException e) {
            log.line("speech: tone kind not read: " + e);
        }
        try {
            String uri = UnderSound.uri(server == null ? null : server.take("user-data/agent-media/under"));
            boolean loops = UnderSound.loops(server == null ? null : server.take("user-data/agent-media/under-loop"));
            BedMix mix = loops
                    ? BedMix.parse(server == null ? null : server.take("user-data/agent-media/under-mix")) : null;
            if (server != null) {
                if (!loops) server.take("user-data/agent-media/under-mix");
                server.take("user-data/agent-media/under-hold");
            }
            if (kind != ToneKind.Kind.NONE) {
                // A tone sound that cannot be read leaves toneUri null, which the plan takes as no
                // phone sound for that kind.
                try {
                    toneUri = ToneSounds.uriFor(context, kind);
                } catch (RuntimeException e) {
                    log.line("speech: tone sound setting not read: " + e);
                }
            }
            ToneKind.Plan plan = ToneKind.decide(kind, kind == ToneKind.Kind.ALERT && toneUri != null,
                    kind == ToneKind.Kind.PEOPLE && toneUri != null, uri);
            // The cue is silenced by zeroing the main player's level through mainGain(), not by
            // pausing it.
            if (plan.silenceCue) {
                cueSilenced = true;
                ExoPlayer p = exo();
                if (p != null) p.setVolume(mainGain());
            }
            if (plan.phoneSound != null) playPhoneSound(toneUri);
            if (uri != null) {
                log.line("speech: under " + shortId(uri) + (loops ? " looping" : " once")
                        + (mix != null ? " as a bed (level " + (mix.gainDb - mix.breatheDb)
                        + " dB, swell " + mix.breatheDb + ", carve " + mix.carveDb
                        + ", intro " + mix.introMs + " ms"
                        + (mix.after != null ? ", sings out" : "") + ")" : "")
                        + (plan.red5Under ? "" : ": not played, a phone sound is picked")
                        + (carried != null ? "; a bed is carried" : ""));
            }
            if (uri == null || !plan.red5Under) return;
            UnderVoice c = carried;
            int xfadeMs = 0;
            if (c != null) {
                // The same bed again takes the carried one over; another one crossfades with it
                if (mix != null && uri.equals(c.uri)) { adoptCarried(mix); return; }
                if (mix != null) {
                    xfadeMs = mix.xfadeMs;
                    fadeCarried(Math.max(500, xfadeMs));
                } else {
                    // A one-shot sound over a carried bed stops its pending decision and marks it;
                    // afterThought starts the decision again once this reply is over.
                    carriedGen++;
                    carriedThought = true;
                    c.fx.setThought(true);
                }
            }
            underLoops = loops;
            underMix = mix;
            // Captured now: a stop or another start while the file downloads bumps underGen, and
            // playUnder then drops it.
            int gen = underGen;
            long askedAt = SystemClock.uptimeMillis();
            int xfade = xfadeMs;
            underFetch.execute(() -> {
                File file;
                try {
                    file = local(uri);
                } catch (Exception e) {
                    log.line("speech: under sound " + shortId(uri) + " failed: " + e);
                    return;
                }
                long took = SystemClock.uptimeMillis() - askedAt;
                if (took > 500) log.line("speech: under " + shortId(uri) + " fetched in " + took + " ms");
                run(() -> playUnder(file, uri, gen, loops, mix, xfade));
            });
        } catch (RuntimeException e) {
            log.line("speech: under sound not started: " + e);
        }
    }

    private void playPhoneSound(String uri) {
        // Any tone already sounding is stopped first, so a new cue never plays over the last one.
        stopPhoneSound();
        float g = gain();
        // Nothing is played while muted, paused or at zero gain, and the tone is set to the
        // reply's own gain.
        if (uri == null || muted || paused || g <= 0f) return;
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            phoneSound = mp;
            mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            mp.setDataSource(context, Uri.parse(uri));
            mp.setVolume(g, g);
            // A preferred output device for MediaPlayer is only offered from Android P on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                AudioDeviceInfo speaker = AudioRoute.speakerDevice(context);
                if (speaker != null) mp.setPreferredDevice(speaker);
            }
            mp.setOnPreparedListener(ready -> {
                // Each listener checks that its player is still the current one, so the callbacks
                // of a replaced or released tone do nothing.
                if (ready != phoneSound) return;
                try {
                    ready.start();
                } catch (RuntimeException e) {
                    log.line("speech: phone sound not started: " + e);
                    stopPhoneSound();
                }
            });
            mp.setOnCompletionListener(done -> {
                if (done == phoneSound) stopPhoneSound();
            });
            mp.setOnErrorListener((failed, what, extra) -> {
                log.line("speech: phone sound failed (" + what + "/" + extra + ")");
                if (failed == phoneSound) stopPhoneSound();
                // Returning true marks the error as handled, so MediaPlayer does not also call its
                // completion listener.
                return true;
            });
            mp.prepareAsync();
            // The cap stops a long tone after five seconds; stopPhoneSound removes it again.
            handler.postDelayed(phoneSoundCap, PHONE_SOUND_MS);
        } catch (Exception e) {
            log.line("speech: phone sound not played: " + e);
            if (mp != null && mp == phoneSound) stopPhoneSound();
        }
    }

    private void stopPhoneSound() {
        // The field is cleared before the release, so the listeners of the released player find it
        // is no longer current.
        handler.removeCallbacks(phoneSoundCap);
        MediaPlayer mp = phoneSound;
        phoneSound = null;
        if (mp == null) return;
        try {
            mp.release();
        } catch (RuntimeException e) {
            log.line("speech: releasing the phone sound: " + e);
        }
    }

    private void playUnder(File file, String uri, int gen, boolean loops, BedMix mix, int xfadeMs) {
        // Starts a fetched under sound, unless the player is released, a newer under sound
        // overtook it, or a looping bed arrives after the reply is over. The current under voice
        // is reused when there is one.
        try {
            if (player == null) return;
            if (gen != underGen) {
                log.line("speech: under " + shortId(uri) + " not played: overtaken while fetched");
                return;
            }
            if (loops && ended) {
                log.line("speech: under " + shortId(uri) + " not played: the reply is over");
                return;
            }
            if (under == null) under = newUnderVoice();
            UnderVoice v = under;
            v.uri = uri;
            v.fx.setMix(mix);
            v.fx.setThought(false);
            // A loop fades in, over the crossfade with a carried bed when there was one: 1200 ms
            // fades it from 0 to 1 over 1200 ms. A one-shot sound starts at full level.
            if (loops) v.fade(xfadeMs > 0 ? new UnderFade(0f, 1f, 0, xfadeMs) : UnderFade.in(), false);
            else v.full();
            v.p.setRepeatMode(loops ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
            v.p.setMediaItem(itemFor(file, uri));
            v.p.prepare();
            // It starts only as the reply does: paused or without focus, it waits for underPlay.
            v.p.setPlayWhenReady(!paused && !focusLost);
            log.line("speech: under " + shortId(uri) + " playing"
                    + (!paused && !focusLost ? "" : " (held: " + (paused ? "paused" : "focus lost") + ")")
                    + ", gain " + Math.round(gain() * 100f) + " %");
        } catch (RuntimeException e) {
            log.line("speech: under sound not played: " + e);
        }
    }

    private void stopUnder() {
        // Stops every under sound of this reply quickly: the bed, its ending, the song and a
        // fading carried bed; a carried bed still waiting gets its grace instead.
        underGen++;
        underLoops = false;
        underMix = null;
        underEarly = false;
        introUntil = 0;
        fadeOutUnder(true);
        endingGen++;
        UnderVoice e = ending;
        if (e != null) e.fade(UnderFade.quick(e.level), true);
        quietSong();
        UnderVoice co = carriedOut;
        if (co != null) co.fade(UnderFade.quick(co.level), true);
        if (carried != null) graceCarried();
    }

    /** The reply is over: a looping bed either stays on as a carried bed or goes out. */
    private void endUnderLoop() {
        // A one-shot sound is left to play out. A sounding looping bed is carried when its mix has
        // carryMs, otherwise it goes out through bedOut; a bed with no mix or not sounding fades
        // its tail.
        if (!underLoops) { afterThought(); return; }
        underGen++;
        underLoops = false;
        BedMix mix = underMix;
        underMix = null;
        UnderVoice v = under;
        if (mix != null && v != null && v.sounding()) {
            under = null;
            if (mix.carryMs > 0) {
                // Only one bed is carried at a time: an older one fades out over 500 ms.
                if (carried != null) fadeCarried(500);
                carried = v;
                carriedMix = mix;
                carriedThought = false;
                decideCarried();
            } else {
                bedOut(v, mix, false);
            }
        } else {
            fadeOutUnder(false);
        }
        afterThought();
    }

    private void afterThought() {
        // Only a bed marked by a one-shot sound over it starts a fresh decision here, now that
        // reply is over.
        UnderVoice c = carried;
        if (c != null && carriedThought) {
            carriedThought = false;
            c.fx.setThought(false);
            decideCarried();
        }
    }

    private void decideCarried() {
        // The wait after a reply ends, without grace, so a bed with no hold finishes with its own
        // ending.
        decideCarried(CARRY_DECIDE_MS, false);
    }

    /** Waits up to waitMs for a hold on the carried bed; without one it finishes it (or, in
     *  grace, fades it). */
    private void decideCarried(long waitMs, boolean grace) {
        // The poll runs once at once, then every CARRY_STEP_MS until a hold arrives or the
        // deadline passes. A hold of 3000 ms finishes the bed 3000 ms later, unless a new reply
        // adopted it first; mine makes any adoption, fade or newer decision end this one.
        int mine = ++carriedGen;
        carriedGrace = grace;
        long until = SystemClock.uptimeMillis() + waitMs;
        new Runnable() {
            @Override public void run() {
                if (mine != carriedGen || carried == null) return;
                MpvServer s = server;
                int holdMs = BedMix.holdMs(s == null ? null : s.take("user-data/agent-media/under-hold"));
                if (holdMs > 0) {
                    log.line("speech: bed carried for up to " + holdMs + " ms");
                    carriedGrace = false;
                    handler.postDelayed(() -> {
                        if (mine == carriedGen && carried != null) finishCarried();
                    }, holdMs);
                    return;
                }
                if (SystemClock.uptimeMillis() >= until) {
                    if (grace) fadeCarried(500);
                    else finishCarried();
                    return;
                }
                handler.postDelayed(this, CARRY_STEP_MS);
            }
        }.run();
    }

    private void finishCarried() {
        // The carried state is cleared before the bed goes out, so a pending decision or hold
        // timer finds nothing to act on; without a mix the bed only fades over 2.5 s.
        UnderVoice c = carried;
        BedMix mix = carriedMix;
        carried = null;
        carriedMix = null;
        carriedThought = false;
        carriedGrace = false;
        carriedGen++;
        if (c == null) return;
        if (mix == null) { carriedOut(c, 2500); return; }
        bedOut(c, mix, true);
    }

    private void adoptCarried(BedMix mix) {
        // The carried voice becomes the current bed without a restart: a different under voice
        // prepared meanwhile is faded quickly when it sounds, or released, and the bed comes back
        // to full level over 500 ms.
        log.line("speech: the carried bed goes on under this reply");
        UnderVoice c = carried;
        carried = null;
        carriedMix = null;
        carriedThought = false;
        carriedGrace = false;
        carriedGen++;
        underGen++;
        UnderVoice v = under;
        if (v != null && v != c) {
            if (v.sounding()) {
                fadeOutUnder(true);
            } else {
                releaseUnder(under);
                under = null;
            }
        }
        under = c;
        underLoops = true;
        underMix = mix;
        c.fx.setMix(mix);
        c.fx.setThought(false);
        if (c.level < 1f) c.fade(new UnderFade(c.level, 1f, 0, 500), false);
    }

    private void fadeCarried(int ms) {
        // Clears the carried state and hands the voice to carriedOut, which fades it to silence
        // over ms.
        UnderVoice c = carried;
        carried = null;
        carriedMix = null;
        carriedThought = false;
        carriedGrace = false;
        carriedGen++;
        if (c != null) carriedOut(c, ms);
    }

    private void carriedOut(UnderVoice v, int ms) {
        // Only one carried bed fades at a time: an older one is released at once.
        UnderVoice old = carriedOut;
        if (old != null && old != v) releaseUnder(old);
        carriedOut = v;
        v.fade(new UnderFade(v.level, 0f, 0, ms), true);
    }

    private void graceCarried() {
        // The long wait, with grace: without a hold, the bed fades over 500 ms instead of
        // finishing.
        decideCarried(CARRY_STOP_GRACE_MS, true);
    }

    /** A bed going out: into a song, over its own ending, or by a fade. */
    private void bedOut(UnderVoice v, BedMix mix, boolean carriedOff) {
        // The bed becomes underOut, releasing an older one. With a song after it, the song takes
        // over; with an outro, the ending plays while the bed fades over outroMs; otherwise the
        // tail fade, or 2.5 s when it was carried off.
        UnderVoice old = underOut;
        if (old != null && old != v) {
            underOut = null;
            releaseUnder(old);
        }
        underOut = v;
        if (mix.after != null) { handOver(v, mix.after); return; }
        if (mix.outro != null) {
            playEnding(mix.outro, mix, v.level, v.fx);
            v.fade(new UnderFade(v.level, 0f, 0, Math.max(1, mix.outroMs)), true);
        } else {
            v.fade(carriedOff ? new UnderFade(v.level, 0f, 0, 2500) : UnderFade.tail(v.level), true);
        }
    }

    private void handOver(UnderVoice bed, VocalHandover.After after) {
        // The song is fetched one at a time with the other under files; if it fails while this bed
        // is still going out, the bed fades its tail instead.
        int mine = ++songGen;
        underFetch.execute(() -> {
            File file;
            try {
                file = local(after.uri);
            } catch (Exception e) {
                log.line("speech: song after the bed " + shortId(after.uri) + " failed: " + e);
                run(() -> {
                    if (mine == songGen && underOut == bed) bed.fade(UnderFade.tail(bed.level), true);
                });
                return;
            }
            run(() -> startSong(bed, after, file, mine));
        });
    }

    /** Starts the song at the point matching the bed and crossfades the bed into it. */
    private void startSong(UnderVoice bed, VocalHandover.After a, File songFile, int mine) {
        // Starts the song at a point chosen from the bed's position, then crossfades every
        // SONG_STEP_MS: with xfadeMs 2000, one second in gives d = 0.5 for songGain and bedGain.
        // At d >= 1 the bed is released and the end watch begins.
        try {
            if (player == null || mine != songGen || underOut != bed) return;
            double bedAt;
            try {
                bedAt = bed.p.getCurrentPosition() / 1000.0;
            } catch (RuntimeException e) {
                log.line("speech: bed position not read: " + e);
                // A bed whose position cannot be read counts as at zero for the song's start
                // point.
                bedAt = 0;
            }
            double startPos = a.startPos(bedAt);
            double end = a.end(startPos);
            if (song != null) releaseUnder(song);
            UnderVoice v = newUnderVoice();
            song = v;
            songAfter = a;
            this.songFile = songFile;
            songEndS = end;
            songKept = false;
            songRadioing = false;
            songUp = true;
            v.uri = a.uri;
            v.fx.setMix(null);
            v.at(0f);
            v.p.setRepeatMode(Player.REPEAT_MODE_OFF);
            // The start position goes in with the item, in milliseconds, so the song's first sound
            // is already from that point.
            v.p.setMediaItem(itemFor(songFile, a.uri), (long) (startPos * 1000));
            v.p.prepare();
            v.p.setPlayWhenReady(!paused && !focusLost);
            v.fx.setOpen(1f);
            // A null reason reports the song as up.
            reportSong(null);
            float from = bed.level;
            long began = SystemClock.uptimeMillis();
            int ms = Math.max(1, a.xfadeMs);
            new Runnable() {
                @Override public void run() {
                    // The step stops when a newer song, a stop or a handoff moved songGen on.
                    if (mine != songGen || song != v) return;
                    double d = (double) (SystemClock.uptimeMillis() - began) / ms;
                    v.at((float) VocalHandover.songGain(d));
                    if (underOut == bed) bed.at((float) (from * VocalHandover.bedGain(d)));
                    v.fx.setOpen(1f);
                    if (d < 1) { handler.postDelayed(this, SONG_STEP_MS); return; }
                    if (underOut == bed) {
                        underOut = null;
                        releaseUnder(bed);
                    }
                    watchSong(v, a.fadeMs, mine);
                }
            }.run();
        } catch (RuntimeException e) {
            log.line("speech: song after the bed not played: " + e);
        }
    }

    private void watchSong(UnderVoice v, int fadeMs, int mine) {
        // Polled every SONG_WATCH_MS; the song is over when its player ended or it passed
        // songEndS, and a player that cannot be read counts as over. It then fades over fadeMs and
        // is reported "ended".
        if (mine != songGen || song != v) return;
        boolean over;
        try {
            over = v.p.getPlaybackState() == Player.STATE_ENDED || v.p.getCurrentPosition() / 1000.0 >= songEndS;
        } catch (RuntimeException e) {
            over = true;
        }
        if (!over) {
            handler.postDelayed(() -> watchSong(v, fadeMs, mine), SONG_WATCH_MS);
            return;
        }
        songGen++;
        v.fade(new UnderFade(v.level, 0f, 0, Math.max(1, fadeMs)), true);
        endSong("ended");
    }

    private void quietSong() {
        // Bumping songGen stops the crossfade and the end watch; the song fades quickly, and
        // "stopped" is reported only when it was up.
        songGen++;
        UnderVoice v = song;
        if (v != null) v.fade(UnderFade.quick(v.level), true);
        endSong("stopped");
    }

    private void endSong(String why) {
        // Reports the end once: the first caller clears songUp and later ones return.
        if (!songUp) return;
        songUp = false;
        reportSong(why);
    }

    private void reportSong(String why) {
        // Errors thrown by the watcher are logged so they cannot break the step that reported.
        SongWatch w = songWatch;
        if (w == null) return;
        Map<String, Object> report = songState();
        if (why != null) report.put("why", why);
        try {
            w.changed(report);
        } catch (RuntimeException e) {
            log.line("speech: song report: " + e);
        }
    }

    private Map<String, Object> songState() {
        // Position and length stay zero unless a song is up; a length the player does not know yet
        // stays zero too.
        UnderVoice v = song;
        double at = 0, length = 0;
        if (v != null && songUp) {
            try {
                at = v.p.getCurrentPosition() / 1000.0;
                long d = v.p.getDuration();
                if (d != C.TIME_UNSET) length = d / 1000.0;
            } catch (RuntimeException ignored) {}
        }
        return VocalHandover.report(songAfter, songUp, at, songEndS, length, songKept, null);
    }

    Map<String, Object> songReport() {
        // Read on the handler through ask(); a report of no song is the fallback when the handler
        // does not answer in time.
        Map<String, Object> none = VocalHandover.report(null, false, 0.0, 0.0, 0.0, false, null);
        return ask(this::songState, none);
    }

    void keepSong() {
        // With songEndS at Double.MAX_VALUE, watchSong's position test never fires, so only the
        // player's own end stops the song.
        run(() -> {
            if (songUp && song != null) {
                songKept = true;
                songEndS = Double.MAX_VALUE;
                log.line("speech: the song plays on to its end");
                reportSong(null);
            }
        });
    }

    void stopSong() {
        // Stops the song whether or not it is up; the log line and the "stopped" report come only
        // when it is.
        run(() -> {
            if (songUp) log.line("speech: the song stopped by the listener");
            quietSong();
        });
    }

    /** Hands the playing song to the music player, which goes on to a radio station from it. */
    void songToMusic(boolean post, SongDone told) {
        // The refusals are checked in order and the first that applies is told; on success the
        // song's file and position go to the music player, with RADIO_XFADE_MS for its crossfade.
        run(() -> {
            UnderVoice v = song;
            VocalHandover.After a = songAfter;
            File f = songFile;
            Media3Music music = songMusic;
            String refusal;
            if (v == null || !songUp || a == null || f == null) refusal = "no song is playing";
            else if (!a.canRadio()) refusal = "this song has no YouTube id";
            else if (music == null) refusal = "no music player";
            else if (songRadioing) refusal = "already starting";
            else refusal = null;
            if (refusal != null) {
                if (told != null) told.done(refusal);
                return;
            }
            songRadioing = true;
            double endWas = songEndS;
            // The end point is lifted for the handover so the watch does not fade the song
            // meanwhile; failed() restores it unless the song was kept since.
            songEndS = Double.MAX_VALUE;
            long at = 0;
            try {
                at = v.p.getCurrentPosition();
            } catch (RuntimeException ignored) {}
            long now = SystemClock.uptimeMillis();
            log.line("speech: the song goes to the music player for a radio station at " + at + " ms");
            music.adoptSong(f, VocalHandover.radioLabel(a.uri, a.videoId), a.title, a.artist, at,
                    now, RADIO_XFADE_MS, new Media3Music.Adopted() {
                // The music player's answers come back on its side and are moved onto the handler
                // before any song state is touched.
                @Override public void sounding() {
                    Media3Speech.this.run(() -> {
                        handOff(v);
                        if (post) postRadio(a);
                        if (told != null) told.done(null);
                    });
                }

                @Override public void failed() {
                    Media3Speech.this.run(() -> {
                        songRadioing = false;
                        if (song == v && songUp && !songKept) songEndS = endWas;
                        if (told != null) told.done("the music player did not start it");
                    });
                }
            });
        });
    }

    /** The crossfade from the song to the music player. */
    private static final int RADIO_XFADE_MS = 1000;

    private void handOff(UnderVoice v) {
        // Ends the song here as "radio" and fades it out over about one second in 20 ms steps,
        // with bedGain over elapsed seconds; an older song still fading is released first.
        songGen++;
        songRadioing = false;
        if (song == v) song = null;
        endSong("radio");
        UnderVoice old = songOut;
        if (old != null && old != v) releaseUnder(old);
        songOut = v;
        float from = v.level;
        long began = SystemClock.uptimeMillis();
        new Runnable() {
            @Override public void run() {
                if (songOut != v) return;
                double d = (SystemClock.uptimeMillis() - began) / 1000.0;
                v.at((float) (from * VocalHandover.bedGain(d)));
                if (d < 1) { handler.postDelayed(this, 20); return; }
                songOut = null;
                releaseUnder(v);
            }
        }.run();
    }

    private void postRadio(VocalHandover.After after) {
        // The request runs on ctlThread and is skipped, with a log line, when there is no server,
        // base or token.
        try {
            ctlThread.execute(() -> {
                ServerCtl.Server s = SpeechFrames.speechServer();
                if (s == null || s.base == null || s.token == null) {
                    log.line("speech: no server to start the radio on");
                    return;
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("from_song", after.key);
                body.put("video_id", after.videoId);
                try {
                    ServerCtl.Response r = ServerCtl.HTTP.post(s.base + "/music/radio", s.token, Json.write(body));
                    log.line("speech: radio from the song -> HTTP " + (r == null ? "?" : String.valueOf(r.code)));
                } catch (Exception e) {
                    log.line("speech: radio from the song failed: " + e);
                }
            });
        } catch (RejectedExecutionException ignored) {}
    }

    boolean songButton(SongKeys.Key key) {
        // SongKeys decides from the press time and from whether a song plays and can go to radio.
        // A press it keeps for a pair is checked after PAIR_MS and stops the song only if no
        // second press came; false leaves the key to the caller.
        VocalHandover.After a = songAfter;
        boolean playing = songUp && song != null;
        boolean radio = playing && a != null && a.canRadio() && songMusic != null;
        long now = SystemClock.uptimeMillis();
        switch (songKeys.press(key, now, playing, radio)) {
            case KEEP:
                keepSong();
                return true;
            case RADIO:
                songToMusic(true, null);
                return true;
            case WAIT:
                // A single press stops the song, unless another press follows
                handler.postDelayed(() -> {
                    if (songKeys.single(now)) stopSong();
                }, SongKeys.PAIR_MS);
                return true;
            default:
                return false;
        }
    }

    boolean songUp() {
        return songUp;
    }

    private void followLevel(double level) {
        // The song voices are skipped, and so are beds without a level; a bed is moved only when
        // its offset changes by 0.01 dB or more, and the move is logged from the old level to the
        // new.
        try {
            UnderVoice[] voices = { under, underOut, carried, carriedOut, ending };
            for (UnderVoice v : voices) {
                if (v == null || v == song || v == songOut) continue;
                BedMix mix = v.fx.mix();
                if (mix == null || mix.levelDb == null) continue;
                double was = mix.levelDb + v.fx.follow();
                double moveDb = BedLevel.moveDb(mix, level);
                if (Math.abs(moveDb - v.fx.follow()) < 0.01) continue;
                v.fx.follow(moveDb);
                log.line("speech: bed level " + dbText(was) + " \u2192 " + dbText(mix.levelDb + moveDb) + " dB"
                        + (v == under ? "" : v == carried ? " (carried)" : v == ending ? " (ending)" : " (fading)"));
            }
        } catch (RuntimeException e) {
            log.line("speech: bed level not followed: " + e);
        }
    }

    private static String dbText(double db) {
        // Rounds to a tenth and drops a zero decimal: 3.04 gives "3", -2.25 gives "-2.2" because
        // Math.round rounds halves up.
        double r = Math.round(db * 10.0) / 10.0;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
    }

    private void playEnding(String uri, BedMix mix, float from, BedProcessor fx) {
        // The ending starts at the bed's current level, at least 0.05, with the bed's current
        // level offset, and releases itself when it plays out; a newer ending or stopUnder bumps
        // endingGen and drops a late fetch.
        int mine = ++endingGen;
        underFetch.execute(() -> {
            File file;
            try {
                file = local(uri);
            } catch (Exception e) {
                log.line("speech: bed ending " + shortId(uri) + " failed: " + e);
                return;
            }
            run(() -> {
                try {
                    if (player == null || mine != endingGen) return;
                    if (ending != null) releaseUnder(ending);
                    UnderVoice v = newUnderVoice();
                    ending = v;
                    v.uri = uri;
                    v.fx.setMix(mix, fx.follow());
                    v.p.addListener(new Player.Listener() {
                        @Override public void onPlaybackStateChanged(int state) {
                            if (state == Player.STATE_ENDED && ending == v) {
                                ending = null;
                                releaseUnder(v);
                            }
                        }
                    });
                    v.at(Math.max(0.05f, from));
                    v.p.setRepeatMode(Player.REPEAT_MODE_OFF);
                    v.p.setMediaItem(itemFor(file, uri));
                    v.p.prepare();
                    v.p.setPlayWhenReady(!paused && !focusLost);
                } catch (RuntimeException e) {
                    log.line("speech: bed ending not played: " + e);
                }
            });
        });
    }

    /** A looping bed with an intro starts ahead of the first word. */
    private void leadIn() {
        // Runs at item 0 only for a looping bed with an intro, read from stored values; the bed
        // then starts now and the first word waits introUntil. With a bed carried it is skipped,
        // and the start at the first word deals with the carried bed.
        try {
            MpvServer s = server;
            if (s == null || carried != null
                    || UnderSound.uri(Json.asString(s.storedValue("user-data/agent-media/under"))) == null
                    || !UnderSound.loops(Json.asString(s.storedValue("user-data/agent-media/under-loop")))) return;
            BedMix mix = BedMix.parse(Json.asString(s.storedValue("user-data/agent-media/under-mix")));
            if (mix == null || mix.introMs <= 0) return;
            startUnder();
            if (underMix == null) return;
            // Tells syncFocus that the bed of this reply has already started, so its edge does not
            // start it again.
            underEarly = true;
            introUntil = SystemClock.uptimeMillis() + mix.introMs;
            log.line("speech: the bed leads the first word by " + mix.introMs + " ms");
        } catch (RuntimeException e) {
            log.line("speech: bed lead-in not started: " + e);
        }
    }

    private void takeOverUnder() {
        // A replacing load quiets the song and fades a looping bed quickly; a one-shot sound plays
        // on and only the voice already fading is hurried out.
        underMix = null;
        quietSong();
        if (underLoops) {
            underGen++;
            underLoops = false;
            fadeOutUnder(true);
        } else {
            UnderVoice o = underOut;
            if (o != null) o.fade(UnderFade.quick(o.level), true);
        }
    }

    private void fadeOutUnder(boolean quick) {
        // A voice that is not sounding is only halted and stays as under for reuse; a sounding one
        // becomes underOut, replacing an older one, and fades.
        UnderVoice out = underOut;
        if (quick && out != null) out.fade(UnderFade.quick(out.level), true);
        UnderVoice v = under;
        if (v == null) return;
        if (!v.sounding()) { v.halt(); return; }
        if (out != null) {
            underOut = null;
            releaseUnder(out);
        }
        under = null;
        underOut = v;
        v.fade(quick ? UnderFade.quick(v.level) : UnderFade.tail(v.level), true);
    }

    /** A fade that stops has ended: the voice is released, or kept as the next under sound. */
    private void underFaded(UnderVoice v) {
        // The ending, the song and a fading carried bed are released; the voice fading as underOut
        // is kept as the next under voice when there is none, otherwise released. Any other voice
        // is only halted.
        v.halt();
        if (v == ending) {
            ending = null;
        } else if (v == song) {
            song = null;
            endSong("ended");
        } else if (v == carriedOut) {
            carriedOut = null;
        } else {
            if (v != underOut) return;
            underOut = null;
            if (under == null) under = v;
            else releaseUnder(v);
            return;
        }
        releaseUnder(v);
    }

    private void releaseUnder(UnderVoice v) {
        // Bumping gen first makes the pending steps of its fade do nothing.
        if (v == null) return;
        v.gen++;
        try {
            v.p.release();
        } catch (RuntimeException e) {
            log.line("speech: releasing the under sound: " + e);
        }
    }

    /** An under sound: its own player, its effects and the level of its fade. */
    private final class UnderVoice {
        /**
         * Each under voice has its own player and effects on the shared looper, so fades and
         * levels of the beds, endings and songs stay apart.
         */
        final ExoPlayer p;
        final BedProcessor fx;
        String uri;
        float level = 1f;      // the fade, on top of the gain
        /**
         * Also bumped by release, so a step posted before it does nothing.
         */
        int gen;               // invalidates the late steps of a fade
        private UnderFade fade;
        private long fadeAt;
        private boolean thenStop;     // the fade's last step stops what faded

        UnderVoice(ExoPlayer p, BedProcessor fx) { this.p = p; this.fx = fx; }

        /**
         * Sets a level at once and cancels any fade, with its stop.
         */
        void at(float v) { gen++; fade = null; thenStop = false; level = v; apply(); }

        /**
         * Starts a fade from now, replacing any running one; with thenStop, its last step hands
         * the voice to underFaded.
         */
        void fade(UnderFade f, boolean thenStop) {
            gen++;
            fade = f; fadeAt = SystemClock.uptimeMillis();
            this.thenStop = thenStop;
            step(gen);
        }

        void full() { gen++; fade = null; thenStop = false; level = 1f; apply(); }

        private void step(int g) {
            // Each step reads the level for the time into the fade, applies it, and posts the next
            // one after the fade's own interval; a step whose number is stale returns.
            if (g != gen || fade == null) return;
            long now = SystemClock.uptimeMillis();
            long into = now - fadeAt;
            level = fade.at(into);
            apply();
            if (fade.done(into)) {
                fade = null;
                if (thenStop) { thenStop = false; underFaded(this); }
                return;
            }
            handler.postDelayed(() -> step(g), fade.nextMs(into));
        }

        void apply() {
            // The fade level goes to the effects' openness and, with gain(), to the player's
            // volume, so mute, volume and duck reach each under voice.
            fx.setOpen(level);
            try { p.setVolume(UnderFade.volume(gain(), level)); }
            catch (RuntimeException e) { log.line("speech: under sound: " + e); }
        }

        void play(boolean when) {
            try { p.setPlayWhenReady(when); }
            catch (RuntimeException e) { log.line("speech: under sound: " + e); }
        }

        /** Something will be audible from this. */
        boolean sounding() {
            // True only with an item loaded and the player neither idle nor ended; a player that
            // throws counts as silent.
            try {
                int s = p.getPlaybackState();
                return p.getMediaItemCount() > 0
                        && s != Player.STATE_IDLE && s != Player.STATE_ENDED;
            } catch (RuntimeException e) { return false; }
        }

        /** Stopped, with no fade and no items left. */
        void halt() {
            // Cancels any fade and its stop before stopping the player and clearing its items.
            gen++; fade = null; thenStop = false;
            try { p.stop(); p.clearMediaItems(); }
            catch (RuntimeException e) { log.line("speech: under sound not stopped: " + e); }
        }
    }

    private void underPlay(boolean when) {
        // Plays or holds every under voice that exists; pause and focus changes call it so the
        // under sounds follow the reply.
        if (under != null) under.play(when);
        if (underOut != null) underOut.play(when);
        if (carried != null) carried.play(when);
        if (carriedOut != null) carriedOut.play(when);
        if (ending != null) ending.play(when);
        if (song != null) song.play(when);
    }

    private void underGain() {
        // Re-applies the level of every under voice after the mute, volume or duck changed.
        if (under != null) under.apply();
        if (underOut != null) underOut.apply();
        if (carried != null) carried.apply();
        if (carriedOut != null) carriedOut.apply();
        if (ending != null) ending.apply();
        if (song != null) song.apply();
    }

    private UnderVoice newUnderVoice() {
        // Sonification attributes and focus handling off, on the player's own looper; it starts
        // aimed at the speaker.
        BedProcessor fx = new BedProcessor();
        ExoPlayer p = new ExoPlayer.Builder(context, ProcessedAudio.with(context, fx))
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SONIFICATION).build(), false)
                .setLooper(thread.getLooper())
                .build();
        p.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) {
                log.line("speech: under sound failed (" + e.getErrorCodeName() + ")");
            }
        });
        p.setPreferredAudioDevice(AudioRoute.speakerDevice(context));
        return new UnderVoice(p, fx);
    }

    // ---- audio focus, the DJ and the under sound's start, all from the player's state ----

    private void syncFocus() {
        // The wake hold is recomputed first, so each call updates it even when it returns early
        // for a lost focus.
        syncWake();
        ExoPlayer pl = exo();
        if (pl == null || focus == null || focusLost) return;
        int state = pl.getPlaybackState();
        // Wants the speaker while asked to play (or held), and the player is busy or being set up
        boolean wants = (pl.getPlayWhenReady() || held)
                && (restarting || (state != Player.STATE_IDLE && state != Player.STATE_ENDED));
        // The edge armed at the start of a reply fires once the reply really plays; the under
        // sound starts then, unless the lead-in already started it.
        if (underEdge.due(wants && pl.getPlayWhenReady() && !paused)) {
            if (underEarly) underEarly = false;   // the bed already started with the lead-in
            else startUnder();
        }
        // While the Dj holds the speaker, audio focus is not asked for; when the reply lets go,
        // the Dj is released after the delay and focus is left as it is.
        if (wants) {
            handler.removeCallbacks(djRelease);
            if (!djHeld) {
                Dj d = dj;
                djHeld = d != null && d.down();
            }
            if (djHeld) return;
        } else if (djHeld) {
            handler.removeCallbacks(djRelease);
            handler.postDelayed(djRelease, 1500);
            return;
        }
        focus.want(wants);
    }

    /** The wake hold runs while a reply is playing. */
    private void syncWake() {
        // Held while a reply is at a valid position and neither paused, without focus nor ended;
        // run() calls this after each step it runs.
        if (wake == null) return;
        ExoPlayer pl = exo();
        boolean due = pl != null && !paused && !focusLost && !ended
                && pos >= 0 && pos < playlistCount();
        wake.hold(due);
    }

    private void volunteer(String property) {
        // Tells the server the property changed; nothing happens when no server is attached.
        MpvServer s = server;
        if (s != null) s.changed(property);
    }

    // ---- the surface the server's controls and queries use (all funnelled onto the handler) ----

    @Override public void load(String source, String mode) {
        // Replace empties the playlist and starts the new clip as item 0, taking over the under
        // sounds; append warms the clip, starts a position that was waiting for it, or else lets
        // it be queued ahead.
        lastCommandAt = System.currentTimeMillis();
        if ("replace".equals(mode)) {
            synchronized (this) { playlist.clear(); playlist.add(source); }
            run(() -> { pending = -1; takeOverUnder(); startAt(0); });
            return;
        }
        synchronized (this) { playlist.add(source); }
        warm(source);
        volunteer("playlist-count");
        run(() -> {
            // A position asked for before its item arrived starts now
            if (pending >= 0 && pending < playlistCount()) { int i = pending; pending = -1; startAt(i); return; }
            queueAhead();
        });
    }

    @Override public void playlistClear() {
        // Keeps what is playing
        run(() -> {
            // The clip at pos is kept and becomes index 0. Read on the handler thread, where pos
            // moves on.
            String cur;
            // The playlist is changed under the lock, since other threads read it through
            // playlistCount and path.
            synchronized (this) { cur = at(pos); playlist.clear(); if (cur != null) playlist.add(cur); }
            stopUnder();
            if (cur == null) { pos = base = queued = -1; ExoPlayer p = exo(); if (p != null) p.clearMediaItems(); }
            else {
                // Drops the queued ones beyond the clip being played, and the played ones before it,
                // so the clip being played is the player's index 0.
                pos = base = 0; queued = 0;
                ExoPlayer p = exo();
                if (p != null && p.getMediaItemCount() > 1) {
                    int at = p.getCurrentMediaItemIndex();
                    // The later items are removed first, so the index at still points at the
                    // playing item when the earlier ones go.
                    p.removeMediaItems(at + 1, p.getMediaItemCount());
                    p.removeMediaItems(0, at);
                }
            }
            volunteer("playlist-count");
        });
    }

    @Override public void stop() {
        // The playlist is emptied at once; the player is reset on the handler, and the bumped
        // generation drops any fetch still in flight.
        synchronized (this) { playlist.clear(); }
        run(() -> {
            pos = base = queued = -1; generation++;  // invalidates unread fetches
            pending = -1; restarting = false; ended = false;
            held = false;
            unsilenceCue();
            ExoPlayer p = exo();
            if (p != null) { p.stop(); p.clearMediaItems(); }
            stopUnder();
            volunteer("playlist-pos");
            volunteer("idle-active");
        });
    }

    @Override public void playlistPos(int i) {
        lastCommandAt = System.currentTimeMillis();
        run(() -> {
            // A position past the end waits for its item to arrive
            if (i >= 0 && i >= playlistCount()) {
                pending = i;
                log.line("speech: read from here at " + i + ", which has not arrived yet; waiting for it");
                return;
            }
            if (i < 0) { pos = i; base = queued = -1; pending = -1; generation++; ExoPlayer p = exo(); if (p != null) { p.stop(); p.clearMediaItems(); } stopUnder(); volunteer("playlist-pos"); return; }
            pending = -1;
            startAt(i);
        });
    }

    private void finish() {
        // Stops at once and marks the reply ended; the under sounds are stopped quickly instead of
        // carried.
        run(() -> { ended = true; ExoPlayer p = exo(); if (p != null) p.stop(); stopUnder(); volunteer("idle-active"); volunteer("playlist-pos"); });
    }

    private void skipSentence(boolean forward) {
        // A single clip is skipped within: at 4 s, back goes to 0 because the time is clamped; at
        // the first clip of several, back starts it again.
        if (playlistCount() <= 1) {
            // A single sentence: skip within it instead
            double t = timePos();
            if (t >= 0) seek(Math.max(0, t + (forward ? SKIP_S : -SKIP_S)));
        } else if (forward) playlistNext();
        else if (pos > 0) playlistPrev();
        else seek(0);
    }

    @Override public void playlistNext() {
        // Past the last clip, the reply ends as at its natural end, so a looping bed may be
        // carried.
        run(() -> {
            if (pos + 1 < playlistCount()) startAt(pos + 1);
            else {
                ended = true; ExoPlayer p = exo(); if (p != null) p.stop();
                endUnderLoop();
                volunteer("idle-active");
                volunteer("playlist-pos");
            }
        });
    }
    @Override public void playlistPrev() {
        // Does nothing at the first clip or with no position.
        run(() -> { if (pos > 0) startAt(pos - 1); });
    }

    @Override public void seek(double pos) {
        lastCommandAt = System.currentTimeMillis();
        run(() -> {
            ExoPlayer p = exo();
            if (p == null || this.pos < 0) return;
            long dur = p.getDuration();
            // A seek past the end goes on to the next clip
            if (dur != C.TIME_UNSET && pos * 1000 >= dur) { playlistNext(); return; }
            p.seekTo(Math.round(Math.max(0, pos) * 1000));
            volunteer("time-pos");
        });
    }

    // ---- user controls; they volunteer the properties they change ----

    @Override public void pause(boolean paused) {
        // The flag is written before the post, so paused() reads the new value at once.
        lastCommandAt = System.currentTimeMillis();
        this.paused = paused;
        if (!paused) held = false;
        run(() -> {
            ExoPlayer p = exo();
            // Resuming tells the focus to resume; a pause while the focus is interrupted also
            // marks focusLost, so focus coming back does not resume it.
            if (!paused && focus != null) focus.resume();
            focusLost = paused && focus != null && focus.interrupted();
            if (p != null) p.setPlayWhenReady(!this.paused && !focusLost);
            underPlay(!this.paused && !focusLost);
            syncFocus();
            volunteer("pause");
        });
    }

    @Override public void mute(boolean muted) {
        // Written at once; the levels follow on the handler.
        this.muted = muted;
        run(() -> {
            ExoPlayer p = exo();
            if (p != null) p.setVolume(mainGain());
            underGain();
            volunteer("mute");
        });
    }

    @Override public void volume(double v) {
        volume = v;
        run(() -> {
            ExoPlayer p = exo();
            if (p != null) p.setVolume(mainGain());
            underGain();
            volunteer("volume");
        });
    }

    @Override public void speed(double v) {
        // Zero or a negative speed is taken as 1.
        speed = v <= 0 ? 1 : v;
        run(() -> {
            ExoPlayer p = exo();
            if (p != null) p.setPlaybackParameters(new PlaybackParameters((float) speed, 1f));
            volunteer("speed");
        });
    }

    /**
     * A reply held by a focus loss counts as paused too.
     */
    @Override public boolean paused() { return paused || focusLost; }
    @Override public boolean muted() { return muted; }
    @Override public double volume() { return volume; }
    @Override public double speed() { return speed; }
    @Override public int playlistPos() { return pos; }
    @Override public synchronized int playlistCount() { return playlist.size(); }
    /**
     * Null when no clip is at pos.
     */
    @Override public String path() { return at(pos); }

    // ---- queries that must read the player, so they are asked on its own thread ----

    @Override public double timePos() {
        // Read on the handler; -1 when there is no player, no position or no position yet.
        return ask(() -> { ExoPlayer p = exo(); if (p == null || pos < 0) return -1.0;
            long t = p.getCurrentPosition(); return t < 0 ? -1.0 : t / 1000.0; }, -1.0);
    }
    @Override public double duration() {
        // A duration the player does not know falls back to streamedDuration, which gives -1 when
        // no stream estimate applies.
        return ask(() -> { ExoPlayer p = exo();
            if (p == null) return -1.0;
            long d = p.getDuration();
            // A clip still streaming has no known duration yet
            if (d == C.TIME_UNSET) return streamedDuration(p);
            return d / 1000.0; }, -1.0);
    }
    @Override public boolean idle() {
        // Idle once ended, or with no position and an empty playlist.
        return ended || (pos < 0 && playlistCount() == 0);
    }
    @Override public boolean eofReached() { return ended; }
    @Override public Map<String, Object> extra() {
        // Null when there is nothing to report; the logs are copied under their locks so the
        // caller gets a snapshot.
        Map<String, Object> x = new LinkedHashMap<>();
        Map<String, Object> start = started;
        if (start != null) x.put("start", start);
        synchronized (made) { if (!made.isEmpty()) x.put("made", new ArrayList<>(made)); }
        synchronized (playedLog) { if (!playedLog.isEmpty()) x.put("played", new ArrayList<>(playedLog)); }
        return x.isEmpty() ? null : x;
    }

    // ---- the fetch: the clip cache for a URL or TTS clip, the file itself for a local path ----

    private File local(String src) throws Exception {
        if (src.startsWith("http://") || src.startsWith("https://") || TtsClip.is(src)) return clips.fetch(src);
        return new File(src.startsWith("file://") ? src.substring(7) : src);
    }

    /** Renders a clip into the file: the voice, then the room effect if the clip asks for it
     *  (left plain if the effect fails). */
    private void make(TtsClip clip, File file) throws Exception {
        // A failed room effect is logged and leaves the voice file plain.
        makeVoice(clip, file);
        if ("room".equals(clip.fx)) {
            long t = System.currentTimeMillis();
            try {
                RoomFxFile.apply(file);
                log.line("speech: " + clip.id + " in the room in " + (System.currentTimeMillis() - t) + " ms");
            } catch (Exception | LinkageError e) {
                log.line("speech: " + clip.id + " room failed (" + e + "), plain");
            }
        }
    }

    /** Microsoft voices are tried first and fall back to the phone's Google voice; other voices
     *  go straight to the phone. */
    private void makeVoice(TtsClip clip, File file) throws Exception {
        // Voices that are not EdgeVoice go straight to PhoneVoice. An EdgeVoice clip can stream
        // while it is made; when it fails, its stream is broken off and PhoneVoice renders it with
        // the clip's fallback voice. Each way records how long it took.
        long t = System.currentTimeMillis();
        if (!EdgeVoice.is(clip.voice)) {
            try { PhoneVoice.synthesize(clip.text, clip.voice, file, Prosody.speechRate(clip.ratePct)); }
            finally { noteMade(clip.id, "google", System.currentTimeMillis() - t, 0, 0, null); }
            return;
        }
        // A clip without the room effect can be played while it is being made
        StreamingClip live = "room".equals(clip.fx) ? null : new StreamingClip();
        if (live != null) streams.put(clip.id, live);
        String why;
        try {
            int tries = EdgeVoice.synthesize(clip.text, clip.voice, clip.ratePct,
                    clip.volumePct, file, () -> clip.id.equals(waitingOn), live);
            if (live != null) live.finish();
            long ms = System.currentTimeMillis() - t;
            log.line("speech: " + clip.id + " Microsoft in " + ms + " ms"
                    + (tries > 1 ? " (" + tries + " tries)" : ""));
            noteMade(clip.id, "microsoft", ms, tries, 0, null);
            VoiceAlerts.worked(context);
            return;
        } catch (Exception e) {
            if (live != null) {
                if (live.size() > 0) log.line("speech: " + clip.id
                        + " stream cut at " + live.size() + " bytes");
                live.breakOff();
            }
            why = String.valueOf(e);
            log.line("speech: " + clip.id + " Microsoft failed after "
                    + (System.currentTimeMillis() - t) + " ms (" + e + "), Google instead");
            VoiceAlerts.fellBack(context, e);
        } finally {
            // Removes only this stream, not a newer one made for the same id meanwhile.
            if (live != null) streams.remove(clip.id, live);
        }
        // Measured before the fallback starts, so it is the time the failed attempt took.
        long microsoftMs = System.currentTimeMillis() - t;   // what the failed Microsoft attempt took
        try { PhoneVoice.synthesize(clip.text, clip.fallback, file, Prosody.speechRate(clip.ratePct)); }
        finally { noteMade(clip.id, "google-fallback", System.currentTimeMillis() - t, 0, microsoftMs, why); }
    }

    private static MediaItem itemFor(File f, String src) {
        // The source as the media id: notePlayed compares it with the playlist
        return new MediaItem.Builder().setUri(Uri.fromFile(f)).setMediaId(src).build();
    }

    /** Logs which clip the player started, and whether it is the one the playlist position
     *  expected. */
    private void notePlayed(MediaItem item) {
        // Compares the source the player started with the source at pos; a mismatch is marked
        // "expected" and logged. Only the last PLAYED_KEEP entries are kept.
        if (item == null) return;
        String fromPlayer = item.mediaId, fromCursor = at(pos);
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("i", pos); e.put("id", shortId(fromPlayer));
        if (fromCursor != null && !fromCursor.equals(fromPlayer)) e.put("expected", shortId(fromCursor));
        e.put("at", System.currentTimeMillis());
        synchronized (playedLog) {
            playedLog.addLast(e);
            while (playedLog.size() > PLAYED_KEEP) playedLog.removeFirst();
        }
        if (fromCursor != null && !fromCursor.equals(fromPlayer))
            log.line("speech: playlist-pos " + pos + " is playing " + shortId(fromPlayer)
                    + ", not " + shortId(fromCursor));
    }

    /** Short enough to read in a log line. */
    static String shortId(String id) {
        // A TTS clip is reduced to its id, then a path to its last segment, and anything longer
        // than 48 characters keeps its last 48.
        if (id == null) return "";
        String turn = TtsClip.idOf(id); if (turn != null) id = turn;
        int slash = id.lastIndexOf('/'); if (slash >= 0) id = id.substring(slash + 1);
        return id.length() > 48 ? id.substring(id.length() - 48) : id;
    }

    /** Which voice made a clip, and what it cost. Kept for the last MADE_KEEP clips. */
    private void noteMade(String id, String voice, long ms, int tries, long microsoftMs, String why) {
        // Retries are recorded only above one, the failed attempt's time only when there was one,
        // and the reason is cut to 120 characters.
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", id); e.put("voice", voice); e.put("ms", ms);
        if (tries > 1) e.put("tries", tries);
        if (microsoftMs > 0) e.put("microsoft_ms", microsoftMs);
        if (why != null) e.put("why", why.length() > 120 ? why.substring(0, 120) : why);
        synchronized (made) {
            made.addLast(e);
            while (made.size() > MADE_KEEP) made.removeFirst();
        }
    }

    /** How the last start went: how long it waited, and whether the clip was cached or streamed. */
    private void noteStart(String id, int item, long askedAt, long queuedMs, boolean cached,
                           boolean streamed, String failed) {
        // wait_ms runs from the start's request to now; queued_ms is how long the fetch waited for
        // a thread before it began.
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("i", item);
        if (id != null) e.put("id", id);
        e.put("wait_ms", System.currentTimeMillis() - askedAt);
        e.put("queued_ms", queuedMs);
        e.put("cached", cached);
        if (streamed) e.put("streamed", true);
        if (failed != null) e.put("failed", failed.length() > 120 ? failed.substring(0, 120) : failed);
        started = e;
    }

    /** Whether the clip is already in the cache with some content. */
    private boolean isCached(String src) {
        // The "http" prefix also covers https; a cache file with no bytes counts as not cached.
        return (src.startsWith("http") || TtsClip.is(src)) && clips.fileFor(src).length() > 0;
    }

    /** Called as soon as a clip is queued so it downloads while the previous one plays; a failure
     *  here is one the playlist's own fetch will hit and report. Local paths need no warming. */
    private void warm(String src) {
        // Local paths are skipped; a failure is ignored because the playlist's own fetch meets it
        // again.
        if (!src.startsWith("http") && !TtsClip.is(src)) return;
        warmer.execute(() -> { try { clips.fetch(src); } catch (Exception ignored) {} });
    }

    // ---- thread marshalling: everything touches the player only on its own thread ----

    private void run(Runnable r) {
        // On the handler the step runs at once, otherwise it is posted; either way the wake hold
        // is recomputed after it.
        if (Looper.myLooper() == thread.getLooper()) { r.run(); syncWake(); }
        else handler.post(() -> { r.run(); syncWake(); });
    }

    /** Asks the handler thread for a value, giving the fallback if it does not answer in time. */
    private <T> T ask(Callable<T> q, T fallback) {
        // On the handler the query runs directly. From elsewhere it is posted and waited for up to
        // ASK_MS; a null answer, an exception or a timeout gives the fallback, and a late answer
        // goes into a queue nobody reads.
        if (Looper.myLooper() == thread.getLooper()) {
            try { return q.call(); } catch (Exception e) { return fallback; }
        }
        BlockingQueue<T> out = new ArrayBlockingQueue<>(1);
        handler.post(() -> {
            try { T v = q.call(); out.offer(v != null ? v : fallback); }
            catch (Exception e) { out.offer(fallback); }
        });
        try { T v = out.poll(ASK_MS, TimeUnit.MILLISECONDS); return v != null ? v : fallback; }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return fallback; }
    }

    /**
     * Given songState's report, with a "why" entry when the song ended, stopped or went to radio.
     */
    interface SongWatch { void changed(Map<String, Object> report); }

}
