package com.ellavik.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationListenerCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.location.LocationRequestCompat;
import androidx.core.util.Consumer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The phone's location, taken only because the owner told Ellavik it may.
 *
 * <p>There are two settings, and both start off.
 *
 * <ul>
 *   <li><b>ask</b> - the assistant merely <em>can</em> read the location; it reads it
 *       when asked for one reading, and never otherwise.
 *   <li><b>share</b> - the phone reports itself to the server every so often, so the
 *       assistant knows where it is when nobody is asking. This needs background
 *       location.
 * </ul>
 *
 * <p>"No exact location" is a setting here and not only a refused permission.
 */
final class PhoneLocation {

    /**
     * These are keys in PREFS. Every switch reads false until it is set, so both start off.
     */
    static final String ASK = "ask";
    static final String SHARE = "share";
    /** Set when the owner wants no exact location. */
    static final String ROUGH = "rough";

    /** How long one reading may take before we give up on a fresh fix. */
    static final long FIX_TIMEOUT_MS = 20_000;
    /** A position older than this is not what we were asked for. */
    private static final long LAST_KNOWN_MAX_AGE_MS = 10 * 60_000;

    private static final String TAG = "EllavikLocation";
    private static final String PREFS = "ellavik_location";

    /** One thread holds the phone's network conversations, so a POST to "off" cannot
     *  arrive before the POST it was meant to stop. */
    private static final ExecutorService SEND = Executors.newSingleThreadExecutor();

    private PhoneLocation() {}

    // --- switches --------------------------------------------------------------

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean on(Context c, String key) {
        return prefs(c).getBoolean(key, false);
    }

    static void set(Context c, String key, boolean v) {
        prefs(c).edit().putBoolean(key, v).apply();
    }

    // --- permissions -----------------------------------------------------------

    static boolean coarseGranted(Context c) {
        return granted(c, Manifest.permission.ACCESS_COARSE_LOCATION)
                || fineGranted(c); // already holds more, so it holds this
    }

