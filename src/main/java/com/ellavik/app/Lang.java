package com.ellavik.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Per-app language, applied to every native string.
 *
 * <p>Native strings go through {@link #res}, a {@link Resources} built for the
 * stored choice; an empty choice means the system language.
 */
public final class Lang {
    private static final String PREFS = "i18n";
    private static final String KEY = "language";

    private static String cachedCode;
    private static Resources cached;

    private Lang() {}

    /**
     * Store the choice and drop the cached resources, under the same lock
     * {@link #res} uses.
     */
    public static void set(Context context, String code) {
        // apply() writes in the background. Clearing the cache below makes the next res() rebuild
        // for the new code.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, code == null ? "" : code).apply();
        synchronized (Lang.class) {
            cached = null;
            cachedCode = null;
        }
    }

    /** The stored choice, or "" for the system language. */
    static String get(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "");
    }

    private static Locale locale(String code) {
        // Bare "zh" is taken as Chinese (China).
        return "zh".equals(code) ? new Locale("zh", "CN") : new Locale(code);
    }

    /**
     * Resources for the chosen language, cached per language code.
     */
    public static Resources res(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null
            ? context.getApplicationContext() : context;
        String code = get(app);
        // The system language bypasses the cache and follows the app's own configuration.
        if (code.isEmpty()) return app.getResources(); // system language
        synchronized (Lang.class) {
            // This is a single-entry cache, so switching codes rebuilds the resources each time.
            if (cached != null && code.equals(cachedCode)) return cached;
            // Works on a copy so the app's own configuration is not changed.
            Configuration c = new Configuration(app.getResources().getConfiguration());
            c.setLocale(locale(code));
            cached = app.createConfigurationContext(c).getResources();
            cachedCode = code;
            return cached;
        }
    }

    public static String str(Context context, int id, Object... args) {
        // Without args the string is returned unformatted.
        return args.length == 0 ? res(context).getString(id) : res(context).getString(id, args);
    }

    /** Renames a notification channel that exists to the string in the chosen language. */
    public static void renameChannel(Context context, String id, int name) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        android.app.NotificationManager nm = context.getSystemService(android.app.NotificationManager.class);
        android.app.NotificationChannel channel = nm == null ? null : nm.getNotificationChannel(id);
        if (channel == null) return;
        channel.setName(str(context, name));
        nm.createNotificationChannel(channel);
    }

    public static String plural(Context context, int id, int n) {
        // n both picks the plural form and fills the format argument.
        return res(context).getQuantityString(id, n, n);
    }
}
