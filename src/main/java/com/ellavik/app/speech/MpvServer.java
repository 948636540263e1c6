package com.ellavik.app.speech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes one player answer as an mpv instance does: a frame's ops are mpv's commands and
 * properties (README names them), the state reported back is mpv's properties, and properties no
 * player handles are kept here, as mpv keeps options and user-data. Each change a player
 * volunteers is passed on to whoever listens.
 */
final class MpvServer {

    /** A player driven through mpv's commands and properties. */
    interface Player {
        /** loadfile: mode is replace, append or append-play. */
        void load(String url, String mode);

        void playlistClear();

        void stop();

        void playlistPos(int index);

        void playlistNext();

        void playlistPrev();

        void seek(double seconds);

        void pause(boolean paused);

        void mute(boolean muted);

        void volume(double v);

        void speed(double v);

        boolean paused();

        boolean muted();

        double volume();

        double speed();

        int playlistPos();

        int playlistCount();

        String path();

        double timePos();

        double duration();

        boolean idle();

        boolean eofReached();

        /** A load that starts paused when paused is set, so it never sounds in between. */
        default void load(String url, String mode, boolean paused) {
            load(url, mode);
            if (paused) pause(true);
        }

        default List<String> playlistEntries() {
            return Collections.emptyList();
        }

        default void playlistRemove(int index) {}

        /** What else the player has to say in its state; null when nothing. */
        default Map<String, Object> extra() {
            return null;
        }
    }

    private final Player player;
    private final Map<String, Object> stored = new ConcurrentHashMap<>();
    private final Map<String, List<Runnable>> watchers = new ConcurrentHashMap<>();
    private final List<Runnable> anyChange = new CopyOnWriteArrayList<>();

    MpvServer(Player player) {
        this.player = player;
    }

    /**
     * One op: {"op":"load","url","mode","paused"}, {"op":"set","name","value"},
     * {"op":"seek","value","mode":"relative|absolute"}, {"op":"playlist-next"},
     * {"op":"playlist-prev"}, {"op":"playlist-clear"}, {"op":"playlist-remove","index"} or
     * {"op":"stop"}. An unknown op throws IllegalArgumentException.
     */
    void apply(Map<String, Object> op) {
        String name = Json.asString(op.get("op"));
        if (name == null) name = "";
        switch (name) {
            case "load": {
                String url = Json.asString(op.get("url"));
                if (url == null) throw new IllegalArgumentException("load without url");
                String mode = Json.asString(op.get("mode"));
                player.load(url, mode == null ? "replace" : mode, Json.asBool(op.get("paused"), false));
                break;
            }
            case "set":
                set(Json.asString(op.get("name")), op.get("value"));
                break;
            case "seek": {
                double to = Json.asDouble(op.get("value"), 0);
                if (!"absolute".equals(op.get("mode"))) to += Math.max(0, player.timePos());
                player.seek(to);
                break;
            }
            case "playlist-next":
                player.playlistNext();
                break;
            case "playlist-prev":
                player.playlistPrev();
                break;
            case "playlist-clear":
                player.playlistClear();
                break;
            case "playlist-remove":
                player.playlistRemove((int) Json.asDouble(op.get("index"), -1));
                break;
            case "stop":
                player.stop();
                break;
            default:
                throw new IllegalArgumentException("unknown op " + name);
        }
    }

    /** set_property: the player's own properties go to it; any other is kept here. */
    private void set(String name, Object value) {
        if (name == null) throw new IllegalArgumentException("set without name");
        switch (name) {
            case "pause": player.pause(Json.asBool(value, false)); break;
            case "mute": player.mute(Json.asBool(value, false)); break;
            case "volume": player.volume(Json.asDouble(value, player.volume())); break;
            case "speed": player.speed(Json.asDouble(value, 1)); break;
            case "playlist-pos": player.playlistPos((int) Json.asDouble(value, -1)); break;
            case "time-pos": player.seek(Json.asDouble(value, 0)); break;
            default: store(name, value);
        }
    }

    /** The player's state as mpv's properties, in a fresh map. */
    Map<String, Object> state() {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("pos", player.playlistPos());
        s.put("count", player.playlistCount());
        s.put("paused", player.paused());
        s.put("muted", player.muted());
        s.put("volume", player.volume());
        s.put("speed", player.speed());
        s.put("time_pos", player.timePos());
        s.put("duration", player.duration());
        s.put("idle", player.idle());
        s.put("eof", player.eofReached());
        s.put("path", player.path());
        Map<String, Object> extra = player.extra();
        if (extra != null) s.put("extra", extra);
        return s;
    }

    void onAnyChange(Runnable r) {
        anyChange.add(r);
    }

    void onChange(String name, Runnable r) {
        watchers.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(r);
    }

    /** A property changed: its watchers, then every change watcher, are told. */
    void changed(String name) {
        List<Runnable> w = watchers.get(name);
        if (w != null) for (Runnable r : w) r.run();
        for (Runnable r : anyChange) r.run();
    }

    /** Keeps a property no player handles; null removes it. */
    void store(String name, Object value) {
        if (value == null) stored.remove(name);
        else stored.put(name, value);
        changed(name);
    }

    Object storedValue(String name) {
        return stored.get(name);
    }

    /** A kept property as text, "" when unset. */
    String storedText(String name) {
        String s = Json.asString(stored.get(name));
        return s == null ? "" : s;
    }

    /** A kept property as text, removed as it is read; null when unset. */
    String take(String name) {
        return Json.asString(stored.remove(name));
    }

    void unstore(String name) {
        stored.remove(name);
    }

    /**
     * The ops as they are to run: when the frame's last word on pause is true, every load in it
     * starts paused and the pause comes last, so the frame never sounds in between.
     */
    static List<Object> endsPaused(List<?> ops) {
        Map<?, ?> lastPause = null;
        for (Object o : ops) {
            if (o instanceof Map && isPause((Map<?, ?>) o)) lastPause = (Map<?, ?>) o;
        }
        List<Object> out = new ArrayList<>();
        if (lastPause == null || !Json.asBool(lastPause.get("value"), false)) {
            out.addAll(ops);
            return out;
        }
        for (Object o : ops) {
            if (o == lastPause) continue;
            if (o instanceof Map && "load".equals(((Map<?, ?>) o).get("op"))) {
                Map<String, Object> paused = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) paused.put(String.valueOf(e.getKey()), e.getValue());
                paused.put("paused", true);
                out.add(paused);
            } else {
                out.add(o);
            }
        }
        out.add(lastPause);
        return out;
    }

    private static boolean isPause(Map<?, ?> op) {
        return "set".equals(op.get("op")) && "pause".equals(op.get("name"));
    }
}
