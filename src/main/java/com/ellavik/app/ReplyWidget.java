package com.ellavik.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

/**
 * The reply widget: the Ask button plus the latest reply, shown on the home
 * screen whether or not the app is open.
 */
public class ReplyWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        render(context, manager, ids);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context, AppWidgetManager manager, int id, Bundle ignore) {
        // Called when the widget is resized. Re-rendering just this widget lets the line count
        // follow its new height.
        render(context, manager, new int[] {id});
    }

    static void render(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            manager.updateAppWidget(id, views(context, manager, id));
        }
    }

    private static RemoteViews views(Context context, AppWidgetManager manager, int id) {
        // Resolve the app's chosen language here rather than the phone's locale.
        Resources r = Lang.res(context);
        RemoteViews views =
                new RemoteViews(context.getPackageName(), R.layout.widget_reply);

        // The question half is the same as the Ask widget.
        views.setTextViewText(R.id.widget_ask, r.getString(R.string.widget_ask));
        views.setContentDescription(R.id.widget_ask, r.getString(R.string.widget_ask_about));
        views.setOnClickPendingIntent(R.id.widget_ask, AskWidget.ask(context));

        WidgetState.Reply reply = WidgetState.reply(context);
        String label, body, session;
        if (reply != null) {
            // The time is rounded to minutes and abbreviated, for example "5 min. ago".
            CharSequence ago = DateUtils.getRelativeTimeSpanString(
                    reply.at, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            String title = reply.title.isEmpty() ? r.getString(R.string.widget_untitled) : reply.title;
            label = title + " \u00b7 " + ago;
            body = reply.text;
            session = reply.session;
        } else {
            label = r.getString(R.string.widget_reply_label);
            // With no reply, say there is none when online, or show the
            // status line that explains why not.
            body = WidgetState.online(context)
                    ? r.getString(R.string.widget_reply_none)
                    : AskWidget.summary(context).line;
            session = null;
        }

        views.setTextViewText(R.id.widget_reply_title, label);
        views.setTextViewText(R.id.widget_reply_text, body);
        views.setInt(R.id.widget_reply_text, "setMaxLines", lines(manager, id));
        // session is null when there is no reply to open.
        views.setOnClickPendingIntent(R.id.widget_reply_body, AskWidget.open(context, session));
        return views;
    }

    /** How many lines fit in the widget's current minimum height. */
    private static final int CHROME_DP = 70; // label + padding
    private static final int LINE_DP = 30;

    /**
     * Integer division drops any partial line. For example, a 250 dp minimum height gives (250 -
     * 70) / 30 = 6 lines. 100 dp gives 1, which is raised to 2. With no options or no height, 6
     * lines are shown.
     */
    private static int lines(AppWidgetManager manager, int id) {
        Bundle opts = manager.getAppWidgetOptions(id);
        if (opts == null) return 6;
        int hdp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        if (hdp <= 0) return 6;
        return Math.max(2, (hdp - CHROME_DP) / LINE_DP);
    }
}
