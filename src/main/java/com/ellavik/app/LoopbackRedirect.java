/*
 * Parses an HTTP request line into a redirect target and builds the HTML page shown in the
 * browser.
 */
package com.ellavik.app;

final class LoopbackRedirect {
    private LoopbackRedirect() {
    }

    /**
     * For example, "GET /cb?state=x&code=1 HTTP/1.1" yields "/cb?state=x&code=1", while "GET
     * /favicon.ico HTTP/1.1" yields null.
     */
    static String path(String requestLine) {
        if (requestLine == null) return null;
        var parts = requestLine.trim().split(" ");
        if (parts.length < 2 || !parts[0].equals("GET")) return null;
        var target = parts[1];
        if (!target.startsWith("/")) return null;
        var query = target.indexOf('?');
        if (query < 0) return null;
        for (var pair : target.substring(query + 1).split("&")) {
            if (pair.startsWith("code=") || pair.startsWith("error=")) return target;
        }
        return null;
    }

    static String page(String title, String done) {
        return "<!doctype html><meta charset=utf-8><meta name=viewport content=\"width=device-width,initial-scale=1\">"
            + "<title>" + escape(title) + "</title>"
            + "<body style=\"font:1.1rem system-ui,sans-serif;margin:2rem;line-height:1.5\">"
            + "<p>" + escape(done) + "</p>";
    }

    /**
     * & goes first so the entities added afterwards are not escaped again.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
