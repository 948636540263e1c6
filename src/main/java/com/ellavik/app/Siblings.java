package com.ellavik.app;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure multi-server bookkeeping: which sibling listeners to run, which running listeners have
 * been paired away, where their per-server inbox state lives, and the routes, tags and copy that
 * name servers.
 *
 * <p>It touches no Android or network state; every input is a plain value.
 */
final class Siblings {

    private Siblings() {}

    /** Canonical form of a host origin: drop any trailing slashes. */
    static String strip(String base) {
        String s = base;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * The paired servers that should run a sibling listener right now, in stable first-seen order.
     *
     * <p>A server is kept only when it is usable (non-empty origin and token, a real {@code http}
     * or {@code https} origin), is not the {@code activeBase} (compared case-insensitively,
     * tolerant of trailing {@code /}), is not among the {@code removed} keys, and is the first
     * entry with its key.
     *
     * <p>A {@code null} {@code activeBase} excludes no server; a {@code null} {@code removed}
     * removes none.
     */
    static List<Server> wanted(List<Server> others, String activeBase, Set<String> removed) {
        // A null active base becomes "", which never matches. Servers with an empty base are
        // already skipped before the comparison.
        String active = activeBase == null ? "" : strip(activeBase.trim()).toLowerCase();
        Map<String, Server> kept = new LinkedHashMap<>();
        for (Server s : others) {
            if (s == null) continue;
            if (s.base.isEmpty() || s.token.isEmpty()) continue;
            if (!(s.base.startsWith("https://") || s.base.startsWith("http://"))) continue;
            if (s.base.toLowerCase().equals(active)) continue;
            if (removed != null && removed.contains(s.key)) continue;
            // The first entry for a key wins, and LinkedHashMap keeps first-seen order stable
            // between calls.
            if (!kept.containsKey(s.key)) kept.put(s.key, s);
        }
        return new ArrayList<>(kept.values());
    }

    /**
     * Which running instances to stop and which wanted servers to start, given the identities
     * currently running (see {@link Server#identity()}) and the wanted list.
     *
     * <p>Stop only an instance whose identity is no longer wanted. Start only a wanted server that
     * is not already running exactly that identity, so an unchanged sibling keeps running.
     */
    static Plan plan(Collection<String> running, List<Server> wanted) {
        Plan p = new Plan();
        Set<String> wantedIds = new HashSet<>();
        // Identity includes the token hash. A server re-paired with a new token is stopped under
        // its old identity and started again under the new one.
        for (Server s : wanted) wantedIds.add(s.identity());
        for (String id : running) if (!wantedIds.contains(id)) p.stop.add(id);
        Set<String> runningIds = new HashSet<>(running);
        for (Server s : wanted) if (!runningIds.contains(s.identity())) p.start.add(s);
        return p;
    }

    /**
     * Prefs key under which a sibling's {@code after} cursor is kept, namespaced by the server's
     * {@linkplain Server#key key}.
     */
    static String cursorKey(Server s) {
        return "alerts_after@" + s.key;
    }

    /** Prefs key for the remembered from-host of a sibling's newest alert. */
    static String cursorWhoKey(Server s) {
        return "alerts_who@" + s.key;
    }

    /**
     * The effective {@code after} cursor for a poll of server {@code s}.
     *
     * <p>The stored cursor is only valid for the identity it was kept against. If {@code s} no
     * longer matches that identity, the stored cursor belongs to a foreign inbox and an empty
     * cursor is used instead.
     */
    static String cursor(String storedBase, String storedCursor, Server s) {
        // The stored base is compared with the full identity, not just the origin. A new token on
        // the same origin therefore resets the cursor, and a null stored base always gives an
        // empty cursor.
        if (!s.identity().equals(storedBase)) return "";
        return storedCursor == null ? "" : storedCursor;
    }

    /** Prefs key recording that a server's listener was shut off. */
    static String offKey(String serverKey) {
        return "server_off@" + serverKey;
    }

    /** The in-app route that opens a thread for the server kept under {@code serverKey}. */
    static String threadRoute(String threadId, String serverKey) {
        return "/t/" + enc(threadId) + "?server=" + enc(serverKey);
    }

    /**
     * An effective paired server: its scoped key plus the origin and bearer token it routes to.
     */
    static final class Server {
        final String base;
        final String key;
        final String token;
        /** The host's self-reported hostname ("dev.example"); empty when unknown. */
        final String name;

        Server(String key, String base, String token, String name) {
            this.base = strip(base == null ? "" : base.trim());
            this.key = key == null || key.isEmpty() ? this.base.toLowerCase() : key;
            this.token = token == null ? "" : token;
            this.name = name == null ? "" : name.trim();
        }

        /**
         * The human label for this host: the self-reported hostname, else the origin's host, else
         * the raw origin.
         */
        String label() {
            if (!name.isEmpty()) return name;
            try {
                // getHost is null for origins without an authority, and a malformed origin throws.
                // Both cases fall back to the raw base.
                String h = new URI(base).getHost();
                return h == null || h.isEmpty() ? base : h;
            } catch (Exception ignore) {
                return base;
            }
        }

        /** Cheap identity used to tell whether a running sibling still matches a paired server. */
        String identity() {
            // Only a hash of the token enters the identity string. Two tokens with equal hashCode
            // share one identity.
            return base + "|" + Integer.toHexString(token.hashCode());
        }
    }

    static final class Plan {
        final List<String> stop = new ArrayList<>();
        final List<Server> start = new ArrayList<>();
    }

    /**
     * The first usable paired server with this scoped key, or null if absent.
     */
    static Server find(List<Server> servers, String key) {
        if (key == null || key.isEmpty()) return null;
        for (Server s : servers) {
            // Unlike wanted, this does not check the http or https scheme.
            if (s != null && key.equals(s.key) && !s.base.isEmpty() && !s.token.isEmpty()) return s;
        }
        return null;
    }

    /** Join the non-empty host labels into one comma-separated display string. */
    static String joinNames(Collection<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (name == null || name.isEmpty()) continue;
            // The separator is added only between labels that are actually appended.
            if (sb.length() > 0) sb.append(", ");
            sb.append(name);
        }
        return sb.toString();
    }

