/*
 * Turns the server's cue label into a Kind with parse, then decide builds a Plan from the phone's
 * two tone switches and the server's under sound. The caller carries out the Plan; this class
 * plays nothing itself.
 */
package com.ellavik.app.speech;

/**
 * The kind of cue the server marks a reply with, and what the phone does about it: when the
 * phone has a sound of its own for that kind, that sound stands in for the server's cue, which is
 * muted, and the server's under sound does not start.
 */
final class ToneKind {
    enum Kind { NONE, ALERT, PEOPLE }

    static final class Plan {
        final boolean silenceCue;
        /** The kind whose phone sound is played, or null for none. */
        final Kind phoneSound;
        /** Whether the server's under sound plays. */
        final boolean red5Under;

        Plan(boolean silenceCue, Kind phoneSound, boolean red5Under) {
            this.silenceCue = silenceCue;
            this.phoneSound = phoneSound;
            this.red5Under = red5Under;
        }
    }

    private ToneKind() {}

    /** "alert" or "people" (any case, spaces around ignored); null or any other text is NONE. */
    static Kind parse(String raw) {
        if (raw == null) return Kind.NONE;
        // Locale.ROOT keeps the lowercasing the same whatever the phone's language, so " ALERT "
        // maps to ALERT everywhere.
        switch (raw.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "alert": return Kind.ALERT;
            case "people": return Kind.PEOPLE;
            default: return Kind.NONE;
        }
    }

    /**
     * The alert tone wins when both switches are on: (true, true) gives a Plan of (true, ALERT,
     * false). With neither on the cue is kept and the under sound plays only for a non-null
     * underUri.
     */
    static Plan decide(Kind kind, boolean alertTone, boolean peopleTone, String underUri) {
        Kind sound = alertTone ? Kind.ALERT : peopleTone ? Kind.PEOPLE : null;
        if (sound == null) return new Plan(false, null, underUri != null);
        return new Plan(true, sound, false);
    }
}
