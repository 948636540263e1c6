package com.ellavik.app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SongKeysAndToneRulesTest {
    @Test
    public void aSinglePressStopsAndAPairKeepsOrGoesToTheRadio() {
        SongKeys k = new SongKeys();
        assertEquals(SongKeys.Act.NONE, k.press(SongKeys.Key.PLAY_PAUSE, 100, false, true));
        assertEquals(SongKeys.Act.WAIT, k.press(SongKeys.Key.PLAY_PAUSE, 1000, true, true));
        assertTrue(k.single(1000));
        assertEquals(SongKeys.Act.RADIO, k.press(SongKeys.Key.PLAY_PAUSE, 1300, true, true));
        assertFalse(k.single(1000));
        // After a pair, the next press starts over; one too late is a single press again.
        assertEquals(SongKeys.Act.WAIT, k.press(SongKeys.Key.PLAY_PAUSE, 1400, true, false));
        assertEquals(SongKeys.Act.KEEP, k.press(SongKeys.Key.PLAY_PAUSE, 1500, true, false));
        assertEquals(SongKeys.Act.WAIT, k.press(SongKeys.Key.PLAY_PAUSE, 3000, true, false));
        assertEquals(SongKeys.Act.WAIT, k.press(SongKeys.Key.PLAY_PAUSE, 3450, true, false));
        assertEquals(SongKeys.Act.KEEP, k.press(SongKeys.Key.NEXT, 9000, true, true));
        assertEquals(SongKeys.Act.NONE, k.press(SongKeys.Key.PREVIOUS, 9100, true, true));
    }

    @Test
    public void aPhoneToneStandsInForTheCueOnlyWhenItsKindHasOne() {
        assertEquals(ToneKind.Kind.ALERT, ToneKind.parse(" Alert "));
        assertEquals(ToneKind.Kind.PEOPLE, ToneKind.parse("people"));
        assertEquals(ToneKind.Kind.NONE, ToneKind.parse("bells"));
        assertEquals(ToneKind.Kind.NONE, ToneKind.parse(null));
        ToneKind.Plan tone = ToneKind.decide(ToneKind.Kind.PEOPLE, false, true, "u.mp3");
        assertTrue(tone.silenceCue);
        assertEquals(ToneKind.Kind.PEOPLE, tone.phoneSound);
        assertFalse(tone.red5Under);
        ToneKind.Plan none = ToneKind.decide(ToneKind.Kind.ALERT, false, false, "u.mp3");
        assertFalse(none.silenceCue);
        assertNull(none.phoneSound);
        assertTrue(none.red5Under);
        assertFalse(ToneKind.decide(ToneKind.Kind.NONE, false, false, null).red5Under);
    }
}
