package com.ellavik.app.speech;

import android.content.Context;
import android.util.Log;

import com.ellavik.app.NotifyService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Posts an alert from the phone when its Microsoft voice is refused, keeps falling back, or
 * works again. All alerts share one stable id.
 */
final class VoiceAlerts {
    static final String ID = "edge-voice-phone";
    private static final String TAG = "EllavikVoiceAlerts";

    private VoiceAlerts() {}

    /**
     * One daemon thread keeps alerts in call order and never holds the process open.
     */
    private static final ExecutorService SEND =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "voice-alerts");
                t.setDaemon(true);
                return t;
            });

    /** The level last sent; cleared when a send fails. */
    private static volatile String told;

    private static final String FIX =
            "Microsoft is refusing the phone's Natasha request: update TOKEN/CHROMIUM (and the "
            + "Sec-MS-GEC recipe if it changed) in ellavik-app speech/EdgeVoice.java to match "
            + "edge-tts's constants.py and drm.py, push, and install the CI build on p8a.";

    /** A Natasha attempt on the phone that fell back to Google. A refusal is sent as "needs"
     * with one confirmation; anything else as "warn" with three. */
    static void fellBack(Context context, Throwable failure) {
        if (EdgeVoice.refused(failure)) {
            send(context, "needs", "Natasha is failing on the phone",
                    "Microsoft refused the phone's request (" + failure.getMessage()
                    + "), so replies are in Google's voice.", 1);
        } else {
            send(context, "warn", "Natasha keeps falling back on the phone",
                    "Microsoft was too slow or unreachable (" + failure + ") three times running; "
                    + "those sentences were in Google's voice.", 3);
        }
    }

    /** Natasha worked; sent unless "ok" is already the last level told. */
    static void worked(Context context) {
        // Only ok is skipped as a repeat; needs and warn are sent on every call.
        if ("ok".equals(told)) return;
        send(context, "ok", "Natasha works on the phone",
                "Microsoft answered the phone's request.", 1);
    }

    private static void send(Context context, String level, String title, String detail,
                             int confirm) {
        // Set before the send, so a second worked() right away is skipped; the worker clears it
        // when the send fails so a later call tries again.
        told = level;
        // The application context outlives the caller, which matters because the send runs later
        // on the worker.
        Context app = context.getApplicationContext();
        SEND.execute(() -> {
            NotifyService.Creds creds = NotifyService.creds(app);
            if (creds == null) return; // no credentials, nowhere to send
            HttpURLConnection c = null;
            try {
                JSONObject body = new JSONObject();
                body.put("id", ID);
                body.put("level", level);
                body.put("title", title);
                body.put("detail", detail);
                body.put("host", "p8a");
                body.put("confirm", confirm);
                // Only a problem level carries the instructions text.
                if (!"ok".equals(level)) body.put("fix", FIX);
                c = (HttpURLConnection) new URL(creds.base + "/alerts").openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(10000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Authorization", "Bearer " + creds.token);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = c.getResponseCode();
                // Any 3xx, 4xx or 5xx answer counts as not accepted.
                if (code >= 300) {
                    // Not accepted, so the next identical alert must try again rather than be
                    // skipped as a repeat.
                    Log.w(TAG, "alert " + level + " answered " + code);
                    told = null;
                }
            } catch (Exception e) {
                Log.w(TAG, "alert " + level + " not sent: " + e);
                told = null;
            } finally {
                if (c != null) c.disconnect();
            }
        });
    }
}
