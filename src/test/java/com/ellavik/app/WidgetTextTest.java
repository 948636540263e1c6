/*
 * Plain JUnit tests of WidgetText's helpers on NotifyRules.Row values, with no Android host
 * involved. They cover how markdown is stripped and capped, how rows are ordered by state, and how
 * the replied session is picked from two snapshots.
 */
package com.ellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class WidgetTextTest {
    /**
     * Only session and state matter to these helpers; the other fields are empty or 0.
     */
    private static NotifyRules.Row row(String session, String state) {
        return new NotifyRules.Row(session, state, "", "", 0);
    }

    @Test
    public void cleanKeepsTheWordsOfMarkdownAndDropsMarkers() {
        assertEquals("", WidgetText.clean(null));
        // Heading marks and code fences are dropped, CRLF becomes LF, "-" and "*" bullets become
        // "•", link and [[...]] markup is removed, and runs of blank lines shrink to one.
        assertEquals("Title\n\u2022 one\n\u2022 two\ncode\nbold and link\n\nend",
            WidgetText.clean("# Title\r\n- one\n* two\n```js\ncode\n```\n**bold** and [link](http://x)[[reveal:y]]\n\n\n\nend"));
        // 1600 characters are cut to REPLY_MAX, and an ellipsis is added as the last character.
        String longText = WidgetText.clean("x".repeat(1600));
        assertEquals(WidgetText.REPLY_MAX + 1, longText.length());
        assertEquals('\u2026', longText.charAt(WidgetText.REPLY_MAX));
    }

    @Test
    public void orderedPutsApprovalsThenWorkingThenTheRestInTheirOrder() {
        // approval comes first, then working, then the rest in their input order, giving a k w1 x
        // w2.
        List<NotifyRules.Row> rows = Arrays.asList(row("w1", "waiting"), row("k", "working"), row("x", "other"),
            row("a", "approval"), row("w2", "waiting"));
        StringBuilder order = new StringBuilder();
        for (NotifyRules.Row r : WidgetText.ordered(rows)) order.append(r.session).append(' ');
        assertEquals("a k w1 x w2 ", order.toString());
    }

    @Test
    public void repliedIsTheLastWaitingTurnNowWorking() {
        NotifyRules.Row w1 = row("s1", "waiting"), w2 = row("s2", "waiting");
        // The first list is the current rows and the second the earlier ones. When both waiting
        // sessions are now working, the later one, s2, is returned.
        assertSame(w2, WidgetText.replied(Arrays.asList(row("s1", "working"), row("s2", "working")), Arrays.asList(w1, w2)));
        assertNull(WidgetText.replied(Arrays.asList(row("s1", "waiting"), row("s2", "approval")), Arrays.asList(w1, w2)));
        // s1 was in approval before, not waiting, so it does not count as replied.
        assertNull(WidgetText.replied(Arrays.asList(row("s1", "working")), Arrays.asList(row("s1", "approval"))));
    }
}
