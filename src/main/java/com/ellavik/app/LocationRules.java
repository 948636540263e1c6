package com.ellavik.app;

import java.util.Locale;

/**
 * Report-shaping for shared location: how coarse a fix is sent, when a new
 * fix is worth sending, and how a report is written as JSON.
 */
final class LocationRules {
    private LocationRules() {}

    /**
     * Accuracy floor, in metres, for a coarsened fix. Its coordinates are
     * rounded to two decimal places, so a smaller reported accuracy would
     * overstate it.
     */
    static final double ROUGH_ACCURACY_M = 1000.0;

    /** Interval between periodic shares. */
    static final long SHARE_EVERY_MS = 15L * 60L * 1000L;
    /** Distance moved that makes a fix worth sending early. */
    static final double SHARE_MOVE_M = 250.0;

    /** The report sent when sharing is off. */
    static final String OFF = "{\"off\":true}";

    /** Comma-separated report kinds, always ending in "dnd". */
    static String kinds(boolean photo, boolean location) {
        StringBuilder k = new StringBuilder();
        if (photo) k.append("photo,");
        if (location) k.append("location,");
        // "dnd" is always last, e.g. photo only gives "photo,dnd".
        return k.append("dnd").toString();
    }

    /** Round a coordinate to two decimal places. */
    static double rough(double deg) {
        // Math.round rounds halves up, e.g. 52.5237 → 52.52. 0.01° of latitude is about 1.1km, in
        // line with the 1000m floor.
        return Math.round(deg * 100.0) / 100.0;
    }

    /**
     * Shape one fix for the wire. A coarse fix has rounded coordinates and an
     * accuracy of at least {@link #ROUGH_ACCURACY_M}; otherwise the
     * coordinates are kept and the accuracy is rounded to 0.1m.
     */
    static Fix fix(double lat, double lon, double accuracyM, long timeMs, boolean coarse) {
        if (coarse) {
            // Unknown accuracy becomes the floor, and the result is whole metres, e.g. 35m → 1000.
            double a = Double.isNaN(accuracyM) ? ROUGH_ACCURACY_M : Math.max(ROUGH_ACCURACY_M, accuracyM);
            return new Fix(rough(lat), rough(lon), Math.round(a), timeMs / 1000L, false);
        }
        // NaN is kept so json() leaves accuracy out, e.g. 12.34 → 12.3.
        double acc = Double.isNaN(accuracyM) ? Double.NaN : Math.round(accuracyM * 10.0) / 10.0;
        return new Fix(lat, lon, acc, timeMs / 1000L, true);
    }

    /** An error report with the message escaped for JSON. */
    static String error(String why) {
        // Backslashes are escaped before quotes, so the backslash added for a quote is not
        // doubled.
        return "{\"error\":\"" + why.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /** Whether this fix earns its send: no earlier post, 14 minutes since
     *  it, or enough movement. */
    static boolean shouldPost(Fix last, long lastTimeMs, Fix next, long nextTimeMs) {
        // A zero or negative last time counts as no earlier post.
        if (last == null || lastTimeMs <= 0) return true;
        // 840000ms is 14 minutes, one minute under SHARE_EVERY_MS; exactly 14 minutes qualifies.
        if (nextTimeMs - lastTimeMs >= 840000L) return true;
        return distanceM(last.lat, last.lon, next.lat, next.lon) >= SHARE_MOVE_M;
    }

    /** Haversine distance in metres. */
    static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
        double dPhi = phi2 - phi1, dLam = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
            + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLam / 2) * Math.sin(dLam / 2);
        // 6371000 is the Earth's mean radius in metres.
        return 2 * 6371000 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** One location report. */
    static final class Fix {
        final double lat, lon, accuracyM;
        /** Unix seconds. */
        final long atS;
        final boolean precise;

        Fix(double lat, double lon, double accuracyM, long atS, boolean precise) {
            this.lat = lat;
            this.lon = lon;
            this.accuracyM = accuracyM;
            this.atS = atS;
            this.precise = precise;
        }

        /** The report as JSON; accuracy is left out when unknown. */
        String json() {
            StringBuilder sb = new StringBuilder()
                .append("{\"lat\":").append(num(lat)).append(",\"lon\":").append(num(lon));
            if (!Double.isNaN(accuracyM)) sb.append(",\"accuracy_m\":").append(num(accuracyM));
            return sb.append(",\"at\":").append(atS).append(",\"precise\":").append(precise)
                .append('}').toString();
        }
    }

    /**
     * A number for JSON: whole values without a fraction, others with at most
     * seven decimals and no trailing zeros.
     */
    private static String num(double v) {
        // Whole values print without a fraction, e.g. 1000.0 → "1000".
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return String.valueOf((long) v);
        // Locale.ROOT keeps the decimal point a '.', e.g. 52.52 → "52.5200000" → "52.52".
        String s = String.format(Locale.ROOT, "%.7f", v)
            .replaceAll("0+$", "");
        // A value that rounds to no decimals, e.g. 1e-8 → "0.", loses the trailing dot and becomes
        // "0".
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }
}
