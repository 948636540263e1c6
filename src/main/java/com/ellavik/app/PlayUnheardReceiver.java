package com.ellavik.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Plays the replies not yet heard in one session. The action sends
 * {@code replay-unheard} with the session; a server that does not know the action
 * gets a plain {@code replay} instead.
 */
public class PlayUnheardReceiver extends BroadcastReceiver {

    static final String ACTION = "com.ellavik.app.PLAY_UNHEARD";

    private static final String TAG = "EllavikPlayUnheard";
    private static final String X_SESSION = "session";
    private static final String X_SERVER = "server";
    private static final ExecutorService SEND = Executors.newSingleThreadExecutor();

    /** Extras do not tell PendingIntents apart, so the request code is derived from
     *  the server and session. */
    static PendingIntent intent(Context c, String session, String server) {
        Intent i = new Intent(c, PlayUnheardReceiver.class)
                .setAction(ACTION)
                .putExtra(X_SESSION, session)
                .putExtra(X_SERVER, server == null ? "" : server);
        // A null server and "" give the same code and extra, so they name the same PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras on a match, and a mutability flag is required
        // from Android 12 on.
        return PendingIntent.getBroadcast(c,
                ("play|" + (server == null ? "" : server) + "|" + session).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        Context app = context.getApplicationContext();
        String session = intent.getStringExtra(X_SESSION);
        String server = intent.getStringExtra(X_SERVER);
        // Without a session there is nothing to replay, so the broadcast is dropped.
        if (session == null || session.isEmpty()) return;
        final String host = server == null ? "" : server;
        // goAsync keeps the broadcast alive while the request runs on SEND. finish() in finally
        // releases it on every path, including failure.
        final PendingResult pending = goAsync();
        SEND.execute(() -> {
            try {
                play(app, host, session);
            } finally {
                pending.finish();
            }
        });
    }

    private static void play(Context app, String server, String session) {
        String failure = null;
        try {
            PhoneAsk.Reply r = send(app, server, "replay-unheard", session);
            // A server that does not know the action answers 400 "unknown action";
            // ask it for a plain replay instead.
            if (r.status == 400 && "unknown action".equals(error(r))) {
                r = send(app, server, "replay", session);
            }
            // A 200 may still carry the server's reason for failing; keep it so the
            // user sees that rather than the default phrase.
            String reason = r.status == 200 ? error(r) : null;
            if (r.status == 200 && reason == null) {
                // Only a clean 200 withdraws the notification. Every failure leaves it in place.
                NotifyService.withdraw(app, session);
                return;
            }
            // A reason is kept only from a 200 reply, so any other status shows the default
            // phrase.
            Log.w(TAG, "replay-unheard: HTTP " + r.status + " " + error(r));
            failure = reason;
        } catch (Exception e) {
            // An exception leaves failure null, which also shows the default phrase.
            Log.w(TAG, "replay-unheard not sent: " + e);
        }
        final String message = failure != null && !failure.isEmpty()
                ? failure : Lang.str(app, R.string.notify_play_failed);
        // A Toast needs a looper thread, and SEND has none.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(app, message, Toast.LENGTH_LONG).show());
    }

    private static PhoneAsk.Reply send(Context app, String server, String action, String session)
            throws Exception {
        JSONObject body = new JSONObject()
                .put("action", action)
                .put("arg", 1)
                .put("session", session);
        return PhoneAsk.post(app, server, "/speech/ctl", "application/json",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The server's reason, if it stated one; {@code null} on anything it did not. */
    private static String error(PhoneAsk.Reply r) {
        if (r.body == null) return null;
        try {
            JSONObject j = new JSONObject(r.body);
            // A body that is not JSON, or has no "error", gives null.
            return j.has("error") ? j.optString("error") : null;
        } catch (Exception e) {
            return null;
        }
    }
}
