package com.ellavik.app.speech;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Frames kept while no player is attached: first in, first out, the oldest dropped past max. */
final class HeldFrames<T> {
    private final int max;
    private final ArrayDeque<T> queue = new ArrayDeque<>();

    HeldFrames(int max) {
        this.max = max;
    }

    synchronized void hold(T frame) {
        if (queue.size() >= max) queue.pollFirst();
        queue.addLast(frame);
    }

    /** Every frame held, in arrival order; none is held afterwards. */
    synchronized List<T> drain() {
        List<T> out = new ArrayList<>(queue);
        queue.clear();
        return out;
    }

    synchronized boolean isEmpty() {
        return queue.isEmpty();
    }
}
