package com.ellavik.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "Loopback")
public class LoopbackPlugin extends Plugin {
    private ServerSocket server;
    private Thread thread;
    private PluginCall waiting;
    private String arrived;

    @PluginMethod
    public void listen(PluginCall call) {
        // Replaces any earlier listener and rejects a parked next() with "closed".
        stop("closed");
        try {
            // Port 0 lets the system choose a free port, and the bind address keeps the listener
            // reachable only from this device.
            var socket = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
            // Clearing arrived makes a later next() wait for this listener's redirect rather than
            // return an earlier one.
            synchronized (this) {
                server = socket;
                arrived = null;
            }
            var title = call.getString("title", "Ellavik");
            var done = call.getString("done", "Done. Go back to Ellavik.");
            var back = call.getString("back", "Back to Ellavik");
            // serve() gets the socket itself, so it keeps working on its own listener after stop()
            // nulls the field.
            thread = new Thread(() -> serve(socket, title, done, back), "ellavik-loopback");
            thread.setDaemon(true);
            thread.start();
            JSObject out = new JSObject();
            out.put("port", socket.getLocalPort());
            call.resolve(out);
        } catch (Exception error) {
            call.reject("could not listen on 127.0.0.1: " + error.getMessage());
        }
    }

    @PluginMethod
    public void next(PluginCall call) {
        // 900000 ms is 15 minutes.
        long timeoutMs = call.getData().optLong("timeoutMs", 900000L);
        synchronized (this) {
            // arrived is not cleared here, so repeated next() calls get the same path until
            // listen() runs again.
            if (arrived != null) {
                resolvePath(call, arrived);
                return;
            }
            if (server == null) {
                call.reject("closed");
                return;
            }
            if (waiting != null) waiting.reject("closed");
            waiting = call;
        }
        // The identity check means the timer only rejects a call that is still parked, and does
        // nothing if that call was already resolved or replaced.
        var timer = new Thread(() -> {
            try {
                Thread.sleep(timeoutMs);
            } catch (InterruptedException ignored) {
                return;
            }
            synchronized (LoopbackPlugin.this) {
                if (waiting == call) {
                    waiting = null;
                    call.reject("timeout");
                }
            }
        }, "ellavik-loopback-timer");
        timer.setDaemon(true);
        timer.start();
    }

    @PluginMethod
    public void close(PluginCall call) {
        stop("closed");
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        stop("closed");
    }

    private void serve(ServerSocket socket, String title, String done, String back) {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                // Without this 5-second read timeout, a client that connects but sends nothing
                // would block the loop; the timeout throws and is caught below.
                client.setSoTimeout(5000);
                var reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                // Only the request line is read, and headers are ignored.
                var path = LoopbackRedirect.path(reader.readLine());
                OutputStream out = client.getOutputStream();
                // A request with no code= or error= gets a 404, and the loop keeps listening; the
                // client socket is still closed by try-with-resources.
                if (path == null) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    continue;
                }
                var html = LoopbackRedirect.page(title, done)
                    + "<p><a href=\"ellavik://back\" style=\"font-size:1.2rem\">"
                    + back.replace("<", "&lt;") + "</a></p>";
                var body = html.getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                    + body.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.flush();
                // If next() is parked it is resolved now; otherwise arrived keeps the path for the
                // next call.
                synchronized (this) {
                    arrived = path;
                    if (waiting != null) {
                        resolvePath(waiting, path);
                        waiting = null;
                    }
                }
                // The redirect has arrived: bring the app back and stop listening.
                toFront();
                // Closing its own listener ends the loop, and the return exits even if the close
                // fails.
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
                return;
            } catch (Exception ignored) {
                // close() and stop() signal shutdown by closing the listener.
            }
        }
    }

    private static void resolvePath(PluginCall call, String path) {
        JSObject out = new JSObject();
        out.put("path", path);
        call.resolve(out);
    }

    private void toFront() {
        try {
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of creating
            // another, and NEW_TASK allows starting it from a non-Activity context.
            var intent = new Intent(getContext(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getContext().startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Closing the server makes accept() in serve() throw, after which its loop sees the socket
     * closed and exits.
     */
    private synchronized void stop(String reason) {
        if (server != null) {
            try {
                server.close();
            } catch (Exception ignored) {
                // Closing releases the loopback address.
            }
            server = null;
        }
        if (waiting != null) {
            waiting.reject(reason);
            waiting = null;
        }
    }
}
