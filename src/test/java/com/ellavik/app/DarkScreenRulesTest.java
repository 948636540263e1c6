/*
 * Unit tests for the pure rules behind the dark screen, run without an Android runtime: stroke
 * classification, seek snapping, player row fitting, ambient light smoothing, the auto-black
 * delay, the notice stack, caption trimming, and which player keys go to the page. Each test
 * drives a rule directly with numbers and checks the outcome.
 */
package com.ellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class DarkScreenRulesTest {
    private static BlackGestures gestures(boolean player) {
        // A 1000 by 2000 screen; player(player) sets whether the dim player is up, which changes
        // what the same stroke means.
        BlackGestures g = new BlackGestures(1000, 2000, 96, 10, 80);
        g.player(player);
        return g;
    }

    /**
     * One finger down at time 0, a single move to the end point, and the lift at ms, so ms is the
     * stroke's duration.
     */
    private static BlackGestures.Act stroke(BlackGestures g, float x0, float y0, float x1, float y1, long ms) {
        g.down(x0, y0, 0);
        g.move(1, x1, y1, y1);
        return g.up(x1, y1, ms);
    }

    @Test
    public void blackGesturesTellTapsSwipesSlidesAndDrags() {
        // A tiny quick movement wakes, the same spot held 600 ms does nothing, a long drag down
        // from high up brings the player, and a drag up from near the bottom gives the mic.
        assertEquals(BlackGestures.Act.WAKE, stroke(gestures(false), 500, 800, 502, 801, 100));
        assertEquals(BlackGestures.Act.NONE, stroke(gestures(false), 500, 800, 500, 800, 600));
        assertEquals(BlackGestures.Act.PLAYER, stroke(gestures(false), 500, 200, 520, 1000, 300));
        assertEquals(BlackGestures.Act.MIC, stroke(gestures(false), 500, 1900, 510, 1600, 300));
        // With the player up, a drag down near the bottom sends it away, and diagonals low on the
        // screen change speed: up-right is faster, down-left slower; without the player the same
        // diagonal does nothing.
        assertEquals(BlackGestures.Act.PLAYER_AWAY, stroke(gestures(true), 500, 1600, 510, 1900, 300));
        assertEquals(BlackGestures.Act.FASTER, stroke(gestures(true), 300, 1900, 500, 1700, 300));
        assertEquals(BlackGestures.Act.SLOWER, stroke(gestures(true), 500, 1600, 300, 1800, 300));
        assertEquals(BlackGestures.Act.NONE, stroke(gestures(false), 300, 1900, 500, 1700, 300));
        BlackGestures g = gestures(true);
        // Two fingers dragged down fire PLAY_PAUSE once, here at 100 px (1600 to 1700) but not at
        // 50 px, and neither a later move nor the lift repeats it.
        g.down(400, 1600, 0);
        g.pointerDown(2, 1600);
        assertEquals(BlackGestures.Act.NONE, g.move(2, 400, 1650, 1650));
        assertEquals(BlackGestures.Act.PLAY_PAUSE, g.move(2, 400, 1700, 1700));
        assertEquals(BlackGestures.Act.NONE, g.move(2, 400, 1800, 1800));
        assertEquals(BlackGestures.Act.NONE, g.up(400, 1800, 200));
    }

    @Test
    public void dimSeekSnapsToTheNearestMark() {
        // along maps x between the two ends onto 0..1, clamping below: 60 on 10..110 is 0.5, and
        // equal ends give 0 rather than a division by zero.
        assertEquals(0f, DimSeek.along(-5, 10, 110), 0);
        assertEquals(0.5f, DimSeek.along(60, 10, 110), 0);
        assertEquals(0f, DimSeek.along(60, 110, 110), 0);
        float[] marks = {0.25f, 0.5f, 0.75f};
        // 0.6 is closest to 0.5 (index 1); 0.375 lies exactly between 0.25 and 0.5 and takes the
        // lower index 0; no marks gives -1.
        assertEquals(1, DimSeek.nearest(0.6f, marks));
        assertEquals(0, DimSeek.nearest(0.375f, marks));
        assertEquals(-1, DimSeek.nearest(0.5f, new float[0]));
        // snap moves 0.9 to the nearest mark 0.75 but leaves a negative value, and any value when
        // there are no marks, unchanged.
        assertEquals(0.75f, DimSeek.snap(0.9f, marks), 0);
        assertEquals(-1f, DimSeek.snap(-1f, marks), 0);
        assertEquals(0.3f, DimSeek.snap(0.3f, new float[0]), 0);
    }

    @Test
    public void dimPlayerFitShrinksGapsBeforeKeys() {
        assertEquals(336f, DimPlayerFit.available(360, 0, -4), 0);
        // Gaps shrink first: at 420 the full 13 dp gap fits, at 320 the gap narrows with key sizes
        // untouched, and only at 200, with the gap at its minimum, does the middle key drop below
        // 68.
        DimPlayerFit.Row wide = DimPlayerFit.main(420);
        assertEquals(13f, wide.gap, 0);
        assertTrue(Arrays.equals(DimPlayerFit.MAIN_DP, wide.sizes));
        DimPlayerFit.Row tight = DimPlayerFit.main(320);
        assertTrue(tight.gap >= DimPlayerFit.MAIN_MIN_GAP_DP && tight.gap < 13f);
        assertTrue(Arrays.equals(DimPlayerFit.MAIN_DP, tight.sizes));
        DimPlayerFit.Row narrow = DimPlayerFit.main(200);
        assertEquals(DimPlayerFit.MAIN_MIN_GAP_DP, narrow.gap, 0);
        assertTrue(narrow.sizes[2] < 68f);
    }

    @Test
    public void ambientLightRisesAtOnceAndDimsOnlyAfterAWhile() {
        // level maps light onto 0..1, rising between dark and very bright.
        assertEquals(0f, AmbientLight.level(0), 0);
        assertEquals(1f, AmbientLight.level(1e6f), 0);
        assertTrue(AmbientLight.level(50) > 0 && AmbientLight.level(50) < AmbientLight.level(500));
        AmbientLight light = new AmbientLight();
        // next follows a rise at once but holds the bright level through a drop until DIM_AFTER_MS
        // after the first low reading at 1000; bright light at 9000 lifts it straight back.
        float bright = light.next(500, 0);
        assertEquals(bright, light.next(1, 1000), 0);
        assertEquals(bright, light.next(1, 1000 + AmbientLight.DIM_AFTER_MS - 1), 0);
        assertEquals(AmbientLight.level(1), light.next(1, 1000 + AmbientLight.DIM_AFTER_MS), 0);
        assertEquals(bright, light.next(500, 9000), 0);
    }

    @Test
    public void autoBlackWaitsTheTimeoutLessItsLead() {
        // The cover comes 5000 ms before sleep: 30000 gives 25000 and 10000 gives 5000, while 9999
        // and NEVER_MS give -1, no auto-black.
        assertEquals(25000, AutoBlack.waitFor(30000));
        assertEquals(5000, AutoBlack.waitFor(10000));
        assertEquals(-1, AutoBlack.waitFor(9999));
        assertEquals(-1, AutoBlack.waitFor(AutoBlack.NEVER_MS));
    }

    @Test
    public void noticeStackKeepsOneCardASessionNewestFirstAndDimsTheGone() {
        NoticeStack s = new NoticeStack();
        // The item with an empty session is dropped, leaving a and b.
        s.live(Arrays.asList(new NoticeStack.Item("a", "A"), new NoticeStack.Item("b", "B"), new NoticeStack.Item("", "x")), "");
        assertEquals("a b", names(s));
        // A new list replaces what is live: a goes, b stays, c and d arrive.
        s.live(Arrays.asList(new NoticeStack.Item("b", "B2"), new NoticeStack.Item("c", "C"), new NoticeStack.Item("d", "D")), "");
        assertEquals("b c d", names(s));
        // With "b" as the second argument b's card goes, while d, missing from the new list, stays
        // as a dim card and c keeps the stack bright.
        s.live(Collections.singletonList(new NoticeStack.Item("c", "C")), "b");
        assertEquals("c d", names(s));
        assertTrue(s.cards().get(1).dim);
        assertTrue(s.anyBright());
    }

    private static String names(NoticeStack s) {
        StringBuilder b = new StringBuilder();
        for (NoticeStack.Card c : s.cards()) b.append(b.length() > 0 ? " " : "").append(c.session);
        return b.toString();
    }

    @Test
    public void captionFitDropsWholeWordsAndMapsTapsBack() {
        String full = "one two three four";
        assertEquals(full, CaptionFit.shown(full, 0));
        // drop cuts whole leading words until the shown text passes the fit test: cutting "one two
        // " (8 characters) leaves "…three four", 11 characters, within 12, while cutting only "one
        // " leaves 15.
        int drop = CaptionFit.drop(full, t -> t.length() <= 12, 2);
        assertEquals(8, drop);
        assertEquals("\u2026three four", CaptionFit.shown(full, drop));
        // A tap index in the shown text maps back past the one-character ellipsis: "four" at 7
        // gives 7 + 8 − 1 = 14, the ellipsis at 0 gives drop, and -1 with no drop gives 0.
        assertEquals(full.indexOf("four"), CaptionFit.pageOffset(drop, "\u2026three four".indexOf("four"), full.length()));
        assertEquals(drop, CaptionFit.pageOffset(drop, 0, full.length()));
        assertEquals(0, CaptionFit.pageOffset(0, -1, full.length()));
        // When nothing fits, drop is the whole length.
        assertEquals(full.length(), CaptionFit.drop(full, t -> false, 0));
    }

    @Test
    public void dimPlayerSendsToThePageOnlyWhatThePageTakes() {
        // A page that takes keep-reading and play-pause: PLAY_PAUSE goes to it only when the
        // second argument is true, NEXT never does, and NONE takes no keys at all.
        DimPlayer p = new DimPlayer("T", "", "1×", 0.5f, new float[0], true, false, true, Set.of("keep-reading", "play-pause"), false);
        assertEquals("play-pause", DimPlayer.pageKey(BlackGestures.Act.PLAY_PAUSE));
        assertTrue(p.toPage(BlackGestures.Act.PLAY_PAUSE, true));
        assertFalse(p.toPage(BlackGestures.Act.PLAY_PAUSE, false));
        assertFalse(p.toPage(BlackGestures.Act.NEXT, true));
        assertFalse(p.canSeek(true));
        assertTrue(p.showsTitle() && !p.showsTime() && p.showsProgress());
        assertFalse(DimPlayer.NONE.showsProgress() || DimPlayer.NONE.toPage(BlackGestures.Act.KEEP_READING, true));
    }
}
