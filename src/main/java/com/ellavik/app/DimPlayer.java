/*
 * Holds, without change after construction, what the page reports for the dim player on the black
 * cover, and answers drawing and routing questions from it. NONE is the empty state: no text,
 * unknown progress, no marks, no toggle, and no page keys or seeks. The shows methods decide which
 * parts are drawn. toPage and canSeek decide whether a key or a seek goes to the page, matched by
 * pageKey's naming of BlackGestures acts.
 */
package com.ellavik.app;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * What the dim player on the black cover shows, as the page gives it: the heading (title, time),
 * the played fraction and chapter marks, the speed label, the keep-reading toggle, and which keys
 * and seeks the page handles itself.
 */
final class DimPlayer {
    /**
     * A progress of -1 makes showsProgress false, and the empty key set makes toPage false for
     * every act.
     */
    static final DimPlayer NONE = new DimPlayer("", "", "", -1f, new float[0], false, false, false,
        Collections.emptySet(), false);

    final String title;
    final String time;
    final String speed;
    /** The played fraction, 0 to 1; below 0 when unknown. */
    final float progress;
    /** Chapter starts as fractions, ascending. */
    final float[] marks;
    private final boolean keep;
    private final boolean keepOn;
    private final boolean reset;
    /** The keys (pageKey names) the page handles itself. */
    private final Set<String> pageKeys;
    private final boolean pageSeeks;

    DimPlayer(String title, String time, String speed, float progress, float[] marks, boolean keep, boolean keepOn,
              boolean reset, Set<String> pageKeys, boolean pageSeeks) {
        // Null strings become "", so each shows method needs only isEmpty.
        this.title = title == null ? "" : title;
        this.time = time == null ? "" : time;
        this.speed = speed == null ? "" : speed;
        this.progress = progress;
        // A null marks array becomes empty. Any other array is stored as given, not copied.
        this.marks = marks == null ? new float[0] : marks;
        this.keep = keep;
        this.keepOn = keepOn;
        this.reset = reset;
        this.pageKeys = pageKeys;
        this.pageSeeks = pageSeeks;
    }

    /** The name the page knows a key by: start, previous, play-pause, next, end, keep-reading, … */
    static String pageKey(BlackGestures.Act act) {
        // Example: PLAY_PAUSE becomes "play-pause". Locale.ROOT keeps the lower-casing independent
        // of the device's language.
        return act.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    boolean showsTitle() {
        return !title.isEmpty();
    }

    boolean showsTime() {
        return !time.isEmpty();
    }

    boolean showsProgress() {
        // A progress of exactly 0 still shows; only negative values hide it.
        return progress >= 0;
    }

    boolean showsKeep() {
        return keep;
    }

    boolean keepOn() {
        return keepOn;
    }

    boolean canReset() {
        return reset;
    }

    /** Whether a key goes to the page: only while the page listens, and only a key it handles. */
    boolean toPage(BlackGestures.Act act, boolean pageListens) {
        // Both must hold: the page is listening right now, and it declared this key.
        return pageListens && pageKeys.contains(pageKey(act));
    }

    /** Whether the seek line takes touches: only while the page listens and handles seeks. */
    boolean canSeek(boolean seekListens) {
        return seekListens && pageSeeks;
    }
}