    static boolean fineGranted(Context c) {
        return granted(c, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Not on Android 9 and below: there it comes with the foreground one, and there
     *  is no separate permission to check. */
    static boolean backgroundGranted(Context c) {
        // Below Android 10 the foreground grant counts as background too, so sharing there needs
        // nothing beyond coarse.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? coarseGranted(c)
                : granted(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private static boolean granted(Context c, String p) {
        return ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED;
    }

    /** Rough when the owner chose it, or when exact is not permitted. */
    static boolean rough(Context c) {
        // Losing the fine permission makes every reading rough even when the owner's setting is
        // off.
        return on(c, ROUGH) || !fineGranted(c);
    }

    // --- the two switches, as they actually stand ------------------------------

    static boolean askable(Context c) {
        // Both parts are checked on each call. A permission withdrawn in system settings turns the
        // switch off in effect without touching the stored value.
        return on(c, ASK) && coarseGranted(c);
    }

    /** Needs the background permission as well; on Android 9 and below the
     *  foreground grant already counts as that. */
    static boolean sharing(Context c) {
        return on(c, SHARE) && coarseGranted(c) && backgroundGranted(c);
    }

    static boolean locationOn(Context c) {
        LocationManager lm = manager(c);
        // A phone without a LocationManager counts as location off.
        return lm != null && LocationManagerCompat.isLocationEnabled(lm);
    }

    private static LocationManager manager(Context c) {
        return (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Which providers to ask, best first.
     *
     * <p>Where there is a fused provider, it alone is asked. Without it, "exact" asks
     * the gps first and "rough" asks it last. */
    private static List<String> providers(Context c, LocationManager lm, boolean rough) {
        List<String> out = new ArrayList<>();
        // hasProvider exists only from Android 12, hence the version check before the fused
        // provider is looked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && lm.hasProvider("fused")) {
            out.add("fused");
            return out;
        }
        // gps is offered only with the fine permission. With coarse alone the list holds at most
        // the network provider, and may be empty.
        boolean gps = fineGranted(c) && enabled(lm, LocationManager.GPS_PROVIDER);
        boolean net = enabled(lm, LocationManager.NETWORK_PROVIDER);
        // Example: with both enabled, exact gives [gps, network] and rough gives [network, gps].
        if (!rough && gps) out.add(LocationManager.GPS_PROVIDER);
        if (net) out.add(LocationManager.NETWORK_PROVIDER);
        if (rough && gps) out.add(LocationManager.GPS_PROVIDER);
        return out;
    }

    private static boolean enabled(LocationManager lm, String provider) {
        // A provider that throws when asked counts as disabled, so it is left out instead of
        // failing the reading.
        try {
            return lm.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    // --- one reading -----------------------------------------------------------

    static final class Outcome {
        /**
         * Every Outcome built here has exactly one of fix and error set.
         */
        final LocationRules.Fix fix;   // null = no fix
        final String error;            // why there is no fix

        Outcome(LocationRules.Fix fix, String error) {
            this.fix = fix;
            this.error = error;
        }

        String json() {
            return fix != null ? fix.json() : LocationRules.error(error);
        }
    }

    /** Always calls back with something printable: a fix, or the reason there was
     *  none. */
    static void current(Context c, Consumer<Outcome> cb) {
        // The application context is held across callbacks that may outlive the caller.
        Context app = c.getApplicationContext();
        LocationManager lm = manager(app);
        if (!coarseGranted(app)) {
            cb.accept(new Outcome(null, "Ellavik is not allowed to read the phone's location"));
            return;
        }
        if (lm == null || !LocationManagerCompat.isLocationEnabled(lm)) {
            cb.accept(new Outcome(null, "location is off on the phone"));
            return;
        }
        boolean rough = rough(app);
        List<String> pick = providers(app, lm, rough);
        // Both providers disabled while location as a whole is on reads the same to the user as
        // location off.
        if (pick.isEmpty()) {
            cb.accept(new Outcome(null, "location is off on the phone"));
            return;
        }
        tryNext(app, lm, pick, 0, System.currentTimeMillis() + FIX_TIMEOUT_MS, rough, cb);
    }

    /** Walk the providers; the first to produce anything wins. */
    private static void tryNext(Context app, LocationManager lm, List<String> pick,
            int index, long deadline, boolean rough, Consumer<Outcome> cb) {
        long left = deadline - System.currentTimeMillis();
        // Out of providers or out of time, fall back to a stored position, but only one no older
        // than LAST_KNOWN_MAX_AGE_MS (ten minutes).
        if (index >= pick.size() || left <= 0) {
            Location last = lastKnown(app, lm, pick);
            cb.accept(last != null
                    ? new Outcome(toFix(last, rough), null)
                    : new Outcome(null, "the phone found no location within " + (FIX_TIMEOUT_MS / 1000) + " seconds"));
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        Executor exec = main::post;
        CancellationSignal cancel = new CancellationSignal();
        // The provider's answer and the timeout both run on the main looper. Whichever comes first
        // sets this and the other does nothing, so each step advances exactly once.
        boolean[] done = {false};
        // Only ever one provider is listening, so one timeout is enough. Give the
        // first provider three quarters of what is left, so there is time for the
        // next if it had nothing.
        long ownShare = (index == 0 && pick.size() > 1) ? left * 3 / 4 : left;
        Runnable timeout = () -> {
            if (done[0]) return;
            done[0] = true;
            // Cancelling releases the abandoned request. A late answer is ignored anyway through
            // done.
            cancel.cancel();
            tryNext(app, lm, pick, index + 1, deadline, rough, cb);
        };
        // With 20 s left and two providers, the first is given 15 s, leaving about 5 s for the
        // second. Later providers get all that remains.
        main.postDelayed(timeout, ownShare);
        try {
            LocationManagerCompat.getCurrentLocation(lm, pick.get(index), cancel, exec, loc -> {
                if (done[0]) return;
                done[0] = true;
                main.removeCallbacks(timeout);
                // A null answer means this provider had nothing, so move on instead of failing
                // while others remain.
                if (loc != null) {
                    cb.accept(new Outcome(toFix(loc, rough), null));
                } else {
                    tryNext(app, lm, pick, index + 1, deadline, rough, cb);
                }
            });
        } catch (SecurityException | IllegalArgumentException se) {
            // This provider cannot be asked; go on to the next one.
            Log.w(TAG, "no fix from " + pick.get(index) + ": "
                    + se.getClass().getSimpleName());
            if (done[0]) return;
            done[0] = true;
            main.removeCallbacks(timeout);
            tryNext(app, lm, pick, index + 1, deadline, rough, cb);
        }
    }

    private static Location lastKnown(Context app, LocationManager lm, List<String> pick) {
        Location best = null;
        for (String p : pick) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l == null) continue;
                // The newest fix among the providers wins, judged by its own time.
                if (best == null || l.getTime() > best.getTime()) best = l;
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        // An empty pick, or only stale positions, gives null.
        return best != null && System.currentTimeMillis() - best.getTime() <= LAST_KNOWN_MAX_AGE_MS
                ? best : null;
    }

    static LocationRules.Fix toFix(Location l, boolean rough) {
        // Missing accuracy is passed as NaN, not zero, so it cannot read as perfect.
        double acc = l.hasAccuracy() ? l.getAccuracy() : Double.NaN;
        // A fix with no recorded time is stamped with now rather than the epoch.
        long when = l.getTime() > 0 ? l.getTime() : System.currentTimeMillis();
        return LocationRules.fix(l.getLatitude(), l.getLongitude(), acc, when, rough);
    }

    // --- the phone reporting itself ---------------------------------------------

    /** Say "off" once, so the server does not go on believing the last place it was
     *  told of. */
    static void postOff(Context c) {
        Context app = c.getApplicationContext();
        // Queued on SEND behind any post already waiting, so it reaches the server after them.
        SEND.execute(() -> post(app, LocationRules.OFF));
    }

    private static void post(Context app, String json) {
        try {
            PhoneAsk.Reply r = PhoneAsk.post(app, "/device/location", "application/json",
                    json.getBytes(StandardCharsets.UTF_8));
            if (r.status != 200) {
                Log.w(TAG, "/device/location: HTTP " + r.status);
            }
        } catch (Exception e) {
            // Nowhere to say it to; the next fix will try again.
            Log.w(TAG, "/device/location not sent: " + e.getClass().getSimpleName());
        }
    }

    /** Keeps the server told of the phone's position while sharing is on, posting
     *  whatever is worth posting. Callbacks arrive on {@link #SEND}.
     *
     *  <p>Two listeners: the best provider, asked rarely, and the passive one, which
     *  is handed fixes other apps asked for. */
    static final class Share {
        private final Context app;
        private final LocationManager lm;
        private final List<LocationListenerCompat> listening = new ArrayList<>();
        private LocationRules.Fix lastPosted;
        private long lastPostMs = 0;

        Share(Context c) {
            this.app = c.getApplicationContext();
            this.lm = manager(app);
        }

        /** Start or stop listening to match the settings as they now stand. */
        synchronized void sync() {
            // Permissions are rechecked here, so a revoked grant stops listening on the next sync
            // even while SHARE is still stored as on.
            boolean want = sharing(app) && lm != null;
            // listening stays empty when start() could register nothing, so the next sync tries
            // again.
            if (want && listening.isEmpty()) start();
            else if (!want && !listening.isEmpty()) stop();
        }

        synchronized void stop() {
            for (LocationListenerCompat l : listening) {
                try { LocationManagerCompat.removeUpdates(lm, l); }
                catch (SecurityException | IllegalArgumentException ignored) {}
            }
            listening.clear();
            // Cleared so that a later start does not measure against a position posted before this
            // stop.
            lastPosted = null;
            lastPostMs = 0;
        }

        private void start() {
            boolean rough = rough(app);
            List<String> pick = providers(app, lm, rough);
            Executor exec = SEND;
            if (!pick.isEmpty()) {
                // Every fifteen minutes (900000 ms) from the best provider, but never faster than
                // once a minute if fixes come sooner.
                LocationRequestCompat req = new LocationRequestCompat.Builder(LocationRules.SHARE_EVERY_MS)
                        .setQuality(LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY)
                        .setMinUpdateIntervalMillis(60_000L)
                        .build();
                // Only the first provider, the best, is listened to.
                listen(pick.get(0), req, exec);
            }
            // Costs nothing of its own: it only takes fixes other apps asked for.
            LocationRequestCompat passive = new LocationRequestCompat.Builder(60_000L)
                    .setQuality(LocationRequestCompat.QUALITY_LOW_POWER)
                    .setMinUpdateDistanceMeters(250f)
                    .build();
            listen(LocationManager.PASSIVE_PROVIDER, passive, exec);

            // One already here beats waiting for the first change.
            Location l = lastKnown(app, lm, pick);
            // Runs on SEND like the listeners. If no listener could be registered, got() drops it.
            if (l != null) exec.execute(() -> got(l));
        }

        private void listen(String provider, LocationRequestCompat req, Executor exec) {
            // A separate listener object per registration, so each can be removed on its own.
            LocationListenerCompat l = this::got;
            try {
                LocationManagerCompat.requestLocationUpdates(lm, provider, req, exec, l);
                listening.add(l);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "no updates from " + provider + ": "
                        + e.getClass().getSimpleName());
            }
        }

        private void got(Location l) {
            long now = System.currentTimeMillis();
            LocationRules.Fix f;
            synchronized (Share.this) {
                if (listening.isEmpty()) return; // late delivery after sync() turned us off
                f = toFix(l, rough(app));
                // Checked and recorded under the same lock as stop(), so a stop cannot interleave
                // with an update of lastPosted.
                if (!LocationRules.shouldPost(lastPosted, lastPostMs, f, now)) return;
                lastPosted = f;
                lastPostMs = now;
            }
            // The network call is outside the lock, so sync() and stop() never wait on it.
            post(app, f.json());
        }
    }
}
