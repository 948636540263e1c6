// Part of the host stand-in (stubs/harness): a small web server on 127.0.0.1 for the pages the
// app's own WebViews load, served from stubs/pages; /stall answers nothing until it is stopped.
package com.ellavik.host;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class PageServer {
    public final String base;
    private final HttpServer http;

    private PageServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "page-server");
            t.setDaemon(true);
            return t;
        }));
        Path root = Paths.get("stubs/pages").toAbsolutePath().normalize();
        http.createContext("/", x -> {
            try (x) {
                if (x.getRequestURI().getPath().equals("/stall")) {
                    Thread.sleep(120000);
                    return;
                }
                Path file = root.resolve(x.getRequestURI().getPath().substring(1)).normalize();
                boolean found = file.startsWith(root) && Files.isRegularFile(file);
                byte[] body = found ? Files.readAllBytes(file) : "not here".getBytes();
                x.getResponseHeaders().set("Content-Type", found ? "text/html; charset=utf-8" : "text/plain");
                x.sendResponseHeaders(found ? 200 : 404, body.length);
                try (OutputStream out = x.getResponseBody()) {
                    out.write(body);
                }
            } catch (InterruptedException ignored) {
                // Stopped while stalling.
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static PageServer start() throws Exception {
        return new PageServer();
    }

    public void stop() {
        http.stop(0);
    }
}
