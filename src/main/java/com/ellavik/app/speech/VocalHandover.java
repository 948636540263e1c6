package com.ellavik.app.speech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A vocal handover reduced to data: one after-song, a position inside the original song,
 * and where its vocal part runs out. This class only computes and reports.
 */
final class VocalHandover {
    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    private VocalHandover() {}

    static final class After {
        final String uri, title, artist, key, videoId;
        final boolean aligned;
        final double instS, origS, aheadS, fallbackS, snapS;
        final double[] bounds;     // original-song seconds of section bounds
        final double[][] choruses; // original-song [start, end]
        final int xfadeMs, fadeMs;

        private After(Map<?, ?> m, String uri) {
            this.uri = uri;
            title = text(m.get("title"));
            artist = text(m.get("artist"));
            key = text(m.get("key"));
            String vid = text(m.get("video_id"));
            // The radio address is built from this; refuse anything that is not the short
            // YouTube id rather than carrying handed-over text into a URL.
            videoId = VIDEO_ID.matcher(vid).matches() ? vid : "";
            aligned = Json.asBool(m.get("aligned"), false);
            instS = Math.max(0, Json.asDouble(m.get("inst_s"), 0));
            origS = Math.max(0, Json.asDouble(m.get("orig_s"), 0));
            bounds = numbers(m.get("bounds"));
            List<double[]> cs = new ArrayList<>();
            Object raw = m.get("choruses");
            if (raw instanceof List) for (Object o : (List<?>) raw) {
                double[] pair = numbers(o);
                if (pair.length >= 2) cs.add(new double[]{pair[0], pair[1]});
            }
            choruses = cs.toArray(new double[0][]);
            // Both fades are clamped to 0..20000 ms; an aligned handover defaults to a 2000 ms
            // crossfade, any other to 3000.
            xfadeMs = (int) Math.max(0, Math.min(20000, Json.asDouble(m.get("xfade_ms"),
                    aligned ? 2000 : 3000)));
            fadeMs = (int) Math.max(0, Math.min(20000, Json.asDouble(m.get("fade_ms"), 3000)));
            aheadS = Math.max(0, Json.asDouble(m.get("ahead_s"), 15));
            // At least one second, so the fallback end always lies after the start.
            fallbackS = Math.max(1, Json.asDouble(m.get("fallback_s"), 30));
            snapS = Math.max(0, Json.asDouble(m.get("snap_s"), 8));
        }

        double startPos(double mainPosS) {
            return VocalHandover.startPos(mainPosS, instS, origS, aligned, bounds, snapS);
        }

        double end(double startS) {
            return chooseEnd(startS, origS, bounds, choruses, aheadS, fallbackS);
        }

        boolean canRadio() {
            return !videoId.isEmpty();
        }
    }

    /** The radio address for a video. An http(s) radio address gets the video as a "v"
     * parameter, with any fragment dropped; anything else falls back to the YouTube watch
     * address. */
    static String radioLabel(String radio, String videoId) {
        if (radio == null || !(radio.startsWith("http://") || radio.startsWith("https://"))) {
            return "https://www.youtube.com/watch?v=" + videoId;
        }
        int hash = radio.indexOf('#');
        if (hash >= 0) radio = radio.substring(0, hash);
        // Appends with ? when there is no query yet, else with &.
        return radio + (radio.indexOf('?') < 0 ? '?' : '&') + "v=" + videoId;
    }

    /** The report of one handover: what played, and from where to where on the song's own
     * clock. */
    static Map<String, Object> report(After a, boolean up, double startS, double windowS,
            double durS, boolean kept, String why) {
        Map<String, Object> facts = new LinkedHashMap<>();
        // up is reported true only when there is an after-song.
        facts.put("up", up && a != null);
        if (a != null) {
            facts.put("title", a.title);
            facts.put("artist", a.artist);
            facts.put("key", a.key);
            facts.put("video_id", a.videoId);
            // A missing, zero, negative or NaN duration falls back to the song's original length.
            if (!(durS > 0)) durS = a.origS;
            facts.put("dur_s", round(durS));
            facts.put("pos_s", round(Math.max(0, startS)));
            // A kept song ends at its full duration; otherwise the end is the window, capped at
            // the duration.
            facts.put("end_s", round(kept ? durS : Math.min(windowS, durS)));
            facts.put("kept", kept);
        }
        if (why != null && !why.isEmpty()) facts.put("why", why);
        return facts;
    }

