/*
 * Runs an ExoPlayer on its own HandlerThread and exposes it to MpvServer as a player, mapping
 * playlist, seek, pause, volume and speed commands onto the player and announcing property changes
 * through server.changed. Every player action is queued or run inline through run, and every query
 * goes through ask, which waits up to 500 ms for the player thread and otherwise returns a
 * fallback. The output gain is the product of mute, clamped volume, a speech duck, a dj fade or
 * breath factor and an adoption fade-in. adoptSong takes over a song that is already sounding by
 * seeking to its live position and fading in. A media session reads title, artist, art and
 * chapters from values stored on the server.
 */
package com.ellavik.app.speech;

import android.content.Context;
import android.net.Uri;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The book flag switches the content type to speech, the thread name and the session ids, and
 * turns off ducking under speech.
 */
final class Media3Music implements MpvServer.Player {

    interface Log { void line(String text); }

    /**
     * A distinct String instance, so path() can tell a timed-out ask (an identity match) from a
     * real empty answer.
     */
    private static final String NO_ANSWER = new String("");

    private final Context context;
    private final Log log;
    final boolean book;
    private final HandlerThread thread;
    /**
     * All player work is posted to this handler, and the player is built with the same looper, so
     * its callbacks also arrive here.
     */
    private final Handler handler;

    /**
     * This is set to null on release, so work that runs later finds no player and does nothing.
     */
    private volatile ExoPlayer player;
    private MusicSession session;
    /**
     * This stays null until attach, and until then volunteer does nothing and stored lookups fall
     * back to empty values.
     */
    private volatile MpvServer server;

    /**
     * -1 means nothing is selected. The value is kept by the listeners and commands so that
     * getters on other threads can read it without asking the player.
     */
    private volatile int pos = -1;
    /**
     * Set when playback reaches STATE_ENDED or when an error leaves no next item, and idle()
     * treats it as idle.
     */
    private volatile boolean ended;
    private volatile double volume = 100;
    private volatile double speed = 1;
    private volatile boolean muted;
    private volatile boolean paused;
    /**
     * A factor that is multiplied into gain(), set by djFade and breathe.
     */
    private float dj = 1f;
    private Runnable djStep;
    /**
     * True while a dj down cue has paused playback. onPlayWhenReadyChanged ignores changes during
     * that time, and djUp resumes playback.
     */
    private boolean djStopped;
    private Runnable breathStep;
    /**
     * Kept as a field so that release can unwatch the same instance.
     */
    private final Runnable reroute;
    private float speechDuck = 1f;
    /**
     * The argument is ignored, and underSpeech rereads TransientFocus.speaking() on the player
     * thread.
     */
    private final TransientFocus.Watcher speechWatch = on ->
            run(() -> underSpeech(on));
    private static final float SPEECH_DUCK = 0.2f;
    /**
     * The fade-in factor for an adopted song. It starts at 0 and stays below 1 until adoptFade or
     * giveUp sets it back to 1.
     */
    private float adopt = 1f;
    /**
     * Bumped by each adoption and by a replace load. Callbacks from an older adoption compare
     * against it and stop.
     */
    private int adoptGen;
    private static final String ART = "user-data/agent-media/art";
    private static final String CHAPTERS = "user-data/agent-media/chapters";
    private static final long ASK_MS = 500;
    /**
     * The last live playlist count, which playlistCount returns when ask times out.
     */
    private volatile int count;
    /**
     * The last path answered, which path() returns when ask times out.
     */
    private volatile String shown;

    Media3Music(Context context, Log log) {
        this(context, log, false);
    }

    /**
     * The thread must be started before its looper feeds the handler. Because build is posted
     * before preferSpeaker and the speech duck, and the queue runs in order, those later steps
     * find the player already built.
     */
    Media3Music(Context context, Log log, boolean book) {
        this.context = context.getApplicationContext();
        this.log = log;
        this.book = book;
        this.thread = new HandlerThread(book ? "book-player" : "music-player");
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
        run(this::build);
        this.reroute = () -> run(this::preferSpeaker);
        AudioRoute.watch(reroute);
        reroute.run();
        if (!book) {
            TransientFocus.watch(speechWatch);
            if (TransientFocus.speaking()) speechWatch.speaking(true);
        }
    }

