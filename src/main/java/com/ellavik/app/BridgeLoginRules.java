/*
 * Pure string rules for a site's sign-in cookies, with no Android calls and no shared state.
 * cookieUrl gives the URL a cookie jar is asked with, and parseCookieHeader splits the header the
 * jar returns into names and values. keptBetweenSignIns picks the names a sign-out leaves alone,
 * and expiring builds the Set-Cookie lines that remove any other name. The results chain in that
 * order.
 */
package com.ellavik.app;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure rules for reading and clearing a site's sign-in in the shared cookie jar: where a host's
 * cookies are read, how the jar's cookie header splits, which cookies a sign-out keeps, and the
 * Set-Cookie lines that expire one.
 */
final class BridgeLoginRules {
    private BridgeLoginRules() {}

    /** The URL whose cookies are a host's: https, so Secure cookies are seen, at the root path. */
    static String cookieUrl(String host) {
        return "https://" + host + "/";
    }

    /** A cookie header ("a=1; b=x=y") as name to value; empty for null. The first of a name wins. */
    static Map<String, String> parseCookieHeader(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        // Example: "a=1; b=x=y; c" gives a→"1", b→"x=y" (only the first '=' splits) and c→"".
        // Empty pieces such as a trailing ';' have no name and are skipped.
        for (String piece : raw.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            String name = (eq < 0 ? p : p.substring(0, eq)).trim();
            // containsKey keeps the first value of a repeated name, and the LinkedHashMap keeps
            // the header's order.
            if (!name.isEmpty() && !out.containsKey(name)) out.put(name, eq < 0 ? "" : p.substring(eq + 1).trim());
        }
        return out;
    }

    /**
     * The device-recognition cookies a sign-out keeps, so the next sign-in is not a new device.
     * A site's session cookie is never among them.
     */
    static boolean keptBetweenSignIns(String name, String site) {
        List<String> kept;
        switch (site == null ? "" : site) {
            case "twitter.com":
            case "x.com":
                kept = Arrays.asList("kdt", "guest_id");
                break;
            case "facebook.com":
            case "messenger.com":
                kept = Arrays.asList("datr", "sb");
                break;
            case "instagram.com":
                kept = Arrays.asList("ig_did", "mid", "datr");
                break;
            case "linkedin.com":
                kept = Arrays.asList("bcookie", "bscookie");
                break;
            default:
                return false;
        }
        // The name must match exactly, case included.
        return kept.contains(name);
    }

    /** The Set-Cookie lines that expire name on host: the host-only cookie and the domain one. */
    static List<String> expiring(String name, String host) {
        // Max-Age=0 and a past Expires both mark the cookie as already expired. Path=/ and Secure
        // match the root-path https cookies that cookieUrl reads.
        String gone = name + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/; Secure";
        // A stored cookie is replaced only by one with the same name, domain and path. The first
        // line matches a host-only cookie and the second, with Domain, matches a domain cookie.
        return Arrays.asList(gone, gone + "; Domain=" + host);
    }
}
