/*
 * Decides what a headset key does while a song plays, using press times to tell one play/pause
 * from a pair. The first play/pause returns WAIT and opens a pairing window. The caller later
 * calls single with that press's time to learn whether any other press has come since.
 */
package com.ellavik.app.speech;

/**
 * The phone's keys while a song plays. A single play/pause press stops the song, unless a second
 * press follows within {@link #PAIR_MS}; the pair sends the song to the radio when it can go
 * there, and keeps it playing otherwise. "Next" keeps it playing to its end. With no song up,
 * no key is taken. Used on the speech player's thread only.
 */
final class SongKeys {
    static final long PAIR_MS = 450;

    enum Key { PLAY_PAUSE, NEXT, PREVIOUS }

    enum Act { NONE, WAIT, KEEP, RADIO }

    /** The last press, and the press that a second one would pair with (0 when none). */
    private long last;
    private long open;

    Act press(Key key, long now, boolean playing, boolean radio) {
        // When no song is playing, no state changes, so a press made then can never pair with a
        // later one.
        if (!playing) return Act.NONE;
        last = now;
        switch (key) {
            case PLAY_PAUSE:
                // Example: an open press at 1000 and another at 1300 gives 300 < 450, a pair; a
                // second press at 1500 instead opens a new window.
                if (open != 0 && now - open < PAIR_MS) {
                    open = 0;
                    return radio ? Act.RADIO : Act.KEEP;
                }
                open = now;
                return Act.WAIT;
            case NEXT:
                return Act.KEEP;
            default:
                return Act.NONE;
        }
    }

    /** True when no press came after the one at {@code now}. */
    boolean single(long now) {
        // Any later key, not only play/pause, moves last and makes this false.
        return last == now;
    }
}