    /**
     * When speaking, the duck factor becomes 0.2, so at volume 100 the gain drops to 0.2. The
     * second argument of setAudioAttributes turns off the player's own audio-focus handling while
     * ducked and turns it back on afterwards.
     */
    private void underSpeech(boolean on) {
        ExoPlayer p = player;
        if (p == null || book) return;
        boolean speaking = TransientFocus.speaking();
        float want = speaking ? SPEECH_DUCK : 1f;
        // This returns early when nothing changed, so repeated notices do not reset the
        // attributes.
        if (want == speechDuck) return;
        speechDuck = want;
        p.setAudioAttributes(attributes(), !speaking);
        p.setVolume(gain());
    }

    private AudioAttributes attributes() {
        return new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                .setContentType(book ? C.AUDIO_CONTENT_TYPE_SPEECH : C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * The preferred output device is whatever AudioRoute.speakerDevice returns, and it is
     * reapplied on each route change.
     */
    private void preferSpeaker() {
        ExoPlayer p = player;
        if (p != null) p.setPreferredAudioDevice(AudioRoute.speakerDevice(context));
    }

    void attach(MpvServer server) {
        this.server = server;
    }

    boolean active() {
        return !idle();
    }

    /**
     * The watchers are removed first, so no new work is queued. quitSafely still runs the release
     * task that is already in the queue.
     */
    void release() {
        AudioRoute.unwatch(reroute);
        TransientFocus.unwatch(speechWatch);
        run(() -> {
            if (session != null) session.release();
            session = null;
            ExoPlayer p = player;
            player = null;
            if (p != null) p.release();
        });
        thread.quitSafely();
    }

    /**
     * This runs on the player thread. setLooper binds the player to that thread, so every other
     * player call is routed there through run or ask.
     */
    private void build() {
        ExoPlayer p = new ExoPlayer.Builder(context)
                .setAudioAttributes(attributes(), true)
                .setHandleAudioBecomingNoisy(true)
                .setLooper(thread.getLooper())
                .build();
        p.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                // A transition to no item (an emptied playlist) selects nothing.
                int newPos = player == null || item == null ? -1 : player.getCurrentMediaItemIndex();
                // Repeated transitions to the same index announce nothing.
                if (newPos == pos) return;
                pos = newPos;
                volunteer("playlist-pos");
                volunteer("path");
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    ended = true;
                    volunteer("idle-active");
                    volunteer("eof-reached");
                } else if (ended && (state == Player.STATE_READY || state == Player.STATE_BUFFERING)) {
                    ended = false;
                    if (pos < 0 && player != null && player.getMediaItemCount() > 0) {
                        pos = player.getCurrentMediaItemIndex();
                        volunteer("playlist-pos");
                        volunteer("path");
                    }
                    volunteer("idle-active");
                    volunteer("eof-reached");
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean ready, int reason) {
                // A pause at the end of an item, or by a dj down cue, is not a user pause, so the
                // reported pause state is left alone.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM || djStopped) return;
                // paused mirrors !playWhenReady, and a pause is announced only on a real change.
                if (paused != !ready) {
                    paused = !ready;
                    volunteer("pause");
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // A failed item is logged. Playback then moves to the next item and prepares it,
                // or, when there is none, the player is marked ended and idle.
                log.line(kind() + ": " + path() + " failed (" + error.getErrorCodeName() + ")");
                ExoPlayer current = player;
                if (current != null && current.hasNextMediaItem()) {
                    current.seekToNextMediaItem();
                    current.prepare();
                } else {
                    ended = true;
                    volunteer("idle-active");
                }
            }
        });
        // Speed and gain may have been set before the player existed, so they are applied here.
        p.setPlaybackParameters(new PlaybackParameters((float) speed));
        p.setVolume(gain());
        player = p;
        try {
            // If the session cannot be created, the failure is logged and playback works without a
            // session. The host answers the session's metadata and skip queries.
            session = new MusicSession(context, handler, p, new MusicSession.Host() {
                // The title is chosen in this order: the names entry, then the cleaned
                // force-media-title, then the last path segment. For example, "/m/a.mp3" gives
                // "a.mp3", and a path with no slash is returned whole.
                public String title() {
                    String[] n = names();
                    if (n != null && !n[0].isEmpty()) return n[0];
                    MpvServer s = server;
                    String spoken = MusicNames.clean(
                            s == null ? "" : s.storedText("force-media-title"));
                    if (!spoken.isEmpty()) return spoken;
                    String p = path();
                    return p == null ? null : p.substring(p.lastIndexOf('/') + 1);
                }

                public String artist() {
                    String[] n = names();
                    return n != null && !n[1].isEmpty() ? n[1] : null;
                }

                // Only https URLs are offered as art, and anything else gives null.
                public String art() {
                    MpvServer s = server;
                    String url = s == null ? "" : s.storedText(ART);
                    return url == null || !url.startsWith("https://") ? null : url;
                }

                // Gives the title of the chapter that chapterIndex picks at the given time, or
                // null before the first chapter or when no chapters are stored.
                public String chapterAt(double time) {
                    List<Chapter> chapters = chapters();
                    int current = chapterIndex(chapters, time);
                    return current < 0 ? null : chapters.get(current).title;
                }

                public boolean idle() {
                    return Media3Music.this.idle();
                }

                public void next() {
                    chapterNext();
                }

                public void previous() {
                    chapterPrev();
                }
            }, book ? "ellavik-book" : "ellavik-music",
                    book ? MusicSession.ID_BOOK : MusicSession.ID_MUSIC,
                    book ? "/org" : "/media");
        } catch (RuntimeException e) {
            log.line(kind() + ": no media session: " + e);
        }
    }