    /** Source line: labels first, appending the pairing notice only when present. */
    static String withNeedsPairing(String named, String needsPairing) {
        if (needsPairing == null || needsPairing.isEmpty()) return named == null ? "" : named;
        if (named == null || named.isEmpty()) return needsPairing;
        return named + " · " + needsPairing;
    }

    /**
     * The pairing route for the first server with an origin. Null when there is no usable host to
     * switch to.
     */
    static String pairingRoute(Collection<Server> servers) {
        for (Server s : servers) {
            if (s == null || s.base.isEmpty()) continue;
            // The first server with any origin is used, even one without a token. It is named by
            // its origin, not its key.
            return "/pairing?server=" + enc(s.base);
        }
        return null;
    }

    /**
     * A route suffixed with {@code @} and the server's scoped key; the route unchanged when there
     * is no server.
     */
    static String scoped(String route, Server server) {
        return server != null ? route + "@" + server.key : route;
    }

    /**
     * The streaming-STT recorder route: the thread (or a new one), the ask text, and the server's
     * origin when a server is given.
     */
    static String micRoute(String threadId, String askHost, Server askServer) {
        String server = askServer == null ? "" : "&server=" + enc(askServer.base);
        // A null or empty thread id opens a new thread instead.
        String target = (threadId != null && !threadId.isEmpty()) ? "/t/" + enc(threadId) : "/new";
        return target + "?listen=1&ask=" + enc(askHost) + server;
    }

    /**
     * The per-alert notification tag, namespaced by the server's {@linkplain Server#key key} so
     * two paired installs' alert ids can collide without their tray tags doing so too.
     */
    static String alertTag(Server s, String alertId) {
        // For example, key "k" and alert "42" give "alert@k:42".
        return "alert@" + s.key + ":" + alertId;
    }

    private static String enc(String v) {
        try {
            // URLEncoder writes a space as "+"; it becomes "%20" here. A literal "+" is already
            // "%2B", so this replace leaves it alone. On any exception the input is returned
            // unchanged.
            return URLEncoder.encode(v, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (Exception ignore) {
            return v;
        }
    }
}
