package com.ellavik.app.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One frame channel to the server: speech, background music, the handoff
 * channel, or the book channel. The four channels share one implementation:
 * an after-seq cursor persisted per channel, frames applied on a serial
 * queue, and the resulting player state POSTed back to the server.
 */
public final class SpeechFrames {
    private static final String TAG = "EllavikFrames";
    static final long HEARTBEAT_S = 2;    // heartbeat period while connected
    // Frames that arrive while no player is attached are held, not dropped,
    // up to this many.
    static final int HELD_MAX = 64;
    // Per-entry age cap: a held frame older than this is dropped instead of
    // being replayed.
    static final long HELD_MS = 15000;
    // The one shared transport. A single daemon thread serializes frame
    // application across channels as well as within one.
    private static final ScheduledExecutorService exec =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "player-frames");
                t.setDaemon(true);
                return t;
            });

    public static final SpeechFrames SPEECH =
            new SpeechFrames("speech", "frames_seq");
    public static final SpeechFrames MUSIC =
            new SpeechFrames("music", "music_frames_seq");
    public static final SpeechFrames HANDOFF =
            new SpeechFrames("handoff", "handoff_frames_seq");
    public static final SpeechFrames BOOK =
            new SpeechFrames("book", "book_frames_seq");

    public static final SpeechOwner OWNER = new SpeechOwner();
    // Speech channels for other servers, keyed by their host (fixed at
    // creation). They render into the primary SPEECH channel's player; the
    // primary itself never enters this map.
    private static final ConcurrentHashMap<String, SpeechFrames> OTHERS =
            new ConcurrentHashMap<>();
    // The host of the currently connected server, used to name the owner in
    // the elsewhere view when the primary speaks.
    private static volatile String currentLabel = "";

    /** The SpeechFrames for another speaking server, creating its channel on
     *  first use (keyed by host). The posted channel stays "speech".
     *  {@code label} is the server's display name, used to name the owner in
     *  the elsewhere view. */
    public static SpeechFrames speechFor(String key, String label) {
        // Two callers may race to create the same host's channel; the loser adopts the winner's
        // instance, so each key maps to exactly one channel and one persisted cursor.
        SpeechFrames f = OTHERS.get(key);
        if (f == null) {
            f = new SpeechFrames("speech", "frames_seq@" + key, key);
            SpeechFrames prev = OTHERS.putIfAbsent(key, f);
            if (prev != null) f = prev;
        }
        // The label is overwritten on every call, so the latest caller's display name wins.
        f.label = label == null ? "" : label;
        return f;
    }

    /** Drop another server's channel: release its ownership so the held queue
     *  can advance, then tear the channel down. */
    public static void forgetSpeech(String key) {
        SpeechFrames f = OTHERS.remove(key);
        // Clearing base makes report() and heartbeat() return early for this channel, and its
        // heartbeat is cancelled.
        if (f != null) { f.base = null; if (f.beat != null) f.beat.cancel(false); }
        // If the forgotten host owned speech, the handback of held frames runs on the serial
        // executor. Otherwise only the elsewhere views change, so a report is enough.
        if (OWNER.forget(key)) exec.execute(SpeechFrames::released);
        else reportSpeechAll();
    }

    private static boolean shared() { return !OTHERS.isEmpty(); }

    /** The base URL of the other server that currently owns speech on this
     *  player, or null when none does. */
    public static String speechOwnerBase() {
        String o = OWNER.owner();
        // An owner of "" is the primary, which never enters OTHERS, so this returns null for it.
        SpeechFrames f = (o == null || o.isEmpty()) ? null : OTHERS.get(o);
        return f == null ? null : f.base;
    }

    /** The server whose speech this player is delivering, as {base, token} —
     *  the owning other server, else the primary. Null until that server
     *  connects. */
    static ServerCtl.Server speechServer() {
        String o = OWNER.owner();
        // A forgotten owner is no longer in OTHERS, which also yields null here.
        SpeechFrames f = (o == null || o.isEmpty()) ? SPEECH : OTHERS.get(o);
        if (f == null) return null;
        String b = f.base, t = f.token;
        return b == null || t == null ? null : new ServerCtl.Server(b, t);
    }

    private static void reportSpeechAll() {
        SPEECH.queueReport();
        for (SpeechFrames f : OTHERS.values()) f.queueReport();
    }

    public final String channel;
    private final String seqKey;
    private final String key;                 // "" = the primary; else the speaking host
    private volatile String label = "";

    private SpeechFrames(String channel, String seqKey, String key) {
        this.channel = channel; this.seqKey = seqKey; this.key = key;
    }
    private SpeechFrames(String channel, String seqKey) { this(channel, seqKey, ""); }

    /** The speaking channel: primary, or another host's. */
    private boolean isSpeech() { return "speech".equals(channel); }
    /** The player to apply + report against: keyed speech channels use the
     *  primary speech channel's player, every other channel its own. */
    private MpvServer player() {
        // Keyed speech channels are never attached themselves; they always borrow the primary's
        // player, so they have nothing to apply against until SPEECH is attached.
        return isSpeech() && !key.isEmpty() ? SPEECH.server : this.server;
    }

    private volatile String base;
    private volatile String token;
    private volatile MpvServer server;
    private volatile long seq = -1;
    private volatile boolean reportQueued;
    private boolean started;
    /** The heartbeat, cancelled when another server's channel is forgotten. */
    private volatile ScheduledFuture<?> beat;
    // Frames held while no player is attached, and the context to replay them
    // against once a player attaches.
    private final HeldFrames<Map<String, Object>> held =
            new HeldFrames<>(HELD_MAX);
    private volatile Context heldCtx;

    /** Whether frame channels are enabled. */
    public static boolean wanted(Context ctx) {
        return SpeechService.enabled(ctx);
    }

    /** The query suffix for /ticket — after-seqs persisted per channel. */
    public static String query(Context ctx) {
        // Each cursor is read from prefs only on first use; after that the in-memory seq is
        // returned.
        return "&speech=frames" + "&speech_after=" + SPEECH.after(ctx)
                + "&music=frames" + "&music_after=" + MUSIC.after(ctx)
                + "&handoff=frames" + "&handoff_after=" + HANDOFF.after(ctx)
                + "&book=frames" + "&book_after=" + BOOK.after(ctx);
    }

    /** The channel a /ticket field names, or null. */
    public static SpeechFrames of(String channel) {
        if ("speech".equals(channel)) return SPEECH;
        if ("music".equals(channel)) return MUSIC;
        if ("handoff".equals(channel)) return HANDOFF;
        if ("book".equals(channel)) return BOOK;
        return null;
    }

    /** Connected to a server — start (or re-point) every channel. */
    public static void connectedAll(String base, String token) {
        // The connected server's host, for the elsewhere-view label.
        // Best-effort; read off the base URL.
        String host = "";
        // A base that does not parse leaves the label empty, and elsewhereOf then falls back to
        // "another server".
        try { host = new URL(base).getHost(); }
        catch (Exception ignored) {}
        currentLabel = host;
        SPEECH.connected(base, token);
        MUSIC.connected(base, token);
        HANDOFF.connected(base, token);
        BOOK.connected(base, token);
    }
    public static void disconnectedAll() {
        // Only the four primary channels are cleared here; channels in OTHERS keep their base.
        // Heartbeats keep firing but return early while base is null.
        SPEECH.base = null; MUSIC.base = null; HANDOFF.base = null; BOOK.base = null;
    }

    /** The last applied stream seq — the cursor that resumes this channel after
     *  a reconnect (and survives a process restart via the prefs key). */
    public long after(Context ctx) {
        // A seq of -1 means not yet loaded; a missing prefs entry starts the channel from 0.
        if (seq < 0) seq = prefs(ctx).getLong(seqKey, 0);
        return seq;
    }

    public void disconnected() { base = null; }

    /** Connected: remember the server, start the heartbeat once, and report. */
    public synchronized void connected(String b, String t) {
        base = b; token = t;
        // A reconnect re-points base and token but must not schedule a second heartbeat.
        if (!started) {
            started = true;
            beat = exec.scheduleWithFixedDelay(this::heartbeat, HEARTBEAT_S, HEARTBEAT_S,
                    TimeUnit.SECONDS);
        }
        queueReport();   // a fresh connect is a state the server should see
    }

    /** The player this channel drives. On attach, its change listener is
     *  registered and the held backlog drains onto it (for the speech channel,
     *  every other server's backlog too). */
    void attach(MpvServer m) {
        server = m;
        if (m != null) {
            // Any change on the shared speech player can alter every speech channel's report, not
            // just the primary's.
            m.onAnyChange(isSpeech() ? SpeechFrames::speechChanged : this::queueReport);
            exec.execute(this::drainHeld);
            // A new shared player can also unblock another server's held
            // backlog; drain each through its own channel.
            if (isSpeech()) for (SpeechFrames o : OTHERS.values()) {
                exec.execute(o::drainHeld);
            }
        }
    }

    /** Any shared-player state change. With no other servers, this is exactly
     *  {@code SPEECH.queueReport}. Otherwise it also checks whether the owner
     *  has finished, and reports every speech channel. */
    private static void speechChanged() {
        if (!shared()) { SPEECH.queueReport(); return; }
        // Running on the executor also serializes the owner check with frame application.
        exec.execute(SpeechFrames::checkOwner);   // off the player's callback thread
        reportSpeechAll();
    }

    /** When an owner is set, feed the shared player's idle state to the owner
     *  debounce; release on a completed debounce, else re-check later while
     *  the player stays idle. */
    private static void checkOwner() {
        MpvServer m = SPEECH.server;
        if (m == null || OWNER.owner() == null) return;
        // A state without "idle" counts as idle and so advances the release debounce.
        boolean idle = Json.asBool(m.state().get("idle"), /* default */ true);
        if (OWNER.onPlayer(idle, System.currentTimeMillis())) {
            released();
        } else if (idle) {
            // Rechecking just past the debounce lets the next reading complete it. For example,
            // idle first seen at t gives a recheck at t+3100, which is at least 3000 ms later.
            exec.schedule(SpeechFrames::checkOwner,
                    SpeechOwner.RELEASE_MS + 100, TimeUnit.MILLISECONDS);
        }
    }

    /** Ownership was released: apply the ops of the held frames the owner
     *  hands back, then report every speech channel. */
    private static void released() {
        MpvServer m = SPEECH.server;
        // With no player attached, release() is not called and the held frames stay with the
        // owner.
        if (m != null) for (SpeechOwner.Held h : OWNER.release()) {
            SpeechFrames f = h.key.isEmpty() ? SPEECH : OTHERS.get(h.key);
            // Only the ops run here; each frame's seq was already kept when it was held.
            if (f != null) f.applyOpsOnly(m, h.frame);
        }
        reportSpeechAll();
    }

    /** One frame: parse it here, apply it on the serial executor. */
    public void frame(Context ctx, String json) {
        Map<String, Object> f;
        // Parsing happens on the caller's thread so an unreadable frame is dropped before it is
        // queued.
        try { f = Json.parseObject(json); }
        catch (RuntimeException e) { Log.w(TAG, channel + ": unreadable frame"); return; }
        exec.execute(() -> apply(ctx, f));
    }

    /** One frame. No player attached → hold it and advance nothing. With a
     *  player: apply the held backlog first (ordering), then this one, and
     *  report the resulting state. */
    private void apply(Context ctx, Map<String, Object> f) {
        MpvServer m = player();
        if (m == null) {
            // The application context is kept because the frame may be replayed long after this
            // call returns.
            heldCtx = ctx.getApplicationContext();
            // This stamp is added to the frame map itself; it is read back as a double in
            // applyHeld.
            f.put("held_at", System.currentTimeMillis());   // age cap, see applyHeld
            held.hold(f);
            SpeechService.sync(ctx.getApplicationContext());
            return;
        }
        // The backlog goes first so frames still apply in arrival order.
        applyHeld(ctx, m);
        applyOwned(ctx, m, f);
        // A speech frame re-reports every speech channel so the others'
        // elsewhere view stays live.
        if (isSpeech()) reportSpeechAll(); else report();
    }

    /** Ownership-aware dispatch: with other servers present, the speech channel
     *  goes through the owner (hold, take); every other case applies directly. */
    private void applyOwned(Context ctx, MpvServer m, Map<String, Object> f) {
        if (!isSpeech() || !shared()) { applyOps(ctx, m, f); return; }
        switch (OWNER.onFrame(key, f)) {
            case HOLD:
                // Another server speaks: held, not applied. Keep its seq.
                keepSeq(ctx, f);
                break;
            case TAKE:
                // A take: stop the player's current speech first, then apply
                // the frame's ops.
                Map<String, Object> stop = new HashMap<>();
                stop.put("op", "stop");
                // A failed stop does not prevent the take's own ops from running.
                try { m.apply(stop); }
                catch (RuntimeException e) { Log.w(TAG, "take: stop failed: " + e); }
                applyOps(ctx, m, f);
                break;
            default:   // APPLY
                applyOps(ctx, m, f);
        }
    }

    /** Apply the held backlog once a player and context are available, then
     *  report. */
    private void drainHeld() {
        MpvServer m = player();
        Context ctx = heldCtx;
        // A null context means nothing was ever held on this channel.
        if (m == null || ctx == null || held.isEmpty()) return;
        applyHeld(ctx, m);
        report();
    }

    /** Apply every backlog frame not older than HELD_MS through the ownership
     *  gate, in arrival order. */
    private void applyHeld(Context ctx, MpvServer m) {
        long now = System.currentTimeMillis();
        for (Map<String, Object> old : held.drain()) {
            // A frame without a stamp counts as fresh.
            double at = Json.asDouble(old.get("held_at"), now);
            // An expired frame is skipped without keeping its seq; the next applied frame's seq
            // moves the cursor past it.
            if (now - (long) at <= HELD_MS) applyOwned(ctx, m, old);
        }
    }

    /** Execute a frame's ops, then keep the seq it announced. */
    private void applyOps(Context ctx, MpvServer m, Map<String, Object> f) {
        applyOpsOnly(m, f);
        keepSeq(ctx, f);
    }

    /** Ops-only execution (no seq, no report). A failing op is logged and the
     *  remaining ops still run. */
    private void applyOpsOnly(MpvServer m, Map<String, Object> f) {
        Object ops = f.get("ops");
        if (!(ops instanceof List)) return;
        for (Object op : MpvServer.endsPaused((List) ops)) {
            if (!(op instanceof Map)) continue;
            try {
                // "take" is an ownership op, handled by SpeechOwner; not sent
                // to the player.
                if ("take".equals(((Map<?, ?>) op).get("op"))) continue;
                // Ops after a failing op still run.
                m.apply((Map<String, Object>) op);
            } catch (RuntimeException e) {
                Log.w(TAG, channel + ": op failed: " + e);
            }
        }
    }

    /** Keep the frame's seq, persisting it when it changes. */
    private void keepSeq(Context ctx, Map<String, Object> f) {
        // A frame with no seq leaves the cursor unchanged. The seq goes through a double, so
        // values above 2^53 lose precision.
        long s = (long) Json.asDouble(f.get("seq"), seq);
        if (s != seq) {
            seq = s;
            prefs(ctx).edit().putLong(seqKey, s).apply();
        }
    }

    private void queueReport() {
        // Bursts of changes collapse into one report per 120 ms window.
        if (reportQueued) return;
        reportQueued = true;
        // The flag is cleared before posting, so a change that arrives during the POST queues
        // another report.
        exec.schedule(() -> { reportQueued = false; report(); },
                120L, TimeUnit.MILLISECONDS);
    }

    /** Periodic beat while connected: reports while the player is playing. */
    private void heartbeat() {
        MpvServer m = player();
        if (m == null || base == null) return;
        if (isSpeech() && shared()) {
            // The primary runs the owner idle check on every beat.
            if (key.isEmpty()) checkOwner();
            // Another server owns speech: report this channel's waiting state.
            if (OWNER.elsewhere(key)) { report(); return; }
        }
        Map<String, Object> st = m.state();
        // Idle or paused: nothing to report on the beat.
        if (Json.asBool(st.get("idle"), /* default */ true)
                || Json.asBool(st.get("paused"), /* default */ false)) return;
        report();
    }

    /** Post this channel's player state to its server. While another server
     *  owns speech, the speech channel posts a waiting state instead, and with
     *  multiple servers it adds its `elsewhere` view. */
    private void report() {
        MpvServer m = player();
        String b = base, t = token;
        if (m == null || b == null || t == null) return;
        // This also applies with no other servers left but an owner still set, so the elsewhere
        // view continues to be posted.
        boolean multi = isSpeech() && (shared() || OWNER.owner() != null);
        Map<String, Object> body;
        if (multi && OWNER.elsewhere(key)) {
            body = waitingState(m, OWNER.heldLoads(key));
        } else {
            body = m.state();
        }
        body.put("seq", seq);
        if (multi) body.put("elsewhere", elsewhereOf(key));
        HttpURLConnection c = null;
        try {
            URL u = new URL(b + "/" + channel + "/state");
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer " + t);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(Json.write(body).getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // 409 and 404 are accepted without a log entry, the same as 200.
            if (code != 200 && code != 409 && code != 404)
                Log.w(TAG, channel + " state: HTTP " + code);
        } catch (Exception e) {
            Log.w(TAG, channel + " state: " + e.getClass().getSimpleName());
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** This channel's state while another server owns speech: the player's
     *  mute, volume, speed and ringer are kept; everything else is fixed. With
     *  held loads it reads as paused at position 0 with {@code count} = held
     *  loads; without, as idle. */
    private static Map<String, Object> waitingState(MpvServer m, int held) {
        Map<String, Object> st = m.state();
        Map<String, Object> b = new LinkedHashMap<>();
        // With held loads, the waiting state reads as a paused queue of that many items at
        // position 0, so the server sees its work as queued rather than lost.
        if (held > 0) {
            b.put("pos", 0);
            b.put("count", held);
            b.put("paused", true);
            b.put("muted", st.get("muted"));
            b.put("volume", st.get("volume"));
            b.put("speed", st.get("speed"));
            b.put("time_pos", 0);
            b.put("duration", -1);
            b.put("idle", false);
            b.put("eof", false);
            if (st.containsKey("ringer")) b.put("ringer", st.get("ringer"));
        } else {
            b.put("pos", -1);
            b.put("count", 0);
            b.put("paused", false);
            b.put("muted", st.get("muted"));
            b.put("volume", st.get("volume"));
            b.put("speed", st.get("speed"));
            b.put("time_pos", -1);
            b.put("duration", -1);
            b.put("idle", true);
            b.put("eof", false);
            if (st.containsKey("ringer")) b.put("ringer", st.get("ringer"));
        }
        return b;
    }

    /** The `elsewhere` view for this key — the owner's label and a deadline —
     *  or null when speech is not owned elsewhere. */
    static Map<String, Object> elsewhereOf(String key) {
        SpeechOwner o = OWNER;
        if (!o.elsewhere(key)) return null;
        String other = o.owner();
        Map<String, Object> e = new LinkedHashMap<>();
        if (other != null && !other.isEmpty()) {
            SpeechFrames f = OTHERS.get(other);
            String label = f == null ? "" : f.label;
            e.put("owner", label == null || label.isEmpty() ? "another server" : label);
            // The deadline slides forward with each report. For example, now = 1000.5 s gives a
            // deadline of 1030.5.
            e.put("deadline", System.currentTimeMillis() / 1000.0 + SpeechOwner.DEADLINE_S);
        } else {   // the primary owns speech
            e.put("owner", currentLabel == null || currentLabel.isEmpty()
                    ? "another server" : currentLabel);
            e.put("deadline", System.currentTimeMillis() / 1000.0 + SpeechOwner.DEADLINE_S);
        }
        return e;
    }

    private static SharedPreferences prefs(Context ctx) {
        return SpeechService.prefs(ctx);
    }
}
