/*
 * Marks a launch of MainActivity as the screen-off shortcut and acts on it when the activity
 * receives it. intent builds the marked launch, and remember and delay keep one delay value in
 * private preferences. handle recognises the launch by its target class name or by the EXTRA flag,
 * and consumes the flag. After a short pause it either calls ScreenSleep.start with the stored
 * delay or sends the person to the write-settings screen for this package.
 */
package com.ellavik.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

final class ScreenOffShortcut {
    static final String EXTRA = "com.ellavik.app.SCREEN_OFF";
    static final String TARGET = "com.ellavik.app.ScreenOffShortcutTarget";

    private static final String PREFS = "screen_off_shortcut";
    private static final String DELAY = "delay_ms";
    private static final long SETTLE_MS = 400;

    private ScreenOffShortcut() {}

    static Intent intent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA, true);
        // NEW_TASK lets callers that are not activities, such as the tile service, start it, and
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    static void remember(Context context, long delay) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(DELAY, delay)
                .apply();
    }

    /**
     * Returns 0 when remember has never been called.
     */
    static long delay(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(DELAY, 0);
    }

    /** Returns true when the intent belongs to this shortcut. */
    static boolean handle(Activity activity, Intent intent) {
        if (intent == null) return false;
        // Either route counts, so a launch aimed at TARGET matches even without the extra.
        boolean mine =
                (intent.getComponent() != null
                                && TARGET.equals(intent.getComponent().getClassName()))
                        || intent.getBooleanExtra(EXTRA, false);
        if (!mine) return false;
        // Removing the extra stops this Intent object from matching again through the flag.
        intent.removeExtra(EXTRA);
        // A launch reopened from recents carries the old intent, so it is claimed but does
        // nothing.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return false;
        }

        // The 400 ms wait runs on the UI thread, and the activity may be finishing by the time it
        // fires.
        activity.getWindow().getDecorView().postDelayed(() -> {
            if (activity.isFinishing()) return;
            if (ScreenSleep.allowed(activity)) {
                ScreenSleep.start(activity, delay(activity));
                return;
            }
            Intent settings = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            // If no activity can show that settings screen, fall back to
            // ScreenOffService.lockScreen.
            try {
                activity.startActivity(settings);
            } catch (Exception e) {
                ScreenOffService.lockScreen();
            }
        }, SETTLE_MS);
        return true;
    }
}
