package com.ellavik.app.speech;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The spoken reply's transient hold on audio: while it speaks, the music players duck under it
 * rather than handle audio focus themselves.
 */
final class TransientFocus {

    /** Told when speaking changes; it re-reads speaking() itself. */
    interface Watcher {
        void speaking(boolean on);
    }

    private static final CopyOnWriteArrayList<Watcher> watchers = new CopyOnWriteArrayList<>();
    private static volatile boolean speaking;

    static void watch(Watcher w) {
        watchers.add(w);
    }

    static void unwatch(Watcher w) {
        watchers.remove(w);
    }

    /** Whether a spoken reply holds or wants its transient focus. */
    static boolean speaking() {
        return speaking;
    }
}
