package com.ellavik.app.speech;

import android.net.Uri;

/**
 * A sentence to be spoken, as a playlist source the server loads:
 * {@code tts:<id>?text=…&voice=…&fallback=…&rate=+10%&volume=-20%&fx=room}. The id names the clip
 * (the same source is the same audio); voice is a Microsoft voice or the phone's, fallback the
 * phone voice that takes over when Microsoft fails, fx "room" a room effect on the made file.
 */
final class TtsClip {
    private static final String SCHEME = "tts:";

    final String id;
    final String text;
    final String voice;
    final String fallback;
    final String fx;
    final int ratePct;
    final int volumePct;

    private TtsClip(String id, String text, String voice, String fallback, String fx, int ratePct, int volumePct) {
        this.id = id;
        this.text = text;
        this.voice = voice;
        this.fallback = fallback;
        this.fx = fx;
        this.ratePct = ratePct;
        this.volumePct = volumePct;
    }

    static boolean is(String src) {
        return src != null && src.startsWith(SCHEME);
    }

    /** The clip's id; null for a source that is no clip. */
    static String idOf(String src) {
        if (!is(src)) return null;
        // Without a '?' the whole rest is the id: "tts:abc" gives "abc", and "tts:a%20b?text=hi"
        // gives "a b".
        int q = src.indexOf('?');
        return Uri.decode(src.substring(SCHEME.length(), q < 0 ? src.length() : q));
    }

    /** The clip a source names; throws IllegalArgumentException for no clip or no text. */
    static TtsClip parse(String src) {
        String id = idOf(src);
        // An empty id, as in "tts:?text=hi", is rejected like a source without the scheme.
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("not a clip: " + src);
        int q = src.indexOf('?');
        // Uri hands out query parameters only for a hierarchical URI, hence the fixed base;
        // getQueryParameter returns decoded values.
        Uri query = Uri.parse("x://clip" + (q < 0 ? "" : src.substring(q)));
        String text = query.getQueryParameter("text");
        // Text that is only whitespace counts as missing.
        if (text == null || text.trim().isEmpty()) throw new IllegalArgumentException("a clip without text: " + id);
        // voice, fallback and fx stay null when their parameter is absent.
        return new TtsClip(id, text, query.getQueryParameter("voice"), query.getQueryParameter("fallback"),
            query.getQueryParameter("fx"), Prosody.rate(query.getQueryParameter("rate")),
            Prosody.volume(query.getQueryParameter("volume")));
    }
}
