/*
 * Finds how much of a caption's start to leave out so the rest fits, and maps offsets back to the
 * whole caption. drop asks the caller's Fits test about each candidate, moving past one space at a
 * time. shown builds each candidate with a leading ellipsis, and pageOffset undoes the shift that
 * the cut and the ellipsis cause.
 */
package com.ellavik.app;

/**
 * Fits a caption into the lines the cover has by leaving out its start: the text shown begins at
 * a word, after an ellipsis that marks the cut.
 */
final class CaptionFit {
    private CaptionFit() {}

    private static final String CUT = "\u2026";

    /** Whether a text fits the lines there are. */
    interface Fits {
        boolean fits(String text);
    }

    /**
     * How many leading characters to leave out so that what is shown fits, starting from start
     * and moving on a word at a time.
     */
    static int drop(String full, Fits fits, int start) {
        // start is clamped into 0..length, so a negative or too-large start is harmless.
        int d = Math.max(0, Math.min(start, full.length()));
        while (d < full.length() && !fits.fits(shown(full, d))) {
            int space = full.indexOf(' ', d);
            // Example: "one two three" that never fits tries "one two three", then "…two three"
            // (d=4), then "…three" (d=8). With no space left, d becomes the length and only the
            // ellipsis is shown.
            d = space < 0 ? full.length() : space + 1;
        }
        return d;
    }

    /** The text shown when drop characters are left out: the whole text at 0. */
    static String shown(String full, int drop) {
        return drop <= 0 ? full : CUT + full.substring(drop);
    }

    /** An offset in the shown text as an offset in the whole caption of length characters. */
    static int pageOffset(int dropped, int offset, int length) {
        // Example: with 4 dropped from "one two three", offset 3 in "…two three" is 'o' and maps
        // to 4 + (3 - 1) = 6. An offset on the ellipsis itself maps to the cut.
        int at = dropped <= 0 ? offset : dropped + Math.max(0, offset - CUT.length());
        return Math.max(0, Math.min(at, length));
    }
}
