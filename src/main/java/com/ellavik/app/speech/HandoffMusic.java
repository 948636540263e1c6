package com.ellavik.app.speech;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.NotificationListenerService;
import android.view.KeyEvent;

import com.ellavik.app.Lang;
import com.ellavik.app.MediaAccessService;
import com.ellavik.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plays the radio through another music app's media session.
 *
 *  - Each playlist entry carries its query as parameters: q=, artist=, title=, and optionally
 *    app= (the package to use) and yt= (a YouTube video id).
 *  - The session is found through the notification listener and asked to play the entry,
 *    trying several ways in turn. Once it plays something new, its title, position, duration
 *    and pause are mirrored, and the next entry is asked for shortly before the track ends.
 *  - Without a session the app is woken, asked through its media browser and opened; if it
 *    still does not show up, a notification asks the user to tap it.
 */
final class HandoffMusic implements MpvServer.Player {
    interface Log { void line(String s); }

    /** Preference key of the target app's package. Empty: any app that is in use. */
    public static final String KEY_TARGET = "target";
    public static final String PREFS = "ellavik.handoff";

    /** The query and extras of the entry being asked. */
    private String curQ;
    private Bundle curExtras;
    /** The YouTube video id an entry carried (yt=), for the link ways. */
    private String curYt;
    /** A query no session could take yet: asked again once one shows up. */
    private String pendingQ;
    private Bundle pendingExtras;
    private long pendingAt;
    private boolean tapPosted;

    // --- the tap notification, when the app cannot be started from the background ---
    private static final String CH_RADIO = "radio";
    /**
     * A fixed id lets clearPending cancel the tap notification.
     */
    private static final int TAP_ID = 371984;
    private static final long PENDING_MS = 10 * 60_000;
    /**
     * Also the grace time a session without a track gets before it is asked.
     */
    private static final long TAP_AFTER_MS = 6_000;

    // --- the playlist, ours and only ours ---
    private final List<String> playlist = new ArrayList<>();
    private volatile int pos = -1;
    private volatile double volume = 100, speed = 1;
    private volatile boolean muted;
    /** The requested pause, reported until the session is heard. */
    private volatile boolean paused;
    private volatile boolean ended;
    /** Set the instant the asked session takes over; cleared when we move to the next item. */
    private boolean heard;
    /** When the current item was last asked. */
    private long askedAt;
    private String before = "";
    /** Which artist+title is ours, so "the session moved on" means what it says. */
    private String ours = "";
    /** The app an entry names (app=); overrides the saved target. */
    private volatile String entryApp = "";
    // --- the ask ladder ---
    private int way = -1;
    private long wayAt;
    /**
     * How long an accepted way has to be heard before the next is tried.
     */
    private static final long WAY_MS = 6_000;
    private static final String[] WAYS = {
        "playFromSearch", "prepareFromSearch+play", "playFromUri (app link)", "playFromUri (web link)",
    };
    // --- everything extra() shows, in plain words ---
    private volatile String status = "idle", song = "", method = "", error = "", asking = "", askedVia = "";
    private final ArrayDeque<String> recent = new ArrayDeque<>();
    private static final int RECENT = 12;

    private final Context context;
    private final HandlerThread thread;
    private final Handler handler;
    private final Log log;
    private volatile MpvServer server;
    private MediaController controller;

