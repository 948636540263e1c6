/*
 * Turns a JSON mix text into fixed settings for a bed playing under speech. parse wraps the
 * constructor and turns any runtime failure into null, so callers test for null instead of
 * catching. The constructor reads each key through the Json helpers with a default and clamps most
 * depths and times to at least 0. It leaves the carve centre and width raw, and the accessors fill
 * in 1800 Hz and 1.5 octaves. holdMs reads a separate plain-number text.
 */
package com.ellavik.app.speech;

import java.util.Map;

/**
 * How a bed (the under sound) sits under a reply, from the server's
 * user-data/agent-media/under-mix text: a JSON object with snake_case keys (README lists them).
 * Absent keys take the defaults below; an unreadable text is no mix.
 */
final class BedMix {
    /** The bed's gain, dB; how far it swells down under the voice; the depth of the voice carve. */
    final double gainDb, breatheDb, carveDb;
    /** The extra cut while the bed sits under another reply as a thought, dB. */
    final double thoughtDb;
    /** The ride's timing under the voice, ms. */
    final int attackMs, releaseMs, holdMs;
    /** The sweep's closed cutoff, Hz; 0 means no sweep. */
    final double sweepHz;
    /**
     * These are the raw values. Zero or negative means unset, and carveHz() and carveOctaves()
     * then supply the defaults.
     */
    private final double carveHz, carveOctaves;
    /** Lead-in before the first word; crossfade into a different carried bed; carry allowance. */
    final int introMs, xfadeMs, carryMs;
    /** The ending sound played as the bed fades out over outroMs; null for none. */
    final String outro;
    final int outroMs;
    /** The resting level the server's level controller moves the bed from; null for none. */
    final Double levelDb;
    /** The song that follows the bed; null for none. */
    final VocalHandover.After after;

    private BedMix(Map<String, Object> m) {
        // Only gain_db may be negative; the swell, carve and thought depths are clamped to 0 or
        // more.
        gainDb = Json.asDouble(m.get("gain_db"), 0);
        breatheDb = Math.max(0, Json.asDouble(m.get("breathe_db"), 0));
        carveDb = Math.max(0, Json.asDouble(m.get("carve_db"), 0));
        thoughtDb = Math.max(0, Json.asDouble(m.get("thought_db"), 0));
        // The ride timings fall back to 60, 400 and 250 ms and are not clamped.
        attackMs = (int) Json.asDouble(m.get("attack_ms"), 60);
        releaseMs = (int) Json.asDouble(m.get("release_ms"), 400);
        holdMs = (int) Json.asDouble(m.get("hold_ms"), 250);
        sweepHz = Math.max(0, Json.asDouble(m.get("sweep_hz"), 0));
        carveHz = Json.asDouble(m.get("carve_hz"), 0);
        carveOctaves = Json.asDouble(m.get("carve_octaves"), 0);
        // The value is cast to int before clamping, so intro_ms 250.9 becomes 250 and -30.7
        // becomes -30 and then 0.
        introMs = Math.max(0, (int) Json.asDouble(m.get("intro_ms"), 0));
        xfadeMs = Math.max(0, (int) Json.asDouble(m.get("xfade_ms"), 0));
        carryMs = Math.max(0, (int) Json.asDouble(m.get("carry_ms"), 0));
        String o = Json.asString(m.get("outro"));
        // Surrounding whitespace is trimmed, and a blank outro counts as none.
        outro = o == null || o.trim().isEmpty() ? null : o.trim();
        outroMs = Math.max(0, (int) Json.asDouble(m.get("outro_ms"), 0));
        // NaN as the default marks absence, so 0 is kept as a real level and only a missing key
        // gives null.
        double level = Json.asDouble(m.get("level_db"), Double.NaN);
        levelDb = Double.isNaN(level) ? null : level;
        after = VocalHandover.parse(m.get("after"));
    }

    /** The mix a text names; null for null, blank or unreadable text. */
    static BedMix parse(String text) {
        // Blank text returns before any parsing.
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return new BedMix(Json.parseObject(text));
        } catch (RuntimeException e) {
            // Any runtime failure while parsing or reading keys yields null, never a partly built
            // mix.
            return null;
        }
    }

    /** How long the bed is held for the next reply (under-hold), ms; 0 when unset or unreadable. */
    static int holdMs(String text) {
        // Fractions truncate, so 1500.9 gives 1500; zero or negative gives 0.
        double ms = Json.asDouble(text, 0);
        return ms > 0 ? (int) ms : 0;
    }

    /** The carve's centre: the voice's presence band, 1800 Hz unless the mix says. */
    double carveHz() {
        return carveHz > 0 ? carveHz : 1800;
    }

    /** The carve's width, 1.5 octaves unless the mix says. */
    double carveOctaves() {
        return carveOctaves > 0 ? carveOctaves : 1.5;
    }
}
