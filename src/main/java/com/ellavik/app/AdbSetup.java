/*
 * Runs on-device ADB pairing as a small state machine whose stage and detail live in
 * SharedPreferences and are echoed to an optional listener. start() discovers both
 * wireless-debugging NSD services; found services are queued and resolved one at a time, and only
 * those hosted on this device count. Finding the pairing port posts an inline-reply notification
 * whose reply reaches onCode through AdbReceiver, which launches a bash command in Termux;
 * Termux's completion broadcast reaches onResult, which records the outcome. reapply() waits only
 * for the connect port, with a timeout, then runs the reapply command. Discovery state is static
 * and guarded by the class lock and toResolve's lock.
 */
package com.ellavik.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayDeque;
import java.util.Collections;

import org.json.JSONObject;

/**
 * On-device ADB setup over wireless debugging, driven from the Device setup
 * menu. Termux does the adb work; this class orchestrates it:
 *
 *  1. the two NSD services of Wireless debugging (pairing and connect) are
 *     discovered on this device;
 *  2. the pairing code is typed in a notification's inline reply;
 *  3. the code and the two ports are handed to ellavik-adb inside Termux;
 *  4. Termux fires a PendingIntent when the script exits, and its output and
 *     exit code become the new state.
 *
 * Requires Termux's "Run commands" permission (RUN_COMMAND).
 */
final class AdbSetup {

    static final String CHANNEL = "adb-setup";
    /**
     * Every notification here uses this id, so each new note replaces the previous one and stop()
     * removes whichever is showing.
     */
    static final int NOTE_ID = 7301;
    /**
     * The actions AdbReceiver matches on; KEY_CODE is the RemoteInput result key the typed code
     * travels under.
     */
    static final String ACTION_REPLY = "com.ellavik.app.ADB_REPLY";
    static final String ACTION_RESULT = "com.ellavik.app.ADB_RESULT";
    static final String KEY_CODE = "code";

    private static final String PREFS = "adb-setup";
    /**
     * How long reapply() waits for the connect service before declaring failure.
     */
    private static final long REAPPLY_WAIT_MS = 8000L;
    /**
     * Main-thread handler used only to schedule the reapply timeout.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Receives every change made through setState; AdbSetupPlugin forwards each one to the web
     * page.
     */
    interface Listener {
        void onState(String stage, String detail);
    }