    private static double round(double v) {
        // One decimal place; NaN or infinite values report as 0.
        return Double.isFinite(v) ? Math.round(v * 10.0) / 10.0 : 0;
    }

    private static String text(Object o) {
        String s = Json.asString(o);
        return s == null ? "" : s.trim();
    }

    /** null when the payload names no after-song or no song long enough to hand over. */
    static After parse(Object payload) {
        if (!(payload instanceof Map)) return null;
        Map<?, ?> m = (Map<?, ?>) payload;
        String uri = Json.asString(m.get("uri"));
        if (uri == null || uri.trim().isEmpty()) return null;
        After a = new After(m, uri.trim());
        // Songs of one second or less are refused, so origS - 1 in startPos stays above 0.
        return a.origS > 1 ? a : null;
    }

    /**
     * Where the after-song starts, on its original clock. An aligned handover (or one without
     * a known instrumental length) takes the main position as is. Otherwise the main position
     * wraps at instS, is scaled onto origS, and snaps to the nearest bound (or 0) within snapS.
     * The result is kept at least one second before the song's end.
     */
    static double startPos(double mainPosS, double instS, double origS,
            boolean aligned, double[] bounds, double snapS) {
        double pos;
        if (aligned || instS <= 0) {
            pos = Math.max(0, mainPosS);
        } else {
            // Worked: main at 250 s with instS 200 gives frac 0.25; with origS 240 that is 60 s.
            // The % of a negative position stays negative, hence the +1.
            double frac = (mainPosS / instS) % 1.0;
            if (frac < 0) frac += 1;
            pos = frac * origS;
            // Starting best at |pos| makes 0 a snap target too; a bound replaces it only when
            // strictly closer.
            double best = Math.abs(pos);
            double downbeat = 0;
            if (bounds != null) for (double bound : bounds) {
                double distance = Math.abs(pos - bound);
                if (distance < best) { best = distance; downbeat = bound; }
            }
            // E.g. pos 60, bounds {55, 70}, snapS 8: 55 is 5 away, so the start becomes 55.
            if (best <= snapS) pos = downbeat;
        }
        return Math.max(0, Math.min(pos, origS - 1));
    }

    /**
     * Where the vocal part ends: the earliest chorus end at least aheadS after start, else the
     * earliest such bound, else start+fallback; never past the end of the song.
     */
    static double chooseEnd(double startS, double origS, double[] bounds,
            double[][] choruses, double aheadS, double fallbackS) {
        // Worked: start 60, aheadS 15 gives earliest 75; chorus ends 70 and 90 pick 90; without
        // choruses, bounds 80 and 100 pick 80; with neither, 60 + 30 = 90.
        double earliest = startS + aheadS;
        double end = Double.NaN;
        if (choruses != null) for (double[] chorus : choruses) {
            // end != end is the NaN test, true while no candidate has been taken.
            if (chorus.length >= 2 && chorus[1] >= earliest && (end != end || chorus[1] < end)) {
                end = chorus[1];
            }
        }
        if (end != end && bounds != null) for (double bound : bounds) {
            if (bound >= earliest && (end != end || bound < end)) end = bound;
        }
        if (end != end) end = startS + fallbackS;
        return Math.min(end, origS);
    }

    /** Gain of the outgoing bed over fade progress t in [0, 1], on a quarter circle:
     * cos²+sin² is 1, so together with songGain the power stays constant. */
    static double bedGain(double t) {
        return Math.cos(clamp01(t) * Math.PI / 2);
    }

    /** Gain of the incoming song, the complement of bedGain on the same curve. */
    static double songGain(double t) {
        return Math.sin(clamp01(t) * Math.PI / 2);
    }

    private static double clamp01(double t) {
        // NaN maps to 0, so the bed stays at full gain and the song silent.
        return t == t ? Math.max(0, Math.min(1, t)) : 0;
    }

    private static double[] numbers(Object o) {
        if (!(o instanceof List)) return new double[0];
        List<?> list = (List<?>) o;
        double[] out = new double[list.size()];
        int n = 0;
        for (Object item : list) {
            double v = Json.asDouble(item, Double.NaN);
            // Non-numbers and NaN entries are dropped, and the array is trimmed to the count kept.
            if (v == v) out[n++] = v;
        }
        return Arrays.copyOf(out, n);
    }
}
