/*
 * Sends playback moves to the current speech server and falls back to a local action when the
 * server does not take them. routeSteps queues the work on the given executor. There, taken asks
 * the Source for a server, posts {"action", "arg"} through Http and accepts only a 200 whose JSON
 * has no "error" key. Every other outcome runs the local Runnable instead. speedNext is a separate
 * helper for stepping a speed value.
 */
package com.ellavik.app.speech;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * The phone's playback moves go to the speech server first, as POST /speech/ctl
 * {"action", "arg"}; only when no server takes a move does the phone make it itself.
 */
final class ServerCtl {

    /** A server's origin and bearer token. */
    static final class Server {
        final String base;
        final String token;

        Server(String base, String token) {
            this.base = base;
            this.token = token;
        }
    }

    /** An HTTP answer: its status and body. */
    static final class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Where the requests go. */
    interface Http {
        /**
         * Any exception is treated by taken as the server not taking the move.
         */
        Response post(String url, String token, String json) throws Exception;
    }

    /** A JSON POST with the bearer token, 5 s to connect and 5 s to answer. */
    static final Http HTTP = (url, token, json) -> {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // Error statuses read the error stream, which may be null; the body then stays empty.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String body = "";
            if (in != null) try (in; ByteArrayOutputStream b = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                // Reads until read returns 0 or -1.
                for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
                body = b.toString("UTF-8");
            }
            return new Response(code, body);
        } finally {
            c.disconnect();
        }
    };

    /** The moves, with the action names the server knows them by. */
    enum Move {
        NEXT("next"), PREVIOUS("previous"), END("end"), START("start"), FASTER("faster"), SLOWER("slower"),
        RESET_SPEED("reset-speed");

        final String action;

        Move(String action) {
            this.action = action;
        }
    }

    /** Which server speaks now; null when none is connected. */
    interface Source {
        Server get();
    }

    private final Source server;
    private final Http http;
    private final Executor thread;

    ServerCtl(Source server, Http http, Executor thread) {
        this.server = server;
        this.http = http;
        this.thread = thread;
    }

    void route(Move move, Runnable local) {
        routeSteps(move, 1, local);
    }

    /** Asks the server, off the caller's thread; when it does not take the move, local runs steps times. */
    void routeSteps(Move move, int steps, Runnable local) {
        try {
            // Both the request and the local fallback run on the executor thread, never on the
            // caller's.
            thread.execute(() -> {
                if (taken(move, steps)) return;
                // steps below 1 still run the local action once, while the raw value is what the
                // server receives as arg.
                for (int i = 0; i < Math.max(1, steps); i++) local.run();
            });
        } catch (RejectedExecutionException released) {
            // The player is gone; nothing moves.
        }
    }

    /** Only a 200 without an error is a move the server took. */
    private boolean taken(Move move, int steps) {
        Server s = server.get();
        // With no connected server the move is always made locally.
        if (s == null) return false;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("action", move.action);
        body.put("arg", steps);
        try {
            Response r = http.post(s.base + "/speech/ctl", s.token, Json.write(body));
            // An empty body counts as {}; a null response, any other status or a parse failure
            // (caught below) means not taken.
            return r != null && r.code == 200 && !Json.parseObject(r.body.isEmpty() ? "{}" : r.body).containsKey("error");
        } catch (Exception e) {
            return false;
        }
    }

    /** The next speed a step faster or slower: tenths, from 0.5 to 2. */
    static double speedNext(double speed, boolean faster) {
        // Rounds to tenths: 1.25 faster gives round(13.5) / 10 = 1.4; 0.5 slower gives 0.4, which
        // is clamped back to 0.5.
        double next = Math.round(speed * 10 + (faster ? 1 : -1)) / 10.0;
        return Math.max(0.5, Math.min(2.0, next));
    }
}
