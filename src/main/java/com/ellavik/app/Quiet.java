/*
 * Switches Do Not Disturb to priority-only and sets a wake-up broadcast to this same receiver for
 * the end time. When that broadcast arrives, onReceive calls end, which cancels the alarm and
 * restores all interruptions if access is still granted. alarm() rebuilds the same PendingIntent
 * every time: request code 0 and the same explicit intent. A second start therefore replaces the
 * earlier alarm, and end cancels whichever one is set.
 */
package com.ellavik.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Do Not Disturb until a given time: turned on for an ask the user allowed, and ended by the alarm
 * it sets for that time, which lands here.
 */
public class Quiet extends BroadcastReceiver {

    private static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * FLAG_UPDATE_CURRENT with identical request code and intent means every caller gets the one
     * shared alarm identity.
     */
    private static PendingIntent alarm(Context c) {
        return PendingIntent.getBroadcast(c, 0, new Intent(c, Quiet.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Whether the user has given the app Do Not Disturb access. */
    static boolean permitted(Context c) {
        return nm(c).isNotificationPolicyAccessGranted();
    }

    /** Turns Do Not Disturb on until untilMs (epoch ms); null when it is on, else why it is not. */
    static String start(Context c, long untilMs) {
        try {
            // This throws SecurityException without policy access; returning here means no alarm
            // is set, so no later end fires.
            nm(c).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        } catch (SecurityException e) {
            return "Do Not Disturb could not be turned on: " + e.getMessage();
        }
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, untilMs, alarm(c));
        return null;
    }

    /** Ends the quiet and its alarm. */
    static void end(Context c) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(c));
        // Access may have been revoked since start, and the filter is only reset when it is still
        // granted.
        if (permitted(c)) nm(c).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        end(context);
    }
}