    HandoffMusic(Context context, Log log) {
        this.context = context.getApplicationContext();
        this.log = log;
        thread = new HandlerThread("handoff-player");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The first tick comes after FOLLOW_MS and reposts itself.
        handler.postDelayed(tick, FOLLOW_MS);
        // Ask the system to rebind the notification listener that gives access to the sessions.
        try {
            // requestRebind exists from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationListenerService.requestRebind(
                        new ComponentName(this.context, MediaAccessService.class));
            }
        } catch (Throwable t) {
            note("notification access not rebound: " + t);
        }
    }

    private void note(String s) {
        log.line("handoff: " + s);
        String stamp = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        // extra() reads the log from the server's thread, so both sides lock it. It is capped at
        // RECENT (12) lines.
        synchronized (recent) {
            recent.addLast(stamp + " " + s);
            while (recent.size() > RECENT) recent.removeFirst();
        }
        // Every log line changes what extra() shows, so each note announces it.
        volunteer("extra");
    }

    private void failed(String why) { error = why; note(why); }

    void attach(MpvServer server) { this.server = server; }

    /** Whether an entry is loaded and not yet ended. */
    boolean active() {
        return !idle();
    }

    void release() {
        // The tick is removed first so it cannot reschedule itself. quitSafely still runs the
        // unregister posted just below.
        handler.removeCallbacksAndMessages(null);
        // Unregister on the handler thread the callback was registered with.
        run(() -> {
            MediaController c = controller;
            if (c != null) c.unregisterCallback(callback);
            controller = null;
        });
        thread.quitSafely();
    }

    // ----------------------------------------------------------------- the target (one)

    private String target() {
        // An entry's app= overrides the saved target.
        if (entryApp != null && !entryApp.isEmpty()) return entryApp;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TARGET, "");
    }

    /** A session that holds a track (playing, paused or buffering): what autodetect would pick. */
    private static boolean inUse(MediaController ctrl) {
        PlaybackState p = ctrl.getPlaybackState();
        if (p == null) return false;
        int s = p.getState();
        return s == PlaybackState.STATE_PLAYING || s == PlaybackState.STATE_PAUSED
                || s == PlaybackState.STATE_BUFFERING;
    }

    /** The active controller right now, re-resolved when the target or the session churns. */
    private MediaController session() {
        String target = target();
        // The cached controller is kept while no target is set or it belongs to the target. A
        // changed app= or saved target forces a new search.
        if (controller != null
                && (target.isEmpty() || target.equals(controller.getPackageName())))
            return controller;
        try {
            MediaSessionManager msm =
                    (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            ComponentName svc = new ComponentName(context, MediaAccessService.class);
            for (MediaController c : msm.getActiveSessions(svc)) {
                String pkg = c.getPackageName();
                if (pkg.equals(context.getPackageName())) continue;  // never the radio's own
                // With no target, the first session holding a track wins. Otherwise the package
                // must match exactly.
                if (target.isEmpty() ? !inUse(c) : !target.equals(pkg)) continue;
                if (controller != null) controller.unregisterCallback(callback);
                c.registerCallback(callback, handler);
                controller = c;
                return c;
            }
        } catch (SecurityException e) {
            // The prefix check keeps this failure from being logged again on every one-second
            // tick.
            if (!error.startsWith("no notification access"))
                failed("no notification access: Settings → Music app for the radio");
        } catch (Throwable t) {
            note("sessions unreadable: " + t);
        }
        return null;
    }

    /** Runs follow() once a second. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            follow();
            handler.postDelayed(this, FOLLOW_MS);
        }
    };

    private final MediaController.Callback callback = new MediaController.Callback() {
        @Override public void onMetadataChanged(MediaMetadata md) { follow(); }
        @Override public void onPlaybackStateChanged(PlaybackState state) { follow(); }
        // Dropping the controller makes the next session() call search again.
        @Override public void onSessionDestroyed() { controller = null; }
    };

    private static String keyOf(MediaController c) {
        MediaMetadata md = c == null ? null : c.getMetadata();
        if (md == null) return "";
        String t = md.getString(MediaMetadata.METADATA_KEY_TITLE);
        String a = md.getString(MediaMetadata.METADATA_KEY_ARTIST);
        // The NUL separator keeps artist "A B" with title "C" distinct from artist "A" with title
        // "B C". Missing metadata, or metadata with neither artist nor title, gives "", which
        // means no track.
        String key = (a != null ? a : "") + "\0" + (t != null ? t : "");
        return key.equals("\0") ? "" : key;
    }

    private static boolean playing(MediaController c) {
        PlaybackState p = c == null ? null : c.getPlaybackState();
        return p != null && p.getState() == PlaybackState.STATE_PLAYING;
    }

    // ----------------------------------------------------------------- the ladder

    private void startAt(int k) {
        String entry = at(k);
        if (entry == null) return;
        pos = k;
        ended = false;
        heard = false;
        ours = "";
        askedAt = SystemClock.elapsedRealtime();
        // The entry's parameters: artist=&title= for a track, q= for a search.
        Uri u = Uri.parse(entry);
        String q = u.getQueryParameter("q");
        String artist = u.getQueryParameter("artist");
        String title = u.getQueryParameter("title");
        String hint = u.getQueryParameter("app");
        // An entry without app= clears the previous entry's app, so the saved target applies
        // again.
        entryApp = hint == null ? "" : hint;
        curYt = u.getQueryParameter("yt");
        way = -1;
        // Without q= the title is the query; without either, the query is empty.
        if (q == null) q = title != null ? title : "";
        // Fresh (re)select resets the observation even if it later fails — `extra` is the truth.
        status = "asking"; asking = q; song = ""; method = ""; error = ""; askedVia = "";
        Bundle extras = new Bundle();
        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS,
                MediaStore.Audio.Media.ENTRY_CONTENT_TYPE);
        if (artist != null && !artist.isEmpty())
            extras.putString(MediaStore.EXTRA_MEDIA_ARTIST, artist);
        if (title != null && !title.isEmpty())
            extras.putString(MediaStore.EXTRA_MEDIA_TITLE, title);
        // The query extra is what the MEDIA_PLAY_FROM_SEARCH intent and playFromSearch are given
        // to search for.
        extras.putString(SearchManager.QUERY, q);
        MediaController c = session();
        // curQ and curExtras must be set before tryWay below, which reads them rather than taking
        // the query as arguments.
        curQ = q;
        curExtras = extras;
        if (c == null || !tryWay(c, 0)) {
            // No session could be asked: wake and open the app, and ask again from follow(). An
            // earlier entry's tap notification goes first.
            clearPending();
            pendingQ = q; pendingExtras = extras;
            pendingAt = SystemClock.elapsedRealtime();
            status = "waking";
            note("no session from " + (target().isEmpty() ? "a music app" : target())
                    + ": waking it");
            // Order: wake a killed app by media button, then try its browse session, then start
            // its activity. The browser answers asynchronously and clears the pending query if it
            // gets through.
            wake(target());
            viaBrowser(target(), q, extras);
            openApp(q, extras);
        } else clearPending();
        volunteer("playlist-pos");
        volunteer("path");
        volunteer("idle-active");
    }

    /** The quietest deep door: ask the service's browse session directly to search-and-play. */
    private boolean viaBrowser(String pkg, String q, Bundle extras) {
        if (pkg == null || pkg.isEmpty()) return false;
        ComponentName svc;
        try {
            Intent in = new Intent(
                    "android.media.browse.MediaBrowserService").setPackage(pkg);
            List<ResolveInfo> hits =
                    context.getPackageManager().queryIntentServices(in, 0);
            // Only the first browse service found is used.
            svc = hits.isEmpty() ? null
                    : new ComponentName(pkg, hits.get(0).serviceInfo.name);
        } catch (Throwable t) { svc = null; }
        if (svc == null) return false;
        final ComponentName service = svc;
        // An array holder lets the callback reach the browser, which is created after the
        // callback.
        final MediaBrowser[] holder = new MediaBrowser[1];
        MediaBrowser.ConnectionCallback cb =
                new MediaBrowser.ConnectionCallback() {
            @Override public void onConnected() {
                try {
                    MediaController mc = new MediaController(context,
                            holder[0].getSessionToken());
                    mc.getTransportControls().playFromSearch(q, extras);
                    askedVia = "media browser (playFromSearch)";
                    note("asked " + pkg + " (browser) for " + q);
                    clearPending();
                } catch (Throwable t) { note("browser session refused: " + t); }
                // The ask is sent, so the service binding is let go.
                finally { holder[0].disconnect(); }
            }
            @Override public void onConnectionFailed() {
                note(service.flattenToShortString() + " refused the browser");
            }
        };
        try {
            holder[0] = new MediaBrowser(context, service, cb, null);
            holder[0].connect();
        } catch (Throwable t) { note("no browser: " + t); return false; }
        // true only means a connection was started, not that anything plays.
        return true;
    }

    /** Opens the named app to search and play (background launches may be refused). */
    private void openApp(String q, Bundle extras) {
        try {
            Intent in = new Intent(
                    MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
            String pkg = target();
            if (!pkg.isEmpty()) in.setPackage(pkg);
            in.putExtras(extras);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);
            if (askedVia.isEmpty()) askedVia = "MEDIA_PLAY_FROM_SEARCH intent";
            note("opened " + (pkg.isEmpty() ? "a music app" : pkg) + " for " + q);
        } catch (Throwable t) {
            failed("no app would play " + q + ": " + t);
        }
    }

    /** A registered receiver of the media-button action wakes a killed media app by intent alone. */
    private void wake(String pkg) {
        if (pkg == null || pkg.isEmpty()) return;
        try {
            Intent probe = new Intent(
                    Intent.ACTION_MEDIA_BUTTON).setPackage(pkg);
            List<ResolveInfo> hits =
                    context.getPackageManager().queryBroadcastReceivers(probe, 0);
            // Without a media-button receiver nothing is sent.
            if (hits.isEmpty()) return;
            ComponentName cn = new ComponentName(
                    pkg, hits.get(0).activityInfo.name);
            // A press is sent as key down, then key up.
            for (int action : new int[] {
                    KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
                Intent in = new Intent(
                        Intent.ACTION_MEDIA_BUTTON).setComponent(cn);
                in.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
                        action, KeyEvent.KEYCODE_MEDIA_PLAY));
                context.sendBroadcast(in);
            }
            note("woke " + cn.flattenToShortString());
        } catch (Throwable t) { note("could not wake " + pkg + ": " + t); }
    }

    /** Once a session exists, ask it the pending query once. */
    private void askPending() {
        if (pendingQ == null) return;
        long age = SystemClock.elapsedRealtime() - pendingAt;
        // A query that has waited more than PENDING_MS (600000 ms) is dropped, along with its tap
        // notification.
        if (age > PENDING_MS) { clearPending(); return; }
        MediaController c = session();
        // A session without a track is given a little time to show one before it is asked.
        if (c != null && keyOf(c).isEmpty() && age < TAP_AFTER_MS) c = null;
        if (c != null) {
            note(c.getPackageName() + " woke");
            tryWay(c, 0);
            clearPending();
            return;
        }
        // Still nothing after a while: ask the user to tap a notification.
        if (!tapPosted && age > TAP_AFTER_MS) {
            tapPosted = true;
            postTap(pendingQ, pendingExtras);
        }
    }

    /** Asks with the first way from start on that the session accepts. */
    private boolean tryWay(MediaController c, int start) {
        String pkg = c.getPackageName();
        for (int w = start; w < WAYS.length; w++) {
            Uri link = null;
            // Ways 2 and 3 need a link. Packages that are neither YouTube nor Spotify skip them,
            // so the loop ends and returns false.
            if (w >= 2) {
                // Link ways: a watch link for YouTube apps (yt=), a search link for Spotify.
                if (pkg.contains("youtube") && curYt != null && !curYt.isEmpty())
                    link = Uri.parse(w == 2
                            ? "https://music.youtube.com/watch?v=" + curYt
                            : "https://www.youtube.com/watch?v=" + curYt);
                else if (pkg.contains("spotify") && curQ != null)
                    link = Uri.parse(w == 2
                            ? "spotify:search:" + Uri.encode(curQ)
                            : "https://open.spotify.com/search/" + Uri.encode(curQ));
                else continue;
            }
            try {
                // The track playing at the moment of the ask; follow() counts the ask as heard
                // only once a different, non-empty track plays.
                before = keyOf(c);
                askedAt = SystemClock.elapsedRealtime();
                MediaController.TransportControls tc =
                        c.getTransportControls();
                if (w == 0) tc.playFromSearch(curQ, curExtras);
                else if (w == 1) {
                    // prepareFromSearch needs API 24. The continue, still inside the try, moves on
                    // to the next way.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) continue;
                    tc.prepareFromSearch(curQ, curExtras);
                    tc.play();
                }
                else tc.playFromUri(link, curExtras);
                // way and wayAt change only when a way is accepted. follow() moves to the next way
                // WAY_MS after this.
                way = w;
                wayAt = askedAt;
                askedVia = WAYS[w];
                note("try " + w + " (" + WAYS[w] + ") " + pkg + " for " + curQ
                        + (link != null ? " " + link : ""));
                return true;
            } catch (Throwable t) {
                note(WAYS[w] + " refused: " + t);
            }
        }
        way = -1;
        return false;
    }

    private void clearPending() {
        pendingQ = null; pendingExtras = null;
        // The notification is cancelled only if this query posted one.
        if (tapPosted) {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(TAP_ID);
        }
        tapPosted = false;
    }

    /**
     * Android may keep the app from starting in the background; a tap on this notification
     * starts it with the query.
     */
    private void postTap(String q, Bundle extras) {
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel is created once, on API 26 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && nm.getNotificationChannel(CH_RADIO) == null)
                nm.createNotificationChannel(new NotificationChannel(CH_RADIO,
                        Lang.str(context, R.string.channel_radio), NotificationManager.IMPORTANCE_HIGH));
            Intent in = new Intent(
                    MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
            String pkg = target();
            if (!pkg.isEmpty()) in.setPackage(pkg);
            in.putExtras(extras);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier tap intent with this query's.
            // Request code 0 is the same every time.
            PendingIntent pi = PendingIntent.getActivity(context, 0, in,
                    PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT);
            // If the label cannot be found, the package name is shown, and it may be empty.
            String who = pkg;
            try {
                who = String.valueOf(context.getPackageManager().getApplicationLabel(
                        context.getPackageManager().getApplicationInfo(pkg, 0)));
            } catch (Throwable ignore) {}
            Notification.Builder b = Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, CH_RADIO)
                    : new Notification.Builder(context);
            b.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(Lang.str(context, R.string.radio_tap_title))
                    .setContentText(Lang.str(context, R.string.radio_tap_text, q, who))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_TRANSPORT);
            nm.notify(TAP_ID, b.build());
            status = "tap needed";
            askedVia = "tap notification";
            failed("Android kept " + who + " from starting in the background: tap the notification");
        } catch (Throwable t) {
            note("no tap notification: " + t);
        }
    }

    /** Runs on every tick and session callback: ask, observe, decide the end. */
    private void follow() {
        // Nothing is asked or observed before a load or after the playlist ends.
        if (pos < 0 || ended) return;
        askPending();
        MediaController c = session();
        if (c == null) return;
        String key = keyOf(c);
        long now = SystemClock.elapsedRealtime();

        if (!heard) {
            // Heard: the session plays a track other than the one it had when we asked.
            if (playing(c) && !key.isEmpty() && !key.equals(before)) {
                heard = true;
                ours = key;
                song = key.replace("\0", " / ");
                method = askedVia.isEmpty() ? "?" : askedVia;
                status = "playing";
                error = "";
                note("started by " + method + " (way " + way + ") in " + c.getPackageName()
                        + ": " + song);
                volunteer("path");
                volunteer("duration");
            } else if (way >= 0 && now - wayAt > WAY_MS) {
                if (!tryWay(c, way + 1)) {
                    status = "failed";
                    failed("no way worked with " + c.getPackageName() + " for " + curQ);
                    // Any negative value fails the way >= 0 test above, so the ladder stops until
                    // the next startAt.
                    way = -2;   // stop asking: `extra` owns the story from here
                }
            }
            // Until the ask is heard, end-of-track is not checked.
            return;
        }

        // Once heard, any other artist+title, including empty metadata, counts as the session
        // leaving our track.
        if (!key.equals(ours)) { next("moved on"); return; }

        // Move on shortly before the track ends.
        double dur = duration(), time = timePos();
        // For example, with a 200 s track at 198.6 s, (200 - 198.6) * 1000 = 1400 <= 1500, so the
        // next entry is asked. The 1.5 s window is wider than the 1 s tick. startAt clears heard,
        // so this fires once per track.
        boolean nearEnd = playing(c) && dur > 0 && time >= 0 && (dur - time) * 1000 <= LEAD_MS;
        if (nearEnd) next("ending");
    }

    private static final long LEAD_MS = 1500;
    private static final long FOLLOW_MS = 1000;

    /** Plays the next entry, or ends the playlist and pauses the session. */
    private void next(String why) {
        // At the last entry the playlist ends instead of wrapping.
        if (pos + 1 < playlistCount()) { note("next (" + why + ")"); startAt(pos + 1); }
        else {
            ended = true;
            status = "ended";
            MediaController c = controller;
            // At the end of the playlist the session is paused.
            if (c != null) try { c.getTransportControls().pause(); } catch (Throwable ignore) {}
            volunteer("idle-active");
            volunteer("eof-reached");
        }
    }

    // ----------------------------------------------------------------- the playlist commands

    @Override public void load(String path, String mode) {
        // A replace leaves the new entry as the only one.
        if ("replace".equals(mode)) {
            synchronized (this) { playlist.clear(); playlist.add(path); }
            paused = false;  // a replace resumes
            // startAt runs on the handler thread, inline if the caller is already on it.
            run(() -> { startAt(0); volunteer("playlist-count"); });
        } else {
            synchronized (this) { playlist.add(path); }
            run(() -> {
                volunteer("playlist-count");
                // An append only starts playback when nothing plays: the first entry when
                // nothing was loaded, the new tail after eof.
                if ("append-play".equals(mode) && (pos < 0 || ended))
                    startAt(ended ? playlistCount() - 1 : 0);
            });
        }
    }

    @Override public void playlistClear() {
        // On the handler thread, so startAt and next cannot move pos between its read and write.
        run(() -> {
            synchronized (this) {
                String cur = at(pos);
                playlist.clear();
                if (cur != null) playlist.add(cur);   // mpv leaves the current entry running
            }
            // The kept entry is now first, so pos is 0. It is -1 when nothing was loaded.
            pos = playlistCount() > 0 ? 0 : -1;
            volunteer("playlist-count"); volunteer("playlist-pos");
        });
    }

    @Override public void stop() {
        // The list is emptied at once; pos and the session are reset on the handler thread.
        synchronized (this) { playlist.clear(); }
        run(() -> {
            pos = -1; ended = false; status = "stopped";
            MediaController c = controller;
            if (c != null) try { c.getTransportControls().pause(); } catch (Throwable ignore) {}
            volunteer("playlist-pos"); volunteer("idle-active");
        });
    }

    @Override public void playlistPos(int k) {
        run(() -> {
            // A negative index stops playback.
            if (k < 0) stop();
            else startAt(k);
        });
    }

    @Override public void playlistNext() { run(() -> { if (pos + 1 < playlistCount()) startAt(pos + 1); }); }
    @Override public void playlistPrev() { run(() -> { if (pos > 0) startAt(pos - 1); }); }

    @Override public void seek(double secs) {
        run(() -> {
            MediaController c = session();
            // Seconds become milliseconds, with negatives clamped to 0. For example, 12.3456 s
            // gives 12346 ms.
            if (c != null) c.getTransportControls().seekTo(Math.round(Math.max(0, secs) * 1000));
        });
    }

    @Override public void pause(boolean v) {
        paused = v;   // reported until the session is heard
        run(() -> {
            MediaController c = session();
            if (c != null) {
                if (v) c.getTransportControls().pause();
                else c.getTransportControls().play();
            }
            volunteer("pause");
        });
    }

    /**
     * Mute, volume and speed are only stored and reported back; nothing here passes them to the
     * session.
     */
    @Override public void mute(boolean v) { muted = v; }
    @Override public void volume(double v) { volume = v; }
    /**
     * A non-positive speed is stored as 1.
     */
    @Override public void speed(double v) { speed = v <= 0 ? 1 : v; }

    @Override public void playlistRemove(int k) {
        // Removed on the handler thread too, so pos cannot move on between the removal and the
        // comparison below.
        run(() -> {
            synchronized (this) {
                // An out-of-range index is ignored.
                if (k < 0 || k >= playlist.size()) return;
                playlist.remove(k);
            }
            if (k == pos) {          // the playing entry went: play what took its place
                // After removal, pos points at the following entry. If the removed entry was last,
                // next() ends the playlist.
                if (pos < playlistCount()) startAt(pos);
                else next("removed");
            } else if (k < pos) pos--;
            volunteer("playlist-count"); volunteer("playlist-pos");
        });
    }

    /**
     * A copy taken under the lock, so callers never see the list change.
     */
    @Override public synchronized List<String> playlistEntries() { return new ArrayList<>(playlist); }

    // ----------------------------------------------------------------- the probe

    /** The session's pause once it is heard; before that, the requested one. */
    @Override public boolean paused() {
        MediaController c = controller;
        if (c == null || !heard) return paused;
        PlaybackState p = c.getPlaybackState();
        return p != null && p.getState() == PlaybackState.STATE_PAUSED;
    }
    @Override public boolean muted() { return muted; }
    @Override public double volume() { return volume; }
    @Override public double speed() { return speed; }
    @Override public int playlistPos() { return pos; }
    @Override public synchronized int playlistCount() { return playlist.size(); }
    @Override public String path() { return at(pos); }

    /** The session's duration once it is heard; -1 while unknown. */
    @Override public double duration() {
        MediaController c = controller;
        if (c == null || !heard) return -1;
        MediaMetadata md = c.getMetadata();
        long d = md == null ? -1 : md.getLong(MediaMetadata.METADATA_KEY_DURATION);
        // Milliseconds become seconds. A missing or zero duration reports -1.
        return d > 0 ? d / 1000.0 : -1;
    }

    @Override public double timePos() {
        MediaController c = controller;
        // -1 when nothing is loaded, and 0 while the ask is not yet heard.
        if (pos < 0) return -1;
        // Before the session is heard there is no position of ours.
        if (c == null || !heard) return 0;
        PlaybackState ps = c.getPlaybackState();
        if (ps == null) return 0;
        long ms = ps.getPosition();
        if (ps.getState() == PlaybackState.STATE_PLAYING) {
            // The reported position is only as new as its last update, so it is advanced by the
            // time since then. For example, 30000 ms reported 2000 ms ago at speed 1.5 gives 33.0
            // s.
            long sincePositionSet = SystemClock.elapsedRealtime() - ps.getLastPositionUpdateTime();
            ms += (long) (sincePositionSet * ps.getPlaybackSpeed());
        }
        // Clamped so a negative position reads as 0.
        return Math.max(0, ms) / 1000.0;
    }

    /**
     * Idle means not loaded, ended, or an empty playlist.
     */
    @Override public boolean idle() { return ended || pos < 0 || playlistCount() == 0; }
    @Override public boolean eofReached() { return ended; }

    /** What `extra` shows: the app, the state of the ask and the recent log. */
    @Override public Map<String, Object> extra() {
        Map<String, Object> m = new LinkedHashMap<>();
        MediaController c = controller;
        String app = target();
        // Without a saved target, the package of the session in use is shown.
        if (app.isEmpty() && c != null) app = c.getPackageName();
        String st = status;
        // status stays "playing" while the session is paused, so the pause is derived here.
        if ("playing".equals(st) && paused()) st = "paused";
        m.put("app", app);
        m.put("status", st);
        m.put("asking", asking);
        m.put("song", song);
        m.put("method", method);
        m.put("error", error);
        synchronized (recent) { m.put("log", new ArrayList<>(recent)); }
        return m;
    }

    // ----------------------------------------------------------------- internals

    private synchronized String at(int k) {
        // Any index out of range, including -1, gives null.
        return k < 0 || k >= playlist.size() ? null : playlist.get(k);
    }

    private void volunteer(String name) {
        // Before attach, changes are not announced.
        MpvServer s = server;
        if (s != null) s.changed(name);
    }

    private void run(Runnable r) {
        // All session state (controller, heard, way, pending) is handled on the handler thread.
        // Code already on it runs at once; code from elsewhere is posted in order.
        if (Looper.myLooper() == thread.getLooper()) r.run();
        else handler.post(r);
    }
}
