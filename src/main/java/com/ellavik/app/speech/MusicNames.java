package com.ellavik.app.speech;

import java.util.List;
import java.util.Map;

/** How music is named on its card: cleaned titles, the artist line, and names kept per track. */
final class MusicNames {
    private MusicNames() {}

    /** Display text: markup marks dropped, white space folded; "" for null. */
    static String clean(String s) {
        if (s == null) return "";
        return s.replaceAll("[*_`#]", "").replaceAll("\\s+", " ").trim();
    }

    /** Artist and chapter on one line, each only when there is one; "" when neither is. */
    static String artistLine(String artist, String chapter) {
        String a = clean(artist), c = clean(chapter);
        if (a.isEmpty()) return c;
        return c.isEmpty() ? a : a + " \u00b7 " + c;
    }

    /** The third line for controllers that show one: the chapter, when there is an artist too. */
    static String thirdLine(String artist, String chapter) {
        String a = clean(artist), c = clean(chapter);
        return a.isEmpty() || c.isEmpty() ? null : c;
    }

    /**
     * The [title, artist] kept for a track, from {path: [title, artist]} or
     * {path: {title, artist}}; null when there is none. Missing names are "".
     */
    static String[] lookup(Object stored, String path) {
        if (!(stored instanceof Map) || path == null) return null;
        Object entry = ((Map<?, ?>) stored).get(path);
        if (entry instanceof List) {
            List<?> l = (List<?>) entry;
            return new String[] {text(l.size() > 0 ? l.get(0) : null), text(l.size() > 1 ? l.get(1) : null)};
        }
        if (entry instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) entry;
            return new String[] {text(m.get("title")), text(m.get("artist"))};
        }
        return null;
    }

    private static String text(Object v) {
        String s = Json.asString(v);
        return s == null ? "" : s;
    }
}
