package com.ellavik.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The phone's half of the ask/answer contract: notification actions for a
 * question, and the calls that send the answer back to the paired agent.
 */
final class PhoneAsk {
    private PhoneAsk() {}

    private static final String TAG = "EllavikPhoneAsk";

    static final String ACTION_DENY = "com.ellavik.app.PHONE_DENY";

    // Extra keys for the question, read by PhoneAskActivity (allow) and
    // PhoneAskReceiver (deny).
    static final String X_ID = "id";
    static final String X_KIND = "kind";
    static final String X_WHY = "why";
    static final String X_UNTIL = "until";
    // The pairing a notification belongs to, carried in the intent.
    static final String X_SERVER = "server";

    /** Per-question tag. */
    static String tag(String id) {
        return "phone:" + id;
    }

    /** Tag scoped to the pairing when one is known. */
    static String tag(String server, String id) {
        // A null or empty server falls back to "phone:" + id, so the overloads without a server
        // and calls with an empty server share one tag.
        return server == null || server.isEmpty() ? tag(id) : "phone@" + server + ":" + id;
    }

    /** The "Allow" button: opens the on-device form where the decision is made. */
    static PendingIntent allow(Context ctx, String id, String kind, String why, long until) {
        return allow(ctx, "", id, kind, why, until);
    }

    static PendingIntent allow(Context ctx, String server, String id,
                               String kind, String why, long until) {
        Intent i = new Intent(ctx, PhoneAskActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(X_ID, id).putExtra(X_KIND, kind).putExtra(X_WHY, why)
            .putExtra(X_UNTIL, until).putExtra(X_SERVER, server == null ? "" : server);
        // PendingIntent matching ignores extras, so each question and pairing gets its own request
        // code. That keeps FLAG_UPDATE_CURRENT from overwriting another question's extras. For
        // example, "allow:phone:7".hashCode().
        return PendingIntent.getActivity(
            ctx, ("allow:" + tag(server, id)).hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The "Deny" button: refuse without launching the form. */
    static PendingIntent deny(Context ctx, String id) {
        return deny(ctx, "", id);
    }

    static PendingIntent deny(Context ctx, String server, String id) {
        Intent i = new Intent(ctx, PhoneAskReceiver.class)
            .setAction(ACTION_DENY)
            .putExtra(X_ID, id).putExtra(X_SERVER, server == null ? "" : server);
        // The "deny:" prefix keeps this request code apart from the allow code for the same
        // question.
        return PendingIntent.getBroadcast(
            ctx, ("deny:" + tag(server, id)).hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void takeDown(Context ctx, String id) {
        takeDown(ctx, "", id);
    }

    static void takeDown(Context ctx, String server, String id) {
        // Cancels only a notification posted under exactly this tag, so the server must match the
        // one used when posting.
        NotificationManagerCompat.from(ctx)
            .cancel(tag(server, id), NotifyService.ASK_ID);
    }

    /**
     * Send one answer. Returns the HTTP status, or -1 when it could not be sent.
     */
    static int answer(Context ctx, String id, String decision, JSONObject result) {
        return answer(ctx, "", id, decision, result);
    }

    /**
     * Returns the HTTP status as sent back, including error codes. Returns -1 for any failure to
     * send, including "not paired".
     */
    static int answer(Context ctx, String server, String id, String decision, JSONObject result) {
        try {
            JSONObject body = new JSONObject();
            body.put("id", id);
            body.put("decision", decision);
            // The result key is left out entirely when result is null.
            if (result != null) body.put("result", result);
            return post(ctx, server, "/phone/answer", "application/json",
                body.toString().getBytes(StandardCharsets.UTF_8)).status;
        } catch (Exception e) {
            Log.w(TAG, "answer not sent: " + e);
            return -1;
        }
    }

    /**
     * Upload a photo, return the path the server stored it under, or null.
     */
    static String upload(Context ctx, File src, String name) {
        return upload(ctx, "", src, name);
    }

    /**
     * Reads the whole file into memory. Returns null on a non-200 status, a missing body, an empty
     * or absent path, or any exception.
     */
    static String upload(Context ctx, String server, File src, String name) {
        try {
            byte[] bytes;
            try (InputStream in = new FileInputStream(src)) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
                bytes = b.toByteArray();
            }
            // The name is URL-encoded so it stays a single query value.
            Reply r = post(ctx, server, "/upload?name=" + URLEncoder.encode(name, "UTF-8"),
                "application/octet-stream", bytes);
            if (r.status != 200 || r.body == null) return null;
            String path = new JSONObject(r.body).optString("path", "");
            return path.isEmpty() ? null : path;
        } catch (Exception e) {
            Log.w(TAG, "photo not uploaded: " + e);
            return null;
        }
    }

    /** HTTP status and body of a POST. */
    static final class Reply {
        final int status;
        final String body;
        Reply(int status, String body) { this.status = status; this.body = body; }
    }

    static Reply post(Context ctx, String path, String contentType, byte[] body) throws Exception {
        return post(ctx, "", path, contentType, body);
    }

    /**
     * POST to a pairing's agent, returning the HTTP status and the body.
     * Reads the error stream on error codes, so a refusal is told apart from
     * a dropped connection (which throws).
     */
    static Reply post(Context ctx, String server, String path, String contentType, byte[] body) throws Exception {
        NotifyService.Creds c = NotifyService.credsFor(ctx, server);
        // answer and upload catch this and report it as -1 or null.
        if (c == null) throw new IllegalStateException("not paired");
        HttpURLConnection conn = (HttpURLConnection) new URL(c.base + path).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Sends a Content-Length header and streams the body without buffering it. The byte
            // count must match exactly what is written below.
            conn.setFixedLengthStreamingMode(body.length);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Authorization", "Bearer " + c.token);
            try (OutputStream os = conn.getOutputStream()) { os.write(body); }
            int status = conn.getResponseCode();
            // getErrorStream can be null when there is no error body. The Reply body is then null.
            InputStream s = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = null;
            if (s != null) try (s; ByteArrayOutputStream b = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = s.read(buf)) > 0;) b.write(buf, 0, n);
                text = b.toString("UTF-8");
            }
            return new Reply(status, text);
        } finally {
            // Runs even when the write or the read throws.
            conn.disconnect();
        }
    }
}
