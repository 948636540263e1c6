package com.ellavik.app;

/**
 * Which move a "paused" state should make, given (want, held, yielded, speaking).
 * Kept apart from the side effect so the decision can be tested on its own.
 */
final class PauseHoldRules {
    private PauseHoldRules() {}

    /** What to do to the audio focus. */
    enum Act { NONE, REQUEST, ABANDON }

    /**
     * Never requests while focus is already held, after yielding, or while speech is playing. A
     * release acts only when focus is held.
     */
    static Act next(boolean want, boolean held, boolean yielded, boolean speaking) {
        if (!want) return held ? Act.ABANDON : Act.NONE;
        return (held || yielded || speaking) ? Act.NONE : Act.REQUEST;
    }
}
