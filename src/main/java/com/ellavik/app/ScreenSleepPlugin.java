/*
 * Bridges the web page and ScreenSleep. load points ScreenSleep's static hooks at this plugin, so
 * they arrive as page events. Each plugin method reads its arguments on the calling thread and
 * hands the ScreenSleep call to onMain. onMain runs that call on the UI thread and then resolves
 * or rejects the PluginCall. Arguments are captured into locals before onMain, so the lambdas see
 * fixed values. Because the hooks are static, the plugin instance loaded last receives every
 * event.
 */
package com.ellavik.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The page's side of the black cover: each method feeds ScreenSleep, on the main thread, and
 * each of its hooks comes back as an event (noticeTap, captionTap, handsFree, playerKey,
 * playerSeek).
 */
@CapacitorPlugin(name = "ScreenSleep")
public class ScreenSleepPlugin extends Plugin {

    @Override
    public void load() {
        // Assigning a static hook replaces any earlier listener; no event reaches the page before
        // load has run.
        ScreenSleep.onNoticeTap = session -> event("noticeTap", "session", session);
        ScreenSleep.onCaptionTap = (text, offset) -> {
            JSObject e = new JSObject();
            e.put("text", text);
            e.put("offset", offset);
            notifyListeners("captionTap", e);
        };
        // handsFree carries no payload, only the event name.
        ScreenSleep.onHandsFree = () -> notifyListeners("handsFree", new JSObject());
        ScreenSleep.onPlayerKey = key -> event("playerKey", "key", key);
        // A seek reports where the drag is (fraction) and its phase together in one event.
        ScreenSleep.onPlayerSeek = (fraction, phase) -> {
            JSObject e = new JSObject();
            e.put("fraction", fraction);
            e.put("phase", phase);
            notifyListeners("playerSeek", e);
        };
    }

    /**
     * Sends a one-field {key: value} event to the page's listeners.
     */
    private void event(String name, String key, String value) {
        JSObject e = new JSObject();
        e.put(key, value);
        notifyListeners(name, e);
    }

    /** Runs on the main thread, then resolves with what it answers (or nothing). */
    private void onMain(PluginCall call, Callable<JSObject> work) {
        // The PluginCall stays pending until this runnable runs on the UI thread.
        getActivity().runOnUiThread(() -> {
            try {
                JSObject out = work.call();
                // A null answer resolves with no data, so the methods that return null still
                // complete the call.
                if (out == null) call.resolve();
                else call.resolve(out);
            } catch (Exception e) {
                // Any exception rejects the call. String.valueOf turns a null message into the
                // text "null".
                call.reject(String.valueOf(e.getMessage()));
            }
        });
    }

    private static JSObject one(String key, Object value) {
        JSObject o = new JSObject();
        o.put(key, value);
        return o;
    }

    @PluginMethod
    public void allowed(PluginCall call) {
        call.resolve(one("allowed", ScreenSleep.allowed(getContext())));
    }

    /** {delayMs}: 0 goes dark at once; below 0 keeps the cover lit until a later start. */
    @PluginMethod
    public void start(PluginCall call) {
        // A missing delayMs is 0, so a bare start goes dark at once.
        long delay = call.getData().optLong("delayMs", 0);
        onMain(call, () -> {
            ScreenSleep.start(getActivity(), delay);
            // The answer is {cover}, the same number that covered reports.
            return one("cover", ScreenSleep.coverNumber());
        });
    }

    @PluginMethod
    public void restore(PluginCall call) {
        onMain(call, () -> {
            ScreenSleep.restore(getActivity());
            return null;
        });
    }

    @PluginMethod
    public void caption(PluginCall call) {
        // A missing text gives null here, and that null is passed on to ScreenSleep.caption.
        String text = call.getString("text");
        onMain(call, () -> {
            ScreenSleep.caption(text);
            return null;
        });
    }