    /**
     * Looks up the stored names map by the current path. Callers read index 0 as the title and
     * index 1 as the artist.
     */
    private String[] names() {
        MpvServer s = server;
        return s == null ? null
                : MusicNames.lookup(s.storedValue("user-data/agent-media/names"), path());
    }

    /**
     * Parses a stored list of [start, title] pairs, skipping entries that are not lists, have
     * fewer than two values, or have a missing or negative start. For example,
     * [[0,"Intro"],[95.5,"Two"]] gives two chapters.
     */
    private List<Chapter> chapters() {
        List<Chapter> out = new ArrayList<>();
        MpvServer s = server;
        Object value = s == null ? null : s.storedValue(CHAPTERS);
        if (!(value instanceof List)) return out;
        for (Object entry : (List<?>) value) {
            if (!(entry instanceof List)) continue;
            List<?> pair = (List<?>) entry;
            if (pair.size() < 2) continue;
            double start = Json.asDouble(pair.get(0), -1);
            if (start < 0) continue;
            out.add(new Chapter(start, Json.asString(pair.get(1))));
        }
        return out;
    }

    /**
     * Returns the last chapter in list order whose start is at most time + 0.5 s, or -1. With
     * starts 0 and 95.5, a time of 95.2 gives 1, so a position just short of a boundary already
     * counts as the next chapter.
     */
    private static int chapterIndex(List<Chapter> chapters, double time) {
        int current = -1;
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).start <= time + 0.5) current = i;
        }
        return current;
    }

    void skip(boolean forward) {
        run(() -> {
            if (forward) chapterNext();
            else chapterPrev();
        });
    }

    /**
     * Seeks to the start of the next chapter. With no chapters, or at the last one, it moves to
     * the next playlist item instead.
     */
    private void chapterNext() {
        ExoPlayer p = player;
        if (p == null) return;
        List<Chapter> chapters = chapters();
        double time = p.getCurrentPosition() / 1000.0;
        int current = chapterIndex(chapters, time);
        if (!chapters.isEmpty() && current + 1 < chapters.size()) {
            p.seekTo(Math.round(chapters.get(current + 1).start * 1000));
            volunteer("time-pos");
        } else playlistNext();
    }

    /**
     * More than 3 s into a chapter, or in the first one, it restarts that chapter, and otherwise
     * it goes to the previous one. With starts 0, 60 and 120, a time of 62 gives 0 and a time of
     * 70 gives 60. Without a chapter, it restarts the item when past 3 s or on the first item, and
     * otherwise goes to the previous item.
     */
    private void chapterPrev() {
        ExoPlayer p = player;
        if (p == null) return;
        double time = p.getCurrentPosition() / 1000.0;
        List<Chapter> chapters = chapters();
        int current = chapterIndex(chapters, time);
        if (!chapters.isEmpty() && current >= 0) {
            int target = time - chapters.get(current).start > 3 || current == 0 ? current : current - 1;
            p.seekTo(Math.round(chapters.get(target).start * 1000));
            volunteer("time-pos");
        } else if (time > 3 || pos <= 0) {
            p.seekTo(0);
            volunteer("time-pos");
        } else playlistPrev();
    }

    private String kind() {
        return book ? "book" : "music";
    }

    /**
     * Volume is clamped to 0..100 and scaled to 0..1. For example, volume 80 while ducked (0.2),
     * with dj and adopt at 1, gives 0.16. Mute forces 0.
     */
    private float gain() {
        return muted ? 0 : speechDuck * dj * adopt * (float) Math.max(0, Math.min(100, volume)) / 100f;
    }

    /**
     * The new names are stored on the caller thread and the old chapters and art are cleared, so
     * the session sees the new song at once. The player work is then queued. take is a start
     * position in ms, and meas is the uptime at which it was measured.
     */
    void adoptSong(File file, String song, String title, String artist, long take, long meas,
                   int fade, Adopted told) {
        MpvServer s = server;
        if (s != null) {
            s.unstore(CHAPTERS);
            s.unstore(ART);
            s.store("force-media-title", title == null ? "" : title);
            Map<String, List<String>> names = new LinkedHashMap<>();
            List<String> pair = new ArrayList<>();
            pair.add(title == null ? "" : title);
            pair.add(artist == null ? "" : artist);
            names.put(song, pair);
            s.store("user-data/agent-media/names", names);
        }
        paused = false;
        run(() -> {
            ExoPlayer p = player;
            if (p == null) {
                told.failed();
                return;
            }
            // Capturing the generation lets every callback below detect that a newer adoption or a
            // replace load has taken over.
            int gen = ++adoptGen;
            stopBreath();
            // Any dj fade or breath is cancelled and the pause it caused is cleared, so the
            // adopted song starts at full dj level but at adopt 0, which is silent.
            if (djStep != null) handler.removeCallbacks(djStep);
            djStep = null;
            djStopped = false;
            dj = 1f;
            adopt = 0f;
            ended = false;
            pos = 0;
            p.setVolume(gain());
            p.setMediaItems(Collections.singletonList(new MediaItem.Builder()
                    .setUri(Uri.fromFile(file)).setMediaId(song).build()), 0, Math.max(0, take));
            p.prepare();
            // Held paused until ready; the listener then seeks to the live position and starts.
            p.setPlayWhenReady(false);
            // Single-element arrays let the lambda and the listener share mutable flags. done
            // makes giveUp and the success path mutually exclusive.
            boolean[] seeked = {false};
            boolean[] done = {false};
            final Player.Listener[] listener = new Player.Listener[1];
            // Runs after 4 s or on a player error, unless success came first. It restores full
            // gain, empties the playlist and reports the failure.
            final Runnable giveUp = () -> {
                if (done[0] || gen != adoptGen) return;
                done[0] = true;
                ExoPlayer now = player;
                if (now != null && listener[0] != null) now.removeListener(listener[0]);
                log.line(kind() + ": the song from the speech player did not start here");
                adopt = 1f;
                if (now != null) {
                    now.stop();
                    now.clearMediaItems();
                }
                pos = -1;
                volunteer("playlist-count");
                volunteer("idle-active");
                told.failed();
            };
            listener[0] = new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    ExoPlayer now = player;
                    // A listener left over from an older adoption removes itself on its next
                    // callback.
                    if (now != null && gen != adoptGen) {
                        now.removeListener(this);
                        return;
                    }
                    if (done[0] || gen != adoptGen || now == null) return;
                    // A single seek on the first ready state, to take plus the time elapsed since
                    // meas plus a 30 ms lead. For example, take 10000 measured 250 ms ago gives
                    // 10280.
                    if (state == Player.STATE_READY && !seeked[0]) {
                        seeked[0] = true;
                        now.seekTo(Math.max(0, take) + (SystemClock.uptimeMillis() - meas)
                                + ADOPT_SEEK_LEAD_MS);
                        now.setPlayWhenReady(true);
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean playing) {
                    ExoPlayer now = player;
                    if (!playing || done[0] || gen != adoptGen || now == null) return;
                    done[0] = true;
                    handler.removeCallbacks(giveUp);
                    now.removeListener(this);
                    adoptFade(gen, Math.max(1, fade));
                    told.sounding();
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    giveUp.run();
                }
            };
            p.addListener(listener[0]);
            handler.postDelayed(giveUp, ADOPT_GIVE_UP_MS);
            // The new one-item playlist, position, path, idle and unpaused state are announced
            // before playback starts.
            volunteer("playlist-count");
            volunteer("playlist-pos");
            volunteer("path");
            volunteer("idle-active");
            volunteer("pause");
        });
    }

    /**
     * Every 20 ms, adopt is set to VocalHandover.songGain(elapsed / fade) until t reaches 1, when
     * adopt snaps to 1. The first step runs at once. A newer generation stops the loop.
     */
    private void adoptFade(int gen, int fade) {
        long started = SystemClock.uptimeMillis();
        new Runnable() {
            @Override
            public void run() {
                if (gen != adoptGen) return;
                double t = (SystemClock.uptimeMillis() - started) / (double) fade;
                adopt = (float) VocalHandover.songGain(t);
                ExoPlayer p = player;
                if (p != null) p.setVolume(gain());
                if (t < 1) handler.postDelayed(this, 20);
                else adopt = 1f;
            }
        }.run();
    }

    /**
     * Answers false when the player is missing, ended, not set to play, or empty, and also when
     * ask times out.
     */
    boolean djPlaying() {
        return ask(() -> {
            ExoPlayer p = player;
            return p != null && !ended && p.getPlayWhenReady() && p.getMediaItemCount() > 0;
        }, false);
    }

    /**
     * Fades to the cue level over downMs, optionally pauses at the end, and then hands over to the
     * breath loop.
     */
    void djDown(DjCue cue) {
        run(() -> djFade(cue.level, cue.downMs, cue.stop, () -> breathe(cue)));
    }

    /**
     * If a down cue paused playback, it resumes from silence (dj 0) and fades up over upMs, or at
     * once for a null cue.
     */
    void djUp(DjCue cue) {
        run(() -> {
            ExoPlayer p = player;
            if (djStopped) {
                djStopped = false;
                dj = 0f;
                if (p != null) {
                    p.setVolume(gain());
                    p.setPlayWhenReady(true);
                }
            }
            djFade(1f, cue == null ? 0 : cue.upMs, false, null);
        });
    }

    /**
     * Every 20 ms, DuckBreath.step receives the elapsed ms and VoiceMeter.quietMs() and gives the
     * new dj factor. The loop runs until stopBreath or the next fade cancels it.
     */
    private void breathe(DjCue cue) {
        stopBreath();
        if (!DuckBreath.wanted(cue) || djStopped) return;
        DuckBreath b = new DuckBreath(cue);
        long[] last = {SystemClock.uptimeMillis()};
        breathStep = new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                dj = b.step(now - last[0], VoiceMeter.quietMs());
                last[0] = now;
                ExoPlayer p = player;
                if (p != null) p.setVolume(gain());
                handler.postDelayed(this, 20);
            }
        };
        breathStep.run();
    }

    private void stopBreath() {
        if (breathStep != null) handler.removeCallbacks(breathStep);
        breathStep = null;
    }

    /**
     * Cancels any breath or earlier fade and starts from the current dj, so an interrupted fade
     * continues without a jump. The fade steps every 40 ms.
     */
    private void djFade(float to, int ms, boolean stop, Runnable then) {
        stopBreath();
        if (djStep != null) handler.removeCallbacks(djStep);
        float from = dj;
        long started = SystemClock.uptimeMillis();
        djStep = new Runnable() {
            @Override
            public void run() {
                ExoPlayer p = player;
                long elapsed = SystemClock.uptimeMillis() - started;
                // When ms is zero or negative, the first step, which runs synchronously, already
                // lands on the target.
                if (elapsed >= ms) {
                    djStep = null;
                    dj = to;
                    if (p != null) p.setVolume(gain());
                    // The fade only marks a dj stop if playback was going, so a later djUp does
                    // not resume a pause the user made.
                    if (stop && p != null && p.getPlayWhenReady()) {
                        djStopped = true;
                        p.setPlayWhenReady(false);
                    }
                    if (then != null) then.run();
                    return;
                }
                dj = DjCue.at(from, to, elapsed, ms);
                if (p != null) p.setVolume(gain());
                handler.postDelayed(this, 40);
            }
        };
        djStep.run();
    }

    private void volunteer(String property) {
        MpvServer s = server;
        if (s != null) s.changed(property);
    }

    /**
     * An out-of-range index is ignored. Otherwise the item starts from 0 ms, and it plays unless
     * the reported pause is set.
     */
    private void startAt(int index) {
        ExoPlayer p = player;
        if (p == null || index < 0 || index >= p.getMediaItemCount()) return;
        ended = false;
        pos = index;
        p.seekTo(index, 0);
        p.prepare();
        p.setPlayWhenReady(!paused);
        volunteer("playlist-pos");
        volunteer("idle-active");
    }

    @Override
    public void load(String url, String mode) {
        load(url, mode, false);
    }

    /**
     * A replace load clears the stored title, chapters and art, and ends any adoption fade-in.
     * append-play starts playback only when nothing is selected or playback has ended. After an
     * end it starts the item just appended, and otherwise item 0. Other modes only append.
     */
    @Override
    public void load(String url, String mode, boolean paused) {
        if ("replace".equals(mode)) {
            MpvServer s = server;
            if (s != null) {
                s.unstore("force-media-title");
                s.unstore(CHAPTERS);
                s.unstore(ART);
            }
            this.paused = paused;
            run(() -> {
                ExoPlayer p = player;
                if (p == null) return;
                if (adopt < 1f) {   // an adopted song is still fading in
                    // Bumping the generation makes a running adoptFade and any adoption listeners
                    // quit.
                    adoptGen++;
                    adopt = 1f;
                }
                p.setMediaItems(Collections.singletonList(item(url)));
                startAt(0);
                volunteer("playlist-count");
                volunteer("pause");
            });
            return;
        }
        run(() -> {
            ExoPlayer p = player;
            if (p == null) return;
            p.addMediaItem(item(url));
            volunteer("playlist-count");
            if ("append-play".equals(mode) && (pos < 0 || ended)) {
                startAt(ended ? p.getMediaItemCount() - 1 : 0);
            }
        });
    }

    /**
     * Keeps only the current item. With 5 items and the current one at 2, the tail 3..4 is removed
     * first, so index 2 is still valid, then 0..1, and the kept item ends up at 0.
     */
    @Override
    public void playlistClear() {
        run(() -> {
            ExoPlayer p = player;
            if (p == null) return;
            if (pos < 0 || pos >= p.getMediaItemCount()) {
                p.clearMediaItems();
                pos = -1;
            } else {
                int keep = p.getCurrentMediaItemIndex();
                if (keep + 1 < p.getMediaItemCount()) p.removeMediaItems(keep + 1, p.getMediaItemCount());
                if (keep > 0) p.removeMediaItems(0, keep);
                pos = 0;
            }
            volunteer("playlist-count");
            volunteer("playlist-pos");
        });
    }

    @Override
    public void stop() {
        run(() -> {
            pos = -1;
            ended = false;
            ExoPlayer p = player;
            if (p != null) {
                p.stop();
                p.clearMediaItems();
            }
            volunteer("playlist-pos");
            volunteer("idle-active");
        });
    }

    @Override
    public void playlistPos(int index) {
        // A negative index stops playback. Because this already runs on the player thread, stop()
        // runs inline.
        run(() -> {
            if (index < 0) {
                stop();
                return;
            }
            startAt(index);
        });
    }

    /**
     * Returns the media ids, which are the loaded URLs or adopted song ids, or an empty list on
     * timeout.
     */
    @Override
    public List<String> playlistEntries() {
        return ask(() -> {
            List<String> out = new ArrayList<>();
            ExoPlayer p = player;
            if (p == null) return out;
            for (int i = 0; i < p.getMediaItemCount(); i++) {
                out.add(p.getMediaItemAt(i).mediaId);
            }
            return out;
        }, new ArrayList<>());
    }

    @Override
    public void playlistRemove(int index) {
        run(() -> {
            ExoPlayer p = player;
            if (p == null || index < 0 || index >= p.getMediaItemCount()) return;
            p.removeMediaItem(index);
            if (p.getMediaItemCount() == 0) {
                pos = -1;
                volunteer("idle-active");
            } else {
                // After a removal, pos follows the player's own current index.
                pos = p.getCurrentMediaItemIndex();
            }
            volunteer("playlist-count");
            volunteer("playlist-pos");
        });
    }

    @Override
    public void playlistNext() {
        run(() -> {
            // playlistCount runs inline here, because ask detects the player thread.
            if (pos + 1 < playlistCount()) startAt(pos + 1);
        });
    }

    @Override
    public void playlistPrev() {
        run(() -> {
            if (pos > 0) startAt(pos - 1);
        });
    }

    /**
     * A seek at or beyond the known duration moves to the next item or, on the last item, to its
     * end. For example, seeking to 200 s in a 180 s item moves on to the next one.
     */
    @Override
    public void seek(double seconds) {
        run(() -> {
            ExoPlayer p = player;
            if (p == null || pos < 0) return;
            long length = p.getDuration();
            if (length != C.TIME_UNSET && seconds * 1000 >= length) {
                if (p.hasNextMediaItem()) startAt(pos + 1);
                else p.seekTo(length);
                return;
            }
            p.seekTo(Math.round(Math.max(0, seconds) * 1000));
        });
    }

    @Override
    public void pause(boolean value) {
        // The flag is set at once, so paused() reflects the command before it runs. Clearing
        // djStopped keeps a later djUp from resuming playback.
        paused = value;
        run(() -> {
            djStopped = false;
            ExoPlayer p = player;
            if (p != null) p.setPlayWhenReady(!paused);
            volunteer("pause");
        });
    }

    @Override
    public void mute(boolean value) {
        muted = value;
        run(() -> {
            ExoPlayer p = player;
            if (p != null) p.setVolume(gain());
            volunteer("mute");
        });
    }

    @Override
    public void volume(double value) {
        // The raw value is stored and reported. Clamping happens only in gain().
        volume = value;
        run(() -> {
            ExoPlayer p = player;
            if (p != null) p.setVolume(gain());
            volunteer("volume");
        });
    }

    @Override
    public void speed(double value) {
        // A zero or negative speed is replaced by 1.
        speed = value <= 0 ? 1 : value;
        run(() -> {
            ExoPlayer p = player;
            if (p != null) p.setPlaybackParameters(new PlaybackParameters((float) speed));
            volunteer("speed");
        });
    }

    @Override
    public boolean paused() {
        return paused;
    }

    @Override
    public boolean muted() {
        return muted;
    }

    @Override
    public double volume() {
        return volume;
    }

    @Override
    public double speed() {
        return speed;
    }

    @Override
    public int playlistPos() {
        return pos;
    }

    @Override
    public int playlistCount() {
        // -1 can only mean a timeout, so the cached count is returned in that case.
        int live = ask(() -> {
            ExoPlayer p = player;
            return p == null ? 0 : p.getMediaItemCount();
        }, -1);
        if (live < 0) return count;
        count = live;
        return live;
    }

    @Override
    public String path() {
        String live = ask(() -> {
            ExoPlayer p = player;
            int i = pos;
            return p != null && i >= 0 && i < p.getMediaItemCount()
                    ? p.getMediaItemAt(i).mediaId : "";
        }, NO_ANSWER);
        // An identity comparison, so only the timeout sentinel falls back to the cached path. An
        // empty live answer becomes null.
        if (live == NO_ANSWER) return shown;
        shown = live.isEmpty() ? null : live;
        return shown;
    }

    @Override
    public double timePos() {
        // Gives -1 when nothing is selected or the position is negative.
        return ask(() -> {
            ExoPlayer p = player;
            if (p == null || pos < 0) return -1.0;
            long now = p.getCurrentPosition();
            return now < 0 ? -1.0 : now / 1000.0;
        }, -1.0);
    }

    @Override
    public double duration() {
        return ask(() -> {
            ExoPlayer p = player;
            if (p == null) return -1.0;
            long length = p.getDuration();
            // An unknown duration is reported as -1.
            return length == C.TIME_UNSET ? -1.0 : length / 1000.0;
        }, -1.0);
    }

    @Override
    public boolean idle() {
        // Off the player thread, playlistCount may block for up to 500 ms.
        return ended || pos < 0 || playlistCount() == 0;
    }

    @Override
    public boolean eofReached() {
        return ended;
    }

    /**
     * The URL serves as both the URI and the media id, and path() and playlistEntries return that
     * id.
     */
    private static MediaItem item(String url) {
        return new MediaItem.Builder().setUri(url).setMediaId(url).build();
    }

    /**
     * Inline on the player thread, so nested calls from queued work run in order right away, and
     * posted from any other thread.
     */
    private void run(Runnable work) {
        if (Looper.myLooper() == thread.getLooper()) work.run();
        else handler.post(work);
    }

    private static final long ADOPT_SEEK_LEAD_MS = 30;
    private static final long ADOPT_GIVE_UP_MS = 4_000;

    /**
     * At most one of these is called per adoption, on the player thread. An adoption superseded
     * before it starts calls neither.
     */
    interface Adopted {
        void failed();

        void sounding();
    }

    /**
     * On the player thread it calls directly. Otherwise it posts the work and waits up to 500 ms.
     * A null result, an exception, a timeout or an interrupt gives failure, and a late answer
     * lands in a queue that nobody reads.
     */
    private <T> T ask(Callable<T> work, T failure) {
        if (Looper.myLooper() == thread.getLooper()) {
            try {
                return work.call();
            } catch (Exception e) {
                return failure;
            }
        }
        BlockingQueue<T> result = new ArrayBlockingQueue<>(1);
        handler.post(() -> {
            try {
                T value = work.call();
                result.offer(value == null ? failure : value);
            } catch (Exception e) {
                result.offer(failure);
            }
        });
        try {
            T value = result.poll(ASK_MS, TimeUnit.MILLISECONDS);
            return value == null ? failure : value;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failure;
        }
    }

    /**
     * A chapter start in seconds, with its title.
     */
    private static final class Chapter {
        final double start;
        final String title;

        Chapter(double start, String title) {
            this.start = start;
            this.title = title;
        }
    }
}