    /** Set by the plugin while it is alive, so a broadcast can reach the page. */
    static volatile Listener listener;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Looks up a user-facing string in the JSON map saved by start() or reapply(); a missing key,
     * an empty value or unparsable JSON falls back to the built-in English text.
     */
    private static String text(Context c, String key, String fallback) {
        try {
            JSONObject t = new JSONObject(prefs(c).getString("texts", "{}"));
            String v = t.optString(key, "");
            return v.isEmpty() ? fallback : v;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Stage defaults to idle and detail to empty when nothing has been saved yet.
     */
    static String stage(Context c) { return prefs(c).getString("stage", "idle"); }
    static String detail(Context c) { return prefs(c).getString("detail", ""); }

    /**
     * Persists first so the stage outlives the page, then reads the volatile listener once into a
     * local, so a concurrent null from handleOnDestroy cannot land between the check and the call.
     */
    static void setState(Context c, String stage, String detail) {
        prefs(c).edit().putString("stage", stage).putString("detail", detail).apply();
        Listener l = listener;
        if (l != null) l.onState(stage, detail);
    }

    // ------------------------------------------------------------------
    // Discovery
    // ------------------------------------------------------------------

    private static final String PAIRING = "_adb-tls-pairing._tcp";
    private static final String CONNECT = "_adb-tls-connect._tcp";

    /**
     * Discovery state shared by start, reapply, stopDiscovery and the resolve callbacks; the
     * listeners are kept because stopServiceDiscovery needs the same objects back.
     */
    private static NsdManager nsd;
    private static NsdManager.DiscoveryListener discoverPair;
    private static NsdManager.DiscoveryListener discoverConnect;
    /**
     * Ports of this device's pairing and connect services; 0 means not found yet, which onCode
     * checks before running anything.
     */
    static volatile int pairPort;
    static volatile int connectPort;
    /**
     * True while reapply() waits; whichever of the resolved connect service or the timeout clears
     * it first under the class lock is the one that acts.
     */
    private static boolean reapplying;

    /**
     * Start waiting for the two NSD services the wireless-debugging screen
     * publishes: one for pairing, one for day-to-day connections.
     */
    static synchronized void start(Context ctx, String texts) {
        // The application context is what the listeners and the timeout capture, since they
        // outlive the caller.
        Context app = ctx.getApplicationContext();
        // Stored so later callbacks, which have no access to the page's call, can localize notes
        // and messages.
        prefs(app).edit().putString("texts", texts == null ? "{}" : texts).apply();

        // Any earlier discovery is torn down and old ports cleared, so a second start() begins
        // from scratch; clearing reapplying also makes a pending reapply timeout return without
        // acting.
        stopDiscovery();
        reapplying = false;
        pairPort = 0;
        connectPort = 0;
        setState(app, "waiting", "");

        nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        if (nsd == null) {
            setState(app, "failed", "no network service discovery on this device");
            return;
        }
        // Each service type gets its own listener object, since NsdManager accepts a listener for
        // only one active discovery.
        discoverPair = discovery(app);
        discoverConnect = discovery(app);
        nsd.discoverServices(PAIRING, NsdManager.PROTOCOL_DNS_SD, discoverPair);
        nsd.discoverServices(CONNECT, NsdManager.PROTOCOL_DNS_SD, discoverConnect);
    }

    /**
     * Ends discovery, removes the note and sets the stage to idle; the ports found so far are left
     * as they are.
     */
    static synchronized void stop(Context ctx) {
        stopDiscovery();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTE_ID);
        setState(ctx.getApplicationContext(), "idle", "");
    }

    /**
     * Look for the connect service only, and have Termux reapply once it is
     * found. Gives up after REAPPLY_WAIT_MS.
     */
    static synchronized void reapply(Context ctx, String texts) {
        Context app = ctx.getApplicationContext();
        // Only connectPort is reset; pairPort is left untouched because the reapply path never
        // reads it.
        prefs(app).edit().putString("texts", texts == null ? "{}" : texts).apply();

        stopDiscovery();
        connectPort = 0;
        reapplying = true;
        setState(app, "reconnecting", "");

        nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        if (nsd == null) {
            reapplying = false;
            setState(app, "failed", "no network service discovery on this device");
            return;
        }
        // Only the connect service is searched for; discoverPair stays null after stopDiscovery.
        discoverConnect = discovery(app);
        nsd.discoverServices(CONNECT, NsdManager.PROTOCOL_DNS_SD, discoverConnect);
        // If the flag is still set after REAPPLY_WAIT_MS, no connect service on this device was
        // resolved, so discovery is stopped and the stage becomes failed with detail off; setState
        // runs after the lock is released.
        main.postDelayed(() -> {
            synchronized (AdbSetup.class) {
                if (!reapplying) return;
                reapplying = false;
                stopDiscovery();
            }
            setState(app, "failed", "off");
        }, REAPPLY_WAIT_MS);
    }

    /**
     * Every caller holds the class lock. Stop errors from listeners that were never started or
     * already stopped are ignored. resolving is reset too, so an in-flight resolve that reports
     * back later only re-enters resolveNext against an empty queue.
     */
    private static void stopDiscovery() {
        if (nsd == null) return;
        NsdManager.DiscoveryListener[] ls = { discoverPair, discoverConnect };
        for (NsdManager.DiscoveryListener l : ls) {
            if (l != null) try { nsd.stopServiceDiscovery(l); } catch (Exception ignored) {}
        }
        discoverPair = discoverConnect = null;
        synchronized (toResolve) {
            toResolve.clear();
            resolving = false;
        }
    }

    /**
     * Every found service is queued and resolution is kicked; loss, stop and failure events are
     * ignored, so a discovery that fails to start simply leaves the stage waiting.
     */
    private static NsdManager.DiscoveryListener discovery(final Context app) {
        return new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String serviceType) {}
            @Override public void onServiceFound(NsdServiceInfo info) {
                synchronized (toResolve) { toResolve.add(info); }
                resolveNext(app);
            }
            @Override public void onServiceLost(NsdServiceInfo info) {}
            @Override public void onDiscoveryStopped(String serviceType) {}
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {}
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
        };
    }

    /**
     * Services awaiting resolution and whether a resolve is in flight, both guarded by toResolve's
     * own monitor rather than the class lock.
     */
    private static final ArrayDeque<NsdServiceInfo> toResolve = new ArrayDeque<>();
    private static boolean resolving;

    /**
     * Resolve one service at a time; found services wait in toResolve.
     */
    private static void resolveNext(final Context app) {
        final NsdServiceInfo info;
        synchronized (toResolve) {
            // Checking the flag and taking the item under one lock means two onServiceFound
            // callbacks cannot both start a resolve.
            if (resolving || toResolve.isEmpty() || nsd == null) return;
            resolving = true;
            info = toResolve.poll();
        }
        // Both outcomes go through done(), which clears the flag and pulls the next queued
        // service, so a failed resolve does not stall the queue.
        nsd.resolveService(info, new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo info, int errorCode) { done(); }
            @Override public void onServiceResolved(NsdServiceInfo resolved) {
                InetAddress host = resolved.getHost();
                // Services hosted elsewhere on the network are still consumed but change nothing.
                if (isThisDevice(host)) {
                    String type = resolved.getServiceType();
                    // The type is matched on the substring pairing; every other service resolved
                    // here is treated as the connect service.
                    if (type != null && type.contains("pairing")) {
                        // Finding the pairing port is what brings up the code note and moves the
                        // stage to code.
                        pairPort = resolved.getPort();
                        postCodeNote(app);
                        setState(app, "code", "");
                    } else {
                        // The connect port is always recorded for onCode to use later, but Termux
                        // runs from here only when a reapply is waiting.
                        connectPort = resolved.getPort();
                        // Checked under the lock the timeout takes, so only one of them goes on.
                        boolean go;
                        synchronized (AdbSetup.class) {
                            go = reapplying;
                            reapplying = false;
                            if (go) stopDiscovery();
                        }
                        // Example: a connect port of 37123 gives the command ellavik-adb reapply
                        // 37123.
                        if (go) runTermux(app, "ellavik-adb reapply " + connectPort);
                    }
                }
                done();
            }
            private void done() {
                synchronized (toResolve) { resolving = false; }
                resolveNext(app);
            }
        });
    }

    /**
     * Only accept a service whose host is this device; pairing with another
     * device's adbd would be wrong.
     */
    private static boolean isThisDevice(InetAddress host) {
        // A loopback host counts at once; otherwise the host must equal an address on one of this
        // device's network interfaces, and any error while listing them, including a null list,
        // counts as not this device.
        if (host == null) return false;
        if (host.isLoopbackAddress()) return true;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (a.equals(host)) return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    // ------------------------------------------------------------------
    // The pairing-code note
    // ------------------------------------------------------------------

    private static NotificationManager channel(Context c) {
        // Called before every post; on Android 8 and later the channel must exist before notify,
        // and creating an existing channel again does not fail.
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                new NotificationChannel(CHANNEL, text(c, "channel", "Device setup"), NotificationManager.IMPORTANCE_HIGH)
            );
        }
        return nm;
    }

    /**
     * A notification with an inline reply. The reply is how the pairing code
     * reaches us.
     */
    private static void postCodeNote(Context c) {
        NotificationManager nm = channel(c);
        if (nm == null) return;

        // The key must match KEY_CODE, which AdbReceiver reads the reply from.
        RemoteInput input = new RemoteInput.Builder(KEY_CODE)
            .setLabel(text(c, "codeHint", "Pairing code"))
            .build();

        // FLAG_MUTABLE: the system has to write the reply into the extras, so a
        // mutable intent is the whole point here.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // FLAG_UPDATE_CURRENT refreshes the existing reply PendingIntent for this action and
        // request code instead of keeping an old one.
        PendingIntent reply = PendingIntent.getBroadcast(
            c, 0, new Intent(c, AdbReceiver.class).setAction(ACTION_REPLY), flags
        );

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
            R.drawable.ic_notification, text(c, "codeAction", "Enter code"), reply
        ).addRemoteInput(input).build();

        // Posted under NOTE_ID so it replaces any earlier setup note; setOnlyAlertOnce stops
        // repeat posts from alerting again while it is showing.
        nm.notify(NOTE_ID, new NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(text(c, "codeTitle", "Enter the pairing code"))
            .setContentText(text(c, "codeText", "Type the six-digit code from Wireless debugging here."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setOnlyAlertOnce(true)
            .addAction(action)
            .build());
    }

    /**
     * Used for progress, success and failure; BigTextStyle lets long script output expand instead
     * of being cut to one line.
     */
    private static void postPlainNote(Context c, String title, String body) {
        NotificationManager nm = channel(c);
        if (nm == null) return;
        nm.notify(NOTE_ID, new NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setOnlyAlertOnce(true)
            .build());
    }

    // ------------------------------------------------------------------
    // Running the pairing script inside Termux
    // ------------------------------------------------------------------

    static final String TERMUX_BASH = "/data/data/com.termux/files/usr/bin/bash";

    /**
     * Called with the code as soon as it is typed. The code becomes part of a
     * shell command, so anything that is not a digit is dropped rather than
     * quoted.
     */
    static void onCode(Context ctx, String code) {
        Context c = ctx.getApplicationContext();
        // Example: a reply of 123 456 becomes 123456, while a reply with no digits becomes empty
        // and fails.
        String clean = code == null ? "" : code.replaceAll("[^0-9]", "");
        // pairPort of 0 means the pairing service was never resolved or start() reset it, so the
        // code has nothing to go with.
        if (clean.isEmpty() || pairPort == 0) {
            fail(c, text(c, "noPairing", "The pairing dialog is gone. Open it again and start over."));
            return;
        }
        if (connectPort == 0) {
            fail(c, text(c, "noConnect", "Wireless debugging's connect port was not found. Is Wireless debugging on?"));
            return;
        }
        postPlainNote(c, text(c, "runningTitle", "Setting up…"), "");
        // Example: pairing port 41234, code 123456 and connect port 37123 give ellavik-adb setup
        // 41234 123456 37123.
        runTermux(c, "ellavik-adb setup " + pairPort + " " + clean + " " + connectPort);
    }

    private static void runTermux(Context c, String command) {
        // The stage becomes running before the intent is sent; a send failure then turns it into
        // failed.
        setState(c, "running", "");

        // RunCommandService runs bash -lc with the command in the background; -l makes it a login
        // shell, so its startup files are read before ellavik-adb runs.
        Intent run = new Intent()
            .setClassName("com.termux", "com.termux.app.RunCommandService")
            .setAction("com.termux.RUN_COMMAND")
            .putExtra("com.termux.RUN_COMMAND_PATH", TERMUX_BASH)
            .putExtra("com.termux.RUN_COMMAND_ARGUMENTS", new String[] { "-lc", command })
            .putExtra("com.termux.RUN_COMMAND_BACKGROUND", true)
            .putExtra("com.termux.RUN_COMMAND_LABEL", "Ellavik: ADB setup");

        // The result PendingIntent is mutable on Android 12 and later because Termux fills in the
        // result bundle extra that onResult reads; request code 1 keeps it apart from the reply
        // intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        run.putExtra("com.termux.RUN_COMMAND_PENDING_INTENT", PendingIntent.getBroadcast(
            c, 1, new Intent(c, AdbReceiver.class).setAction(ACTION_RESULT), flags
        ));

        try {
            // Android 8 and later need startForegroundService here; a thrown refusal, such as a
            // SecurityException without the permission, becomes a failed state with the
            // exception's message appended.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(run);
            else c.startService(run);
        } catch (Exception e) {
            fail(c, text(c, "noTermux", "Termux did not take the command: ") + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // The script's result, fired by RunCommandService when it exits
    // ------------------------------------------------------------------

    /**
     * Turns the script's output and exit code into the final state and note.
     */
    static void onResult(Context ctx, Bundle result) {
        Context c = ctx.getApplicationContext();

        // A null bundle reads as empty output and exit code -1, which counts as failure.
        String out = result == null ? "" : result.getString("com.termux.PLUGIN_RESULT_BUNDLE_STDOUT", "");
        String err = result == null ? "" : result.getString("com.termux.PLUGIN_RESULT_BUNDLE_ERRMSG", "");
        int code = result == null ? -1 : result.getInt("com.termux.PLUGIN_RESULT_BUNDLE_EXIT_CODE", -1);

        if (out == null) out = "";
        out = out.trim();
        // Error text follows the trimmed stdout on its own line; stdout "paired\n" and errmsg
        // "timeout" give "paired", a newline, then "timeout".
        if (err != null && !err.isEmpty()) out = (out.isEmpty() ? "" : out + "\n") + err;

        // Discovery ends whatever the outcome, under the class lock the other stopDiscovery
        // callers hold.
        synchronized (AdbSetup.class) {
            stopDiscovery();
        }

        // Only an exit code of exactly 0 marks the setup applied; at records when the run
        // finished.
        prefs(c).edit()
            .putBoolean("applied", code == 0)
            .putLong("at", System.currentTimeMillis())
            .apply();

        if (code == 0) {
            postPlainNote(c, text(c, "doneTitle", "Done"), text(c, "doneText", "You can switch Wireless debugging off again."));
            setState(c, "done", out);
        } else {
            postPlainNote(c, text(c, "failedTitle", "Setup did not finish"), out);
            setState(c, "failed", out);
        }
    }

    /**
     * Shared by onCode and runTermux: the message goes both into the note and into the failed
     * detail.
     */
    private static void fail(Context c, String detail) {
        postPlainNote(c, text(c, "failedTitle", "Setup did not finish"), detail);
        setState(c, "failed", detail);
    }

    /** Whether the last script run exited cleanly. */
    static boolean applied(Context c) { return prefs(c).getBoolean("applied", false); }

}