    @PluginMethod
    public void mic(PluginCall call) {
        // getBoolean can yield null; comparing with Boolean.TRUE turns that into false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        onMain(call, () -> {
            ScreenSleep.mic(on);
            return null;
        });
    }

    /** {items: [{session, text}], opened}: newest first; the opened session's card is left out. */
    @PluginMethod
    public void notices(PluginCall call) {
        // A missing items array is treated as empty.
        JSArray items = call.getArray("items", new JSArray());
        List<NoticeStack.Item> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // Entries that are not objects are skipped, and a missing session or text becomes ""
            // through optString.
            if (o != null) list.add(new NoticeStack.Item(o.optString("session"), o.optString("text")));
        }
        // An absent opened becomes "".
        String opened = call.getString("opened", "");
        onMain(call, () -> {
            ScreenSleep.notices(list, opened);
            return null;
        });
    }

    @PluginMethod
    public void countdown(PluginCall call) {
        // A missing seconds value is 0.
        int seconds = call.getInt("seconds", 0);
        onMain(call, () -> {
            ScreenSleep.countdown(seconds);
            return null;
        });
    }

    /**
     * {title, time, speed, progress, marks: [fractions], keep, keepOn, canReset, keys: [names the
     * page handles], seeks}; no title and no progress, or nothing, takes the player down.
     */
    @PluginMethod
    public void player(PluginCall call) {
        JSObject p = call.getData();
        // NONE takes the player down. It is sent unless the data has a title or progress key.
        DimPlayer state = DimPlayer.NONE;
        if (p.has("title") || p.has("progress")) {
            JSONArray m = p.optJSONArray("marks");
            // Missing marks give an empty array. Otherwise each entry is narrowed to float, so
            // [0.25, 0.5] becomes {0.25f, 0.5f}, and a non-number becomes NaN through optDouble.
            float[] marks = new float[m == null ? 0 : m.length()];
            for (int i = 0; i < marks.length; i++) marks[i] = (float) m.optDouble(i);
            JSONArray k = p.optJSONArray("keys");
            Set<String> keys = new HashSet<>();
            // Duplicate key names collapse in the set.
            for (int i = 0; k != null && i < k.length(); i++) keys.add(k.optString(i));
            // Progress is -1 when absent, so a call with only a title gives progress -1. The flags
            // default to false and the strings to "".
            state = new DimPlayer(p.optString("title"), p.optString("time"), p.optString("speed"),
                (float) p.optDouble("progress", -1), marks, p.optBoolean("keep"), p.optBoolean("keepOn"),
                p.optBoolean("canReset"), keys, p.optBoolean("seeks"));
        }
        // state is reassigned above, so it is copied into a final local that the lambda can
        // capture.
        DimPlayer shown = state;
        onMain(call, () -> {
            ScreenSleep.player(shown);
            return null;
        });
    }

    @PluginMethod
    public void header(PluginCall call) {
        String text = call.getString("text");
        onMain(call, () -> {
            ScreenSleep.header(text);
            return null;
        });
    }

    @PluginMethod
    public void covered(PluginCall call) {
        onMain(call, () -> {
            // Both values are read in the same UI-thread step, so they describe the same moment.
            JSObject o = one("covered", ScreenSleep.covered());
            o.put("cover", ScreenSleep.coverNumber());
            return o;
        });
    }

    /** {ms}: the device's screen timeout the user chose, kept while a cover holds it lowered. */
    @PluginMethod
    public void setUserTimeout(PluginCall call) {
        // ms is 0 when absent.
        int ms = call.getInt("ms", 0);
        onMain(call, () -> {
            ScreenSleep.setUserTimeout(getContext(), ms);
            return null;
        });
    }

    /** {delayMs}: how long the shortcut and the tile keep the cover lit before it goes dark. */
    @PluginMethod
    public void remember(PluginCall call) {
        // Unlike the cover methods, this runs on the plugin's calling thread and resolves at once.
        ScreenOffShortcut.remember(getContext(), call.getData().optLong("delayMs", 0));
        call.resolve();
    }
}
