/*
 * Draws the Ask widget and builds the intents behind it. For each widget id, render fills a fresh
 * layout with localized button text and description, a click that opens the microphone route
 * through ask, and the status line from summary. ask and open read the stored pairing and last
 * reply, then build their PendingIntents through NotifyService.open. render is static and takes
 * the manager and ids as arguments, so it can redraw without a provider instance.
 */
package com.ellavik.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.res.Resources;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * The Ask widget: one button that opens the app listening for a question to the primary server,
 * and a status line that says when the app cannot reach its servers.
 */
public class AskWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Every update redraws all the given ids with the same content.
        render(context, manager, ids);
    }

    static void render(Context context, AppWidgetManager manager, int[] ids) {
        // Strings come from Lang.res, not from the context's own resources, so the widget follows
        // the language the app has set.
        Resources r = Lang.res(context);
        for (int id : ids) {
            // Each id gets its own RemoteViews, built the same way.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_ask);
            views.setTextViewText(R.id.widget_ask, r.getString(R.string.widget_ask));
            views.setContentDescription(R.id.widget_ask, r.getString(R.string.widget_ask_about));
            views.setOnClickPendingIntent(R.id.widget_ask, ask(context));
            views.setTextViewText(R.id.widget_ask_line, summary(context).line);
            manager.updateAppWidget(id, views);
        }
    }

    /** The Ask button: a new thread, listening, asking the primary server. */
    static PendingIntent ask(Context context) {
        NotifyService.Creds c = NotifyService.creds(context);
        // With no primary pairing the host stays empty. Otherwise a Server with empty key and name
        // is built only to get its label().
        String host = c == null ? "" : new Siblings.Server("", c.base, c.token, "").label();
        return NotifyService.open(context, Siblings.micRoute(null, host, null));
    }

    /** The thread of a session, or the app when session is null. */
    static PendingIntent open(Context context, String session) {
        WidgetState.Reply reply = WidgetState.reply(context);
        // The stored reply's server key is used only when that reply is for this very session; any
        // other session gets the empty key.
        String server = reply != null && reply.session.equals(session) ? reply.server : "";
        // A null session opens the app at its root route "/".
        return NotifyService.open(context, session == null ? "/" : Siblings.threadRoute(session, server));
    }

    /** The status line; empty while every server answers. */
    static final class Summary {
        final String line;

        Summary(String line) {
            this.line = line;
        }
    }

    static Summary summary(Context context) {
        Resources r = Lang.res(context);
        // Being unpaired outranks everything else on the line.
        if (!WidgetState.paired(context)) return new Summary(r.getString(R.string.widget_not_paired));
        // An empty joined list leaves its part of the line empty, so while every server answers,
        // both parts reach withNeedsPairing as "".
        String away = Siblings.joinNames(new ArrayList<>(WidgetState.unreachable(context)));
        String lost = Siblings.joinNames(new ArrayList<>(WidgetState.needsPairing(context)));
        return new Summary(Siblings.withNeedsPairing(
            away.isEmpty() ? "" : r.getString(R.string.widget_offline, away),
            lost.isEmpty() ? "" : r.getString(R.string.notify_needs_pairing, lost)));
    }
}
