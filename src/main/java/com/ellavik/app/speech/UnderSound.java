package com.ellavik.app.speech;

/**
 * Reads the agent-media under-bed properties: the bed's URI and whether it loops.
 */
final class UnderSound {
    static final String PROPERTY = "user-data/agent-media/under";
    static final String LOOP_PROPERTY = "user-data/agent-media/under-loop";

    private UnderSound() {}

    /**
     * A null, empty or whitespace-only value means no bed; otherwise the URI comes back trimmed.
     */
    static String uri(String raw) {
        if (raw == null) return null;
        raw = raw.trim();
        return raw.isEmpty() ? null : raw;
    }

    /**
     * Only 1, true or yes (any case, spaces around ignored) turn looping on; null or any other
     * text leaves it off.
     */
    static boolean loops(String raw) {
        if (raw == null) return false;
        raw = raw.trim();
        return "1".equals(raw)
                || "true".equalsIgnoreCase(raw)
                || "yes".equalsIgnoreCase(raw);
    }

    /**
     * Fires once for each false->true transition. A false re-arms it; arm() lets the next true
     * fire even without a false in between. It starts armed.
     */
    static final class Edge {
        private boolean armed = true;

        void arm() {
            armed = true;
        }

        boolean due(boolean currentlyActive) {
            if (!currentlyActive) {
                armed = true;
                return false;
            }
            if (!armed) return false;
            armed = false;
            return true;
        }
    }
}
