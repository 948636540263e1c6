package com.ellavik.app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechOwnerAndTextRulesTest {
    private static Map<String, Object> frame(String... ops) {
        Map<String, Object> f = new HashMap<>();
        List<Object> list = new java.util.ArrayList<>();
        for (String op : ops) list.add(Collections.singletonMap("op", op));
        f.put("ops", list);
        return f;
    }

    @Test
    public void aLoadClaimsSpeechOthersWaitUntilItIsIdleLongEnoughAndATakeInterrupts() {
        SpeechOwner o = new SpeechOwner();
        assertEquals(SpeechOwner.Act.APPLY, o.onFrame("", frame("load")));
        assertEquals(SpeechOwner.Act.HOLD, o.onFrame("b", frame("load")));
        assertTrue(o.elsewhere("b"));
        assertEquals(1, o.heldLoads("b"));
        // The owner goes only after RELEASE_MS of idle readings; a busy reading restarts it.
        assertFalse(o.onPlayer(true, 1000));
        assertFalse(o.onPlayer(false, 2000));
        assertFalse(o.onPlayer(true, 2500));
        assertFalse(o.onPlayer(true, 2500 + SpeechOwner.RELEASE_MS - 1));
        assertTrue(o.onPlayer(true, 2500 + SpeechOwner.RELEASE_MS));
        List<SpeechOwner.Held> back = o.release();
        assertEquals(1, back.size());
        assertEquals("b", o.owner());
        // A take from another server stops the owner's speech and claims it.
        assertEquals(SpeechOwner.Act.HOLD, o.onFrame("", frame("set")));
        assertEquals(SpeechOwner.Act.TAKE, o.onFrame("", frame("take")));
        assertEquals("", o.owner());
        assertEquals(0, o.heldLoads(""));
    }

    @Test
    public void replyTextSplitsIntoSentencesAndItsPropertiesReadPlainly() {
        assertEquals(Arrays.asList("Hi there.", "How are you?", "Fine!"), PhoneVoice.sentences("Hi there.  How are you? Fine!"));
        assertEquals(Arrays.asList("3.5 km away"), PhoneVoice.sentences("3.5 km away"));
        assertEquals("+0%", Prosody.ssml(0));
        assertEquals(-90, Prosody.volume("-120%"));
        assertNull(UnderSound.uri("  "));
        assertTrue(UnderSound.loops(" Yes "));
        assertFalse(UnderSound.loops("on"));
        UnderSound.Edge e = new UnderSound.Edge();
        assertTrue(e.due(true));
        assertFalse(e.due(true));
        assertFalse(e.due(false));
        assertTrue(e.due(true));
    }
}
