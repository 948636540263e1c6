/*
 * Foreground service that runs one long-polling Listener thread per paired server and turns each
 * /ticket answer into notifications, speech frames and widget state. The pairings live in the
 * "notify" preferences, so the static helpers work without a running service: pair stores them,
 * then start either starts the service or stops it when nothing is paired. Each onStartCommand
 * reposts the status notification, runs sync to stop and start listeners against the stored
 * pairings, and syncs location sharing. The listeners map is guarded by the service's monitor, and
 * each Listener's flags are volatile because its own thread and the service both read them.
 */
package com.ellavik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ellavik.app.speech.SpeechFrames;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's link to the servers it is paired with. It keeps the pairings, runs one listener per
 * server that long-polls the server's /ticket and turns what arrives into the phone's asks, alerts
 * and session notifications, and runs location sharing for the primary server.
 *
 * <p>The pairings are stored, so receivers and worker threads read them without the service.
 */
public class NotifyService extends Service {
    private static final String TAG = "EllavikNotify";
    private static final String PREFS = "notify";
    /**
     * This extra tells onStartCommand to cut short the waiting poll of every existing listener.
     */
    private static final String X_ASK_CHANGED = "askChanged";
    static final String CHANNEL_STATUS = "notify-status";
    static final String CHANNEL_ASKS = "asks";
    static final String CHANNEL_ALERTS = "alerts";
    static final String CHANNEL_SESSIONS = "sessions";
    /**
     * Asks, alerts and sessions each share one id and are told apart by tag, so a cancel needs the
     * tag and the id together.
     */
    static final int STATUS_ID = 5918980;
    static final int ASK_ID = 5918982;
    static final int ALERT_ID = 5918983;
    static final int SESSION_ID = 5918984;

    /** A pairing: the server's origin and its bearer token. */
    public static final class Creds {
        public final String base;
        public final String token;

