/*
 * Keeps widget data in the private "widget" SharedPreferences, so widgets can render without the
 * app running. reply and links write with commit and then call changed. changed posts re-renders
 * of ReplyWidget and AskWidget to the main looper. A stored reply exists only while its session
 * key is non-empty. online also needs pairing, which is checked live from NotifyService rather
 * than stored.
 */
package com.ellavik.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the widgets show, kept so that they draw whether or not the app runs: the latest reply and
 * the state of the links to the paired servers. NotifyService writes it; each change re-renders
 * the widgets.
 */
final class WidgetState {
    private WidgetState() {}

    private static final String PREFS = "widget";

    /** The latest reply: when (epoch ms), its session's title, its cleaned text, and where. */
    static final class Reply {
        final long at;
        final String title;
        final String text;
        final String session;
        /** The key of the server it came from, "" for the primary. */
        final String server;

        Reply(long at, String title, String text, String session, String server) {
            this.at = at;
            this.title = title;
            this.text = text;
            this.session = session;
            this.server = server;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The latest reply, or null when there is none. */
    static Reply reply(Context c) {
        SharedPreferences p = prefs(c);
        String session = p.getString("session", "");
        // The session key serves as the marker: until one is stored it reads "", and the whole
        // reply counts as absent.
        if (session.isEmpty()) return null;
        return new Reply(p.getLong("at", 0), p.getString("title", ""), p.getString("text", ""), session,
            p.getString("server", ""));
    }

    /** Whether the app is paired and a server answers. */
    static boolean online(Context c) {
        // Pairing is checked live, so the stored online flag counts for nothing once credentials
        // and other servers are gone.
        return paired(c) && prefs(c).getBoolean("online", false);
    }

    static boolean paired(Context c) {
        return NotifyService.creds(c) != null || !NotifyService.others(c).isEmpty();
    }

    /** The servers that do not answer, and those that need pairing again, by label. */
    static Set<String> unreachable(Context c) {
        // Each set is empty until links has written it.
        return prefs(c).getStringSet("unreachable", new HashSet<>());
    }

    static Set<String> needsPairing(Context c) {
        return prefs(c).getStringSet("needsPairing", new HashSet<>());
    }

    /** A reply newer than the one kept replaces it. */
    static void reply(Context c, String server, NotifyRules.Row row) {
        // Only an older row is refused; a row with the same time overwrites. With a kept reply at
        // 1000, a row at 1000 or 1001 replaces it and a row at 999 is dropped.
        if (reply(c) != null && reply(c).at > row.at) return;
        // The text is stored after WidgetText.clean. commit writes before returning, so the render
        // that changed posts reads the new values.
        prefs(c).edit().putLong("at", row.at).putString("title", row.title).putString("text", WidgetText.clean(row.text))
            .putString("session", row.session).putString("server", server).commit();
        changed(c);
    }

    static void links(Context c, boolean online, List<String> unreachable, List<String> needsPairing) {
        // The lists are copied into fresh sets, so duplicate labels collapse and the stored values
        // do not share the caller's lists.
        prefs(c).edit().putBoolean("online", online).putStringSet("unreachable", new HashSet<>(unreachable))
            .putStringSet("needsPairing", new HashSet<>(needsPairing)).commit();
        changed(c);
    }

    /** Re-renders every placed widget, on the main thread as the providers' own updates run. */
    static void changed(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // Without a widget manager there is nothing to re-render.
        if (m == null) return;
        // Posting to the main looper lets callers on any thread trigger the render.
        new Handler(Looper.getMainLooper()).post(() -> {
            ReplyWidget.render(c, m, m.getAppWidgetIds(new ComponentName(c, ReplyWidget.class)));
            AskWidget.render(c, m, m.getAppWidgetIds(new ComponentName(c, AskWidget.class)));
        });
    }
}
