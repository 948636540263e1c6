// Part of the web-engine stand-in (stubs/engine/engine.js): starts the engine once and carries its
// JSON lines. Answers and navigations reach the app on its main thread, as a WebView's do.
package com.ellavik.host;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class Engine {
    private static Engine running;

    private final Writer in;
    private final Map<Integer, Consumer<JSONObject>> waiting = new ConcurrentHashMap<>();
    private final CountDownLatch ready = new CountDownLatch(1);
    private int ids;
    /** Told of each main-frame navigation: the view and its new URL. */
    static volatile BiConsumer<Integer, String> navigated;

    private Engine() throws Exception {
        Process p = new ProcessBuilder("node", "stubs/engine/engine.js").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
        Thread out = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    JSONObject m = new JSONObject(line);
                    if ("ready".equals(m.optString("event"))) ready.countDown();
                    else if ("nav".equals(m.optString("event"))) {
                        int view = m.getInt("view");
                        String url = m.getString("url");
                        main(() -> {
                            BiConsumer<Integer, String> n = navigated;
                            if (n != null) n.accept(view, url);
                        });
                    } else {
                        Consumer<JSONObject> answer = waiting.remove(m.getInt("id"));
                        if (answer != null) main(() -> answer.accept(m));
                    }
                }
            } catch (Exception e) {
                System.err.println("web engine: " + e);
            }
        }, "web-engine");
        out.setDaemon(true);
        out.start();
        if (!ready.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("the web engine did not start");
    }

    static synchronized Engine get() {
        if (running == null) {
            try {
                running = new Engine();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    /** A request from key, value pairs. */
    static JSONObject json(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
            return o;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Sends a request; its answer comes to answer on the main thread. */
    synchronized void send(JSONObject request, Consumer<JSONObject> answer) {
        try {
            int id = ++ids;
            if (answer != null) waiting.put(id, answer);
            request.put("id", id);
            in.write(request + "\n");
            in.flush();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
