// Stand-in for a paired Ellavik server (stubs/harness), on 127.0.0.1: it does the server's part of
// the app's endpoints for real. It serves the long-polled /ticket (README: "The paired server's
// /ticket"), holds the asks it has open until they are answered, keeps uploads, knows its sessions
// for /speech/ctl, and records every other request it receives. A script or test pushes asks,
// alerts and session rows through it.
package com.ellavik.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class PairedServer {
    private static final long HOLD_MS = 25000;

    public final String name;
    public final String token;
    public final String base;
    /** Act as an older server that knows no "replay-unheard". */
    public volatile boolean older;
    /** Take the phone's moves of its reply (next, previous, end, start, speed) itself. */
    public volatile boolean takesMoves;
    /** How many /ticket polls it has had: a listener of the app's keeps asking. */
    public volatile int polls;
    /** The ask kinds the phone last announced. */
    public volatile String kinds = "";
    private final HttpServer http;
    private final List<String> received = new ArrayList<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    // Everything below changes under this object's lock; version counts the changes.
    private long version;
    private final Map<String, Object[]> open = new LinkedHashMap<>();
    private final List<Object[]> closed = new ArrayList<>();
    private final List<Object[]> alerts = new ArrayList<>();
    private JSONArray sessions;
    private long sessionsVersion;
    /** Frames by channel, each as {version, frame}; and the audio files the frames load. */
    private final Map<String, List<Object[]>> frames = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new LinkedHashMap<>();

    private PairedServer(String name) throws Exception {
        this.name = name;
        this.token = "token-" + name + "-" + Long.toHexString(System.nanoTime());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "paired-server-" + name);
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static PairedServer start(String name) throws Exception {
        return new PairedServer(name);
    }

    public void stop() {
        http.stop(0);
    }

    // ---- what a script pushes --------------------------------------------------------------

    /** A new ask {id, kind, why, until}. */
    public synchronized void ask(JSONObject ask) {
        open.put(ask.optString("id"), new Object[] {++version, ask});
        notifyAll();
    }

    /** The server closes an ask itself (answered elsewhere, or timed out). */
    public synchronized void close(String id) {
        if (open.remove(id) != null) closed.add(new Object[] {++version, id});
        notifyAll();
    }

    /** The ask lapses on the server without a word to the phone, so an answer finds it closed. */
    public synchronized void expire(String id) {
        open.remove(id);
    }

    public synchronized void alert(JSONObject alert) {
        alerts.add(new Object[] {++version, alert});
        notifyAll();
    }

    /** The whole list of session rows, as it now stands. */
    public synchronized void sessions(JSONArray rows) {
        sessions = rows;
        sessionsVersion = ++version;
        notifyAll();
    }

    /** A frame {seq, ops} on a channel: speech, music, handoff or book. */
    public synchronized void frame(String channel, JSONObject frame) {
        frames.computeIfAbsent(channel, k -> new ArrayList<>()).add(new Object[] {++version, frame});
        notifyAll();
    }

    /** Serves bytes at /media/name; the URL the frames load it from. */
    public synchronized String media(String name, byte[] bytes) {
        media.put(name, bytes);
        return base + "/media/" + name;
    }

    /** The requests received since the last look ("METHOD /path body"), taken out. */
    public List<String> received() {
        synchronized (received) {
            List<String> out = new ArrayList<>(received);
            received.clear();
            return out;
        }
    }

    public synchronized byte[] upload(String path) {
        return uploads.get(path);
    }

    // ---- the endpoints ---------------------------------------------------------------------

    private void handle(HttpExchange x) {
        try (x) {
            String path = x.getRequestURI().getPath();
            Map<String, String> query = query(x.getRequestURI().getRawQuery());
            // The audio a frame loads is a plain link: no bearer token.
            if (path.startsWith("/media/")) {
                byte[] bytes;
                synchronized (this) {
                    bytes = media.get(path.substring(7));
                }
                record(x, bytes == null ? "missing" : bytes.length + " bytes");
                x.getResponseHeaders().set("Content-Type", "audio/mpeg");
                x.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
                if (bytes != null) try (OutputStream out = x.getResponseBody()) {
                    out.write(bytes);
                }
                return;
            }
            if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                answer(x, 401, "{\"error\":\"not paired\"}");
                return;
            }
            if (path.equals("/ticket")) {
                kinds = query.getOrDefault("kinds", "");
                polls++;
                // The status line and headers go out at once, so the phone knows its poll was
                // taken; the body when there is news.
                x.getResponseHeaders().set("Content-Type", "application/json");
                x.sendResponseHeaders(200, 0);
                try (OutputStream out = x.getResponseBody()) {
                    out.write(ticket(query).toString().getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            byte[] body = read(x);
            String text = new String(body, StandardCharsets.UTF_8);
            if (path.equals("/upload")) {
                String stored = "uploads/" + query.getOrDefault("name", "upload");
                synchronized (this) {
                    uploads.put(stored, body);
                }
                record(x, body.length + " bytes as " + stored);
                answer(x, 200, new JSONObject().put("path", stored).toString());
                return;
            }
            record(x, text);
            if (path.equals("/phone/answer")) {
                boolean held;
                synchronized (this) {
                    String id = new JSONObject(text).optString("id");
                    held = open.remove(id) != null;
                    if (held) closed.add(new Object[] {++version, id});
                    notifyAll();
                }
                answer(x, held ? 200 : 409, held ? "{}" : "{\"error\":\"that ask is closed\"}");
            } else if (path.equals("/speech/ctl")) {
                speechCtl(x, new JSONObject(text));
            } else if (path.equals("/device/location") || path.equals("/alerts") || path.equals("/music/radio") || path.equals("/speech/song")
                || path.matches("/(speech|music|handoff|book)/state")) {
                answer(x, 200, "{}");
            } else {
                answer(x, 404, "{\"error\":\"no such endpoint\"}");
            }
        } catch (java.io.IOException gone) {
            // The phone hung up on a held poll: it went away or polls anew.
        } catch (Exception e) {
            System.err.println("paired server " + name + ": " + e);
        }
    }

    /** What is newer than after, waiting up to HOLD_MS for something to be. */
    private synchronized JSONObject ticket(Map<String, String> query) throws Exception {
        String afterText = query.getOrDefault("after", "");
        long after = afterText.isEmpty() ? 0 : Long.parseLong(afterText);
        long end = System.currentTimeMillis() + HOLD_MS;
        // A fresh listener (no cursor yet) is answered at once with what there is.
        for (long left; !afterText.isEmpty() && version <= after && (left = end - System.currentTimeMillis()) > 0; ) wait(left);
        JSONObject t = new JSONObject().put("after", String.valueOf(version));
        JSONArray asks = new JSONArray(), gone = new JSONArray(), news = new JSONArray();
        for (Object[] a : open.values()) if ((long) a[0] > after) asks.put(a[1]);
        for (Object[] c : closed) if ((long) c[0] > after) gone.put(c[1]);
        for (Object[] a : alerts) if ((long) a[0] > after) news.put(a[1]);
        if (asks.length() > 0) t.put("asks", asks);
        if (gone.length() > 0) t.put("closed", gone);
        if (news.length() > 0) t.put("alerts", news);
        if (sessions != null && sessionsVersion > after) t.put("sessions", sessions);
        // The frame channels the phone asked for, past the seq it has of each.
        for (Map.Entry<String, List<Object[]>> c : frames.entrySet()) {
            if (!"frames".equals(query.get(c.getKey()))) continue;
            long seq = Long.parseLong(query.getOrDefault(c.getKey() + "_after", "0"));
            JSONArray due = new JSONArray();
            for (Object[] f : c.getValue()) {
                if ((long) f[0] > after && ((JSONObject) f[1]).optLong("seq") > seq) due.put(f[1]);
            }
            if (due.length() > 0) t.put(c.getKey(), due);
        }
        return t;
    }

    /** Replays a session's replies: a session it does not know is a failure with its reason. */
    private void speechCtl(HttpExchange x, JSONObject body) throws Exception {
        String action = body.optString("action");
        if (older && action.equals("replay-unheard")) {
            answer(x, 400, "{\"error\":\"unknown action\"}");
            return;
        }
        // A server that takes the phone's moves moves its own reply (and frames the phone anew).
        if (takesMoves && !action.startsWith("replay")) {
            answer(x, 200, "{}");
            return;
        }
        if (!action.equals("replay-unheard") && !action.equals("replay")) {
            answer(x, 400, "{\"error\":\"unknown action\"}");
            return;
        }
        boolean known = false;
        synchronized (this) {
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                known |= body.optString("session").equals(sessions.optJSONObject(i).optString("session"));
            }
        }
        answer(x, 200, known ? "{}" : "{\"error\":\"no such session here\"}");
    }

    private void record(HttpExchange x, String body) {
        synchronized (received) {
            received.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + body);
        }
    }

    private static void answer(HttpExchange x, int code, String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(HttpExchange x) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        x.getRequestBody().transferTo(b);
        return b.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }
}
