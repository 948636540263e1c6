package com.ellavik.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Pure text shaping for the conversation widget. It knows nothing of Android, so every
 * rule below is a plain test: which sessions sit on top (something is blocked first),
 * which waiting row the user has since answered, and what survives of markdown on a
 * plain screen.
 *
 * <p>Only inline formatting and visual markers are stripped; the sentences stay exactly
 * as they were written.</p>
 */
final class WidgetText {
    private WidgetText() {}

    /** Longest body kept on the widget. */
    static final int REPLY_MAX = 1500;

    /** Inline formatting that carries no words: bold, italics, code. */
    private static final Pattern EMPHASIS = Pattern.compile("\\*\\*|__|`");
    /** Visual markers are noise on a surface that has no canvas to send them to. */
    private static final Pattern MARKER = Pattern.compile("\\[\\[(?:visual|reveal):[^\\]]*\\]\\]");
    /**
     * Removes only the fence line, with any language tag after the backticks; the code inside
     * stays as text.
     */
    private static final Pattern FENCE = Pattern.compile("(?m)^```[^\\n]*\\n?");
    private static final Pattern HEADING = Pattern.compile("(?m)^#{1,6}\\s+");
    private static final Pattern BULLET = Pattern.compile("(?m)^\\s*[-*]\\s+");
    /** Links read as their words. */
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)\\]\\([^)]*\\)");
    private static final Pattern BLANKS = Pattern.compile("\\n{3,}");

    /**
     * Most urgent first: approvals, then working, then waiting. The sort is stable, so rows
     * of the same rank keep their order.
     */
    static List<NotifyRules.Row> ordered(List<NotifyRules.Row> rows) {
        List<NotifyRules.Row> out = new ArrayList<>(rows);
        // Ranks are only 0 to 2, so the subtraction cannot overflow. Any state other than approval
        // or working sorts with waiting.
        Collections.sort(out, (a, b) -> rank(a.state) - rank(b.state));
        return out;
    }

    private static int rank(String state) {
        if ("approval".equals(state)) return 0;
        if ("working".equals(state)) return 1;
        return 2; // waiting: quiet, last
    }

    /**
     * A waiting turn whose session is now working has been answered by the user. Returns the
     * last such row from {@code lastSeen}, or null when nothing was answered.
     */
    static NotifyRules.Row replied(List<NotifyRules.Row> all, List<NotifyRules.Row> lastSeen) {
        NotifyRules.Row answered = null;
        for (NotifyRules.Row seen : lastSeen) {
            if (!"waiting".equals(seen.state)) continue;
            for (NotifyRules.Row now : all) {
                // There is no break, so later matches overwrite earlier ones and the last answered
                // row in lastSeen wins.
                if (now.session.equals(seen.session) && "working".equals(now.state)) answered = seen;
            }
        }
        return answered;
    }

    /** A conversation as it appears on the widget: plain words, bounded, line breaks intact. */
    static String clean(String body) {
        if (body == null) return "";
        // Order matters. Fences must go before EMPHASIS, or the backticks would be stripped and
        // the fence line would be left as text. Markers must go before LINK.
        String out = MARKER.matcher(body).replaceAll("");
        out = FENCE.matcher(out).replaceAll("");
        out = HEADING.matcher(out).replaceAll("");
        // "* " at a line start becomes "• ". "**bold" does not match, because the second character
        // is not whitespace.
        out = BULLET.matcher(out).replaceAll("\u2022 ");
        out = LINK.matcher(out).replaceAll("$1");
        out = EMPHASIS.matcher(out).replaceAll("");
        // Carriage returns go before BLANKS, so CRLF runs of blank lines collapse too.
        out = out.replace("\r", "");
        out = BLANKS.matcher(out).replaceAll("\n\n").trim();
        // For example, 1600 characters are cut to 1500, trimmed, then given an ellipsis, so the
        // result can be 1501 characters long.
        if (out.length() > REPLY_MAX) out = out.substring(0, REPLY_MAX).trim() + "\u2026";
        return out;
    }
}