        Creds(String base, String token) {
            this.base = base;
            this.token = token;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The primary pairing, or null. */
    public static Creds creds(Context c) {
        // Both values must be non-empty; if either is empty, the primary counts as unpaired.
        String base = prefs(c).getString("base", ""), token = prefs(c).getString("token", "");
        return base.isEmpty() || token.isEmpty() ? null : new Creds(base, token);
    }

    /** The pairing kept under a server key, "" for the primary; null when unknown. */
    static Creds credsFor(Context c, String server) {
        // A null or "" key means the primary.
        if (server == null || server.isEmpty()) return creds(c);
        Siblings.Server s = Siblings.find(others(c), server);
        return s == null ? null : new Creds(s.base, s.token);
    }

    /** The other paired servers, as the web layer handed them over. */
    static List<Siblings.Server> others(Context c) {
        List<Siblings.Server> out = new ArrayList<>();
        try {
            // The servers are stored as one JSON array string; a missing entry reads as "[]".
            JSONArray a = new JSONArray(prefs(c).getString("servers", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new Siblings.Server(o.optString("key"), o.optString("base"), o.optString("token"), o.optString("name")));
            }
        } catch (Exception e) {
            Log.w(TAG, "unreadable servers: " + e);
        }
        return out;
    }

    /** Stores the pairings the web layer hands over and brings the listeners in line with them. */
    static void pair(Context c, String base, String token, JSONArray servers, Collection<String> removed) {
        // commit writes before returning, so the reads in start and sync see the new pairings. The
        // base is trimmed and passed through Siblings.strip, and the removed keys are copied into
        // a new set.
        prefs(c).edit()
            .putString("base", Siblings.strip(base == null ? "" : base.trim()))
            .putString("token", token == null ? "" : token)
            .putString("servers", servers == null ? "[]" : servers.toString())
            .putStringSet("removed", new HashSet<>(removed))
            .commit();
        start(c, false);
    }

    /** Starts the service while any pairing exists, and stops it once none does. */
    static void start(Context c, boolean askChanged) {
        Intent i = new Intent(c, NotifyService.class).putExtra(X_ASK_CHANGED, askChanged);
        // startForegroundService obliges the service to call startForeground soon, which
        // onStartCommand does first.
        if (creds(c) == null && others(c).isEmpty()) c.stopService(i);
        else ContextCompat.startForegroundService(c, i);
    }

    /** Takes a session's notification down. */
    static void withdraw(Context c, String session) {
        NotificationManagerCompat.from(c).cancel(NotifyRules.tag(session), SESSION_ID);
    }

    /** The app's channels that exist take their names in the current language. */
    static void renameChannels(Context c) {
        Lang.renameChannel(c, CHANNEL_STATUS, R.string.channel_status);
        Lang.renameChannel(c, CHANNEL_ASKS, R.string.channel_asks);
        Lang.renameChannel(c, CHANNEL_ALERTS, R.string.channel_alerts);
        Lang.renameChannel(c, CHANNEL_SESSIONS, R.string.channel_sessions);
    }

    /** A location switch changed: sharing follows it, and an ask switch re-announces the kinds. */
    static void locationChanged(Context c, boolean askChanged) {
        // Location sharing is synced on every onStartCommand, so restarting is enough.
        start(c, askChanged);
    }

    /**
     * Keyed by server identity; the insertion order fixes the order of names on the status line.
     */
    private final Map<String, Listener> listeners = new LinkedHashMap<>();
    private PhoneLocation.Share share;

    @Override
    public void onCreate() {
        super.onCreate();
        share = new PhoneLocation.Share(this);
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channels exist only from Android O on; older versions post without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_STATUS,
                Lang.str(this, R.string.channel_status), NotificationManager.IMPORTANCE_MIN));
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ASKS,
                Lang.str(this, R.string.channel_asks), NotificationManager.IMPORTANCE_HIGH));
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ALERTS,
                Lang.str(this, R.string.channel_alerts), NotificationManager.IMPORTANCE_DEFAULT));
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_SESSIONS,
                Lang.str(this, R.string.channel_sessions), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, including restarts of a service that is already
        // running.
        startForeground(STATUS_ID, notifyStatus());
        // A sticky restart delivers a null intent, which counts as no ask change.
        sync(intent != null && intent.getBooleanExtra(X_ASK_CHANGED, false));
        share.sync();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Same monitor as the synchronized sync and notifyStatus, so the map is not cleared while
        // they walk it.
        synchronized (this) {
            for (Listener l : listeners.values()) l.stop();
            listeners.clear();
        }
        share.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** One listener for the primary and one for each wanted other server, as Siblings plans. */
    private synchronized void sync(boolean askChanged) {
        // The primary is kept under the key "", and keys maps each server's identity to the key
        // its answers go back under.
        Creds primary = creds(this);
        Map<String, String> keys = new LinkedHashMap<>();
        List<Siblings.Server> wanted = new ArrayList<>();
        if (primary != null) {
            Siblings.Server p = new Siblings.Server("", primary.base, primary.token, "");
            wanted.add(p);
            keys.put(p.identity(), "");
        }
        Set<String> removed = prefs(this).getStringSet("removed", new HashSet<>());
        // Siblings.wanted picks which other servers get a listener, given the primary's base (null
        // when unpaired) and the removed keys.
        for (Siblings.Server s : Siblings.wanted(others(this), primary == null ? null : primary.base, removed)) {
            wanted.add(s);
            keys.put(s.identity(), s.key);
        }
        // The plan compares the identities now listened to with the wanted servers, giving those
        // to stop and those to start.
        Siblings.Plan plan = Siblings.plan(new ArrayList<>(listeners.keySet()), wanted);
        for (String id : plan.stop) {
            Listener l = listeners.remove(id);
            l.stop();
            // The primary's speech runs on SpeechFrames' static channels, so only another server's
            // channel is forgotten by key.
            if (!l.key.isEmpty()) SpeechFrames.forgetSpeech(l.key);
            // A stopped server's off flag is set here and cleared when a listener for its key
            // starts again.
            prefs(this).edit().putBoolean(Siblings.offKey(l.key), true).apply();
        }
        // Only listeners already running are woken; the new ones below read the current kinds on
        // their first poll anyway.
        if (askChanged) for (Listener l : listeners.values()) l.again();
        for (Siblings.Server s : plan.start) {
            Listener l = new Listener(keys.get(s.identity()), s);
            listeners.put(s.identity(), l);
            prefs(this).edit().remove(Siblings.offKey(l.key)).apply();
            l.thread.start();
        }
        notifyStatus();
    }

    // ---- the tray -------------------------------------------------------------------------

    /** The connection's own line: the servers listened to, and those that need pairing again. */
    private Notification status(List<String> online, List<String> lost, List<Siblings.Server> broken) {
        // The needs-pairing text is added only when some server refused.
        String needs = lost.isEmpty() ? "" : Lang.str(this, R.string.notify_needs_pairing, Siblings.joinNames(lost));
        // With no route to re-pair, the status notification opens the app at "/".
        String route = Siblings.pairingRoute(broken);
        return new NotificationCompat.Builder(this, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(Lang.str(this, R.string.app_name))
            .setContentText(Siblings.withNeedsPairing(Siblings.joinNames(online), needs))
            .setContentIntent(open(this, route == null ? "/" : route))
            .setOngoing(true)
            .setSilent(true)
            .build();
    }

    /** Shows the links' state on the status line and the widgets. */
    private synchronized Notification notifyStatus() {
        // needsPairing outranks online: a refused server counts as lost, and any other is online
        // or away.
        List<String> online = new ArrayList<>(), away = new ArrayList<>(), lost = new ArrayList<>();
        List<Siblings.Server> broken = new ArrayList<>();
        for (Listener l : listeners.values()) {
            if (l.needsPairing) {
                lost.add(l.server.label());
                broken.add(l.server);
            } else {
                (l.online ? online : away).add(l.server.label());
            }
        }
        Notification n = status(online, lost, broken);
        NotificationManagerCompat.from(this).notify(STATUS_ID, n);
        // The widgets get whether any server answers, plus the names away and the names lost.
        WidgetState.links(this, !online.isEmpty(), away, lost);
        return n;
    }

    /** Opens the app on an in-app route, through MainActivity's OPEN_THREAD. */
    static PendingIntent open(Context c, String route) {
        // SINGLE_TOP sends the intent to a running MainActivity's onNewIntent instead of a new
        // instance.
        Intent i = new Intent(c, MainActivity.class).setAction(MainActivity.OPEN_THREAD).putExtra("route", route)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the route's hash, so different routes keep separate PendingIntents,
        // and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        return PendingIntent.getActivity(c, ("open|" + route).hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void postAsk(String key, JSONObject ask) {
        String id = ask.optString("id"), kind = ask.optString("kind"), why = ask.optString("why");
        long until = ask.optLong("until");
        // Any kind other than photo or dnd gets the location title.
        int title = "photo".equals(kind) ? R.string.ask_photo_title
            : "dnd".equals(kind) ? R.string.ask_dnd_title : R.string.ask_location_title;
        // The tag comes from the server key and ask id, so an ask with the same tag replaces its
        // earlier notification.
        NotificationManagerCompat.from(this).notify(PhoneAsk.tag(key, id), ASK_ID,
            new NotificationCompat.Builder(this, CHANNEL_ASKS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(Lang.str(this, title))
                .setContentText(why)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(why))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(0, Lang.str(this, R.string.notify_allow), PhoneAsk.allow(this, key, id, kind, why, until))
                .addAction(0, Lang.str(this, R.string.notify_deny), PhoneAsk.deny(this, key, id))
                .build());
    }

    private void postAlert(Siblings.Server server, JSONObject alert) {
        String tag = Siblings.alertTag(server, alert.optString("id"));
        // An "ok" level clears the earlier alert with the same tag instead of posting one.
        if ("ok".equals(alert.optString("level"))) {
            NotificationManagerCompat.from(this).cancel(tag, ALERT_ID);
            return;
        }
        String detail = alert.optString("detail"), fix = alert.optString("fix");
        // When the alert carries no host, the server's label is shown instead, and any fix text
        // follows the detail after a blank line in the expanded view.
        NotificationManagerCompat.from(this).notify(tag, ALERT_ID,
            new NotificationCompat.Builder(this, CHANNEL_ALERTS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(alert.optString("title"))
                .setContentText(detail)
                .setSubText(alert.optString("host", server.label()))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(fix.isEmpty() ? detail : detail + "\n\n" + fix))
                .build());
    }

    private void postSession(String key, NotifyRules.Row row) {
        // A row's at of 0 shows the current time. A tap opens the session's thread on this
        // server's key, and Play hands the session and key to PlayUnheardReceiver.
        NotificationManagerCompat.from(this).notify(NotifyRules.tag(row.session), SESSION_ID,
            new NotificationCompat.Builder(this, CHANNEL_SESSIONS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(row.title.isEmpty() ? Lang.str(this, R.string.widget_untitled) : row.title)
                .setContentText(WidgetText.clean(row.text))
                .setWhen(row.at > 0 ? row.at : System.currentTimeMillis())
                .setContentIntent(open(this, Siblings.threadRoute(row.session, key)))
                .setAutoCancel(true)
                .addAction(0, Lang.str(this, R.string.notify_play), PlayUnheardReceiver.intent(this, row.session, key))
                .build());
    }

    // ---- one server's /ticket ---------------------------------------------------------------

    /**
     * Long-polls one server's /ticket: each answer carries what is new since the cursor it was
     * asked with, and the cursor to ask with next.
     */
    private final class Listener implements Runnable {
        /** The key answers go back under: "" for the primary. */
        final String key;
        /**
         * online and needsPairing are read by notifyStatus from other threads. connection is held
         * so that stop and again, called from the service, can break a blocking read.
         */
        final Siblings.Server server;
        final Thread thread;
        volatile boolean online;
        volatile boolean needsPairing;
        private volatile boolean stopped;
        private volatile boolean again;
        private volatile HttpURLConnection connection;
        /**
         * lastRows is only touched on this listener's thread, in deliver.
         */
        private List<NotifyRules.Row> lastRows = new ArrayList<>();

        Listener(String key, Siblings.Server server) {
            this.key = key;
            this.server = server;
            thread = new Thread(this, "ellavik-ticket");
            // A daemon thread does not keep the process from exiting.
            thread.setDaemon(true);
        }

        void stop() {
            stopped = true;
            // The interrupt ends a backoff sleep, and the disconnect ends a poll blocked on the
            // network.
            thread.interrupt();
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        /** Ends the waiting poll, so the next one goes out at once with what changed. */
        void again() {
            // The flag is set before the disconnect, so run and poll already see it when the
            // resulting exception arrives.
            again = true;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        @Override
        public void run() {
            // Failures wait 1s, then 2s, 4s and so on, capped at 60s; one success resets the wait
            // to 1s.
            long backoff = 1000;
            while (!stopped) {
                long pause = 0;
                try {
                    poll();
                    // After a successful poll the next one goes out at once, so the server's
                    // long-poll sets the pace.
                    backoff = 1000;
                } catch (Exception e) {
                    if (stopped) break;
                    // A poll cut short by again is retried at once, with no log, pause or growth
                    // of the backoff.
                    if (again) {
                        again = false;
                        continue;
                    }
                    Log.w(TAG, server.base + "/ticket: " + e);
                    // A refused pairing waits a fixed 60s instead of the backoff.
                    pause = needsPairing ? 60000 : backoff;
                    backoff = Math.min(backoff * 2, 60000);
                }
                if (pause > 0) {
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                        // An interrupt here comes from stop, so the thread ends.
                        return;
                    }
                }
            }
        }

        private void poll() throws Exception {
            SharedPreferences p = prefs(NotifyService.this);
            // Siblings.cursor picks the after value from the stored cursor and the identity last
            // stored under this key's alerts_base entry.
            String after = Siblings.cursor(p.getString("alerts_base@" + server.key, null),
                p.getString(Siblings.cursorKey(server), null), server);
            boolean camera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            String kinds = LocationRules.kinds(camera, PhoneLocation.askable(NotifyService.this));
            // No frames are asked for while speech frames are unwanted. The primary asks with
            // SpeechFrames' own query, and any other server asks only for speech frames after its
            // own channel's position.
            String frames = !SpeechFrames.wanted(NotifyService.this) ? ""
                : key.isEmpty() ? SpeechFrames.query(NotifyService.this)
                : "&speech=frames&speech_after=" + speech().after(NotifyService.this);
            // kinds and after are URL-encoded; the frames part is already a query fragment and is
            // appended as it is.
            HttpURLConnection c = (HttpURLConnection) new URL(server.base + "/ticket?kinds=" + enc(kinds)
                + "&after=" + enc(after) + frames).openConnection();
            // The connection is published before the blocking calls, so stop and again can
            // disconnect it.
            connection = c;
            try {
                c.setConnectTimeout(10000);
                // The 90s read limit bounds one long poll; a timeout throws and takes the backoff
                // path.
                c.setReadTimeout(90000);
                c.setRequestProperty("Authorization", "Bearer " + server.token);
                int code = c.getResponseCode();
                boolean refused = code == 401 || code == 403;
                // linked runs only when the state changes. A 401 or 403 means needs pairing and
                // offline; any other response first counts as online.
                if (refused != needsPairing || online != !refused) {
                    needsPairing = refused;
                    linked(!refused);
                }
                if (refused) throw new IllegalStateException("HTTP " + code + ": needs pairing");
                if (code != 200) throw new IllegalStateException("HTTP " + code);
                JSONObject ticket = new JSONObject(read(c.getInputStream()));
                deliver(ticket);
                // The cursor is saved only after deliver returns, so a failed delivery asks again
                // from the old cursor. A ticket without "after" keeps the old cursor.
                p.edit().putString(Siblings.cursorKey(server), ticket.optString("after", after))
                    .putString("alerts_base@" + server.key, server.identity()).apply();
            } catch (Exception e) {
                // A disconnect caused by stop or again does not mark the server offline, so
                // deliberate restarts leave the status unchanged.
                if (online && !stopped && !again) linked(false);
                throw e;
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** This server's own speech channel; the primary's are SpeechFrames' static ones. */
        private SpeechFrames speech() {
            return SpeechFrames.speechFor(key, server.label());
        }

        /** The link came up or went down: the frame channels follow, and so does the status. */
        private void linked(boolean up) {
            online = up;
            // The primary's link drives all of SpeechFrames' static channels; any other server
            // drives only its own speech channel.
            if (key.isEmpty()) {
                if (up) SpeechFrames.connectedAll(server.base, server.token);
                else SpeechFrames.disconnectedAll();
            } else if (up) {
                speech().connected(server.base, server.token);
            } else {
                speech().disconnected();
            }
            // notifyStatus takes the service's monitor, so status updates from several listener
            // threads do not interleave.
            notifyStatus();
        }

        private void deliver(JSONObject ticket) {
            for (String channel : new String[] {"speech", "music", "handoff", "book"}) {
                Object f = ticket.opt(channel);
                // A channel may hold one frame object or an array of them; a single object is
                // wrapped into a one-item list.
                JSONArray list = f instanceof JSONArray ? (JSONArray) f : new JSONArray();
                if (f instanceof JSONObject) list.put(f);
                // Only the primary feeds all four channels. For any other server only "speech" is
                // fed, to its own channel, and the rest are dropped.
                SpeechFrames to = key.isEmpty() ? SpeechFrames.of(channel) : "speech".equals(channel) ? speech() : null;
                for (int i = 0; to != null && i < list.length(); i++) to.frame(NotifyService.this, list.optJSONObject(i).toString());
            }
            JSONArray asks = ticket.optJSONArray("asks");
            for (int i = 0; asks != null && i < asks.length(); i++) postAsk(key, asks.optJSONObject(i));
            JSONArray closed = ticket.optJSONArray("closed");
            // Closed ids take down this server's matching ask notifications.
            for (int i = 0; closed != null && i < closed.length(); i++) PhoneAsk.takeDown(NotifyService.this, key, closed.optString(i));
            JSONArray alerts = ticket.optJSONArray("alerts");
            for (int i = 0; alerts != null && i < alerts.length(); i++) {
                JSONObject a = alerts.optJSONObject(i);
                postAlert(server, a);
                // The host of each alert is stored under cursorWhoKey; with several alerts, the
                // last one wins.
                prefs(NotifyService.this).edit().putString(Siblings.cursorWhoKey(server), a.optString("host")).apply();
            }
            // Without a "sessions" key the tray and lastRows stay as they are, while an empty
            // array withdraws every session that was notifying.
            if (ticket.has("sessions")) {
                List<NotifyRules.Row> rows = WidgetText.ordered(NotifyRules.rows(ticket.optJSONArray("sessions")));
                NotifyRules.Plan plan = NotifyRules.plan(lastRows, rows);
                for (NotifyRules.Row r : plan.post) postSession(key, r);
                for (String session : plan.withdraw) withdraw(NotifyService.this, session);
                // A waiting turn the user has since answered, elsewhere too, is no longer asking.
                NotifyRules.Row answered = WidgetText.replied(rows, lastRows);
                if (answered != null) withdraw(NotifyService.this, answered.session);
                NotifyRules.Row latest = null;
                // The latest notifying row by at is kept; on equal at, the earlier row in order
                // wins.
                for (NotifyRules.Row r : rows) if (NotifyRules.notifies(r) && (latest == null || r.at > latest.at)) latest = r;
                // The widget's reply records this key, which AskWidget.open later uses to open the
                // right server's thread.
                if (latest != null) WidgetState.reply(NotifyService.this, key, latest);
                lastRows = rows;
            }
        }
    }

    private static String enc(String v) throws Exception {
        // Form encoding, so a space becomes "+".
        return URLEncoder.encode(v, "UTF-8");
    }

    private static String read(InputStream in) throws Exception {
        // Try-with-resources closes both the response stream and the buffer, even when reading
        // throws.
        try (in; ByteArrayOutputStream b = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            // Reading stops once read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }
}
