package com.ellavik.app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BedAndCtlRulesTest {
    @Test
    public void bedMixReadsItsKeysWithDefaultsAndRefusesBadText() {
        BedMix m = BedMix.parse("{\"gain_db\":-6,\"breathe_db\":4,\"carve_db\":3,\"level_db\":-30,\"intro_ms\":800,"
            + "\"outro\":\" end.mp3 \",\"after\":{\"uri\":\"s.mp3\",\"orig_s\":30}}");
        assertEquals(-6, m.gainDb, 0);
        assertEquals(4, m.breatheDb, 0);
        assertEquals(-30, m.levelDb, 0);
        assertEquals(800, m.introMs);
        assertEquals("end.mp3", m.outro);
        assertEquals("s.mp3", m.after.uri);
        assertEquals(1800, m.carveHz(), 0);
        assertEquals(250, m.holdMs);
        BedMix plain = BedMix.parse("{}");
        assertNull(plain.levelDb);
        assertNull(plain.after);
        assertNull(plain.outro);
        assertNull(BedMix.parse(null));
        assertNull(BedMix.parse(" "));
        assertNull(BedMix.parse("[1]"));
        assertEquals(1500, BedMix.holdMs("1500"));
        assertEquals(0, BedMix.holdMs(null));
        assertEquals(0, BedMix.holdMs("soon"));
    }

    @Test
    public void bedLevelAndTheChainFollowTheMix() {
        assertEquals(-10, BedLevel.parse("-10"), 0);
        assertNull(BedLevel.parse("x"));
        assertNull(BedLevel.parse(201));
        BedMix m = BedMix.parse("{\"level_db\":-30}");
        assertEquals(20, BedLevel.moveDb(m, -10.0), 0);
        assertEquals(40, BedLevel.moveDb(m, 30.0), 0);
        assertEquals(0, BedLevel.moveDb(BedMix.parse("{}"), -10.0), 0);
        assertEquals(500, BedDsp.sweepCutoff(500, 0), 1e-9);
        assertEquals(BedDsp.OPEN_HZ, BedDsp.sweepCutoff(500, 1), 1e-6);
    }

    @Test
    public void serverCtlAsksTheServerFirstAndFallsBackOtherwise() {
        List<String> posted = new ArrayList<>();
        int[] code = {200};
        ServerCtl.Http http = (url, token, json) -> {
            posted.add(url + " " + token + " " + json);
            return new ServerCtl.Response(code[0], code[0] == 200 ? "{}" : "{\"error\":\"unknown action\"}");
        };
        ServerCtl.Server[] server = {new ServerCtl.Server("http://s", "t")};
        ServerCtl ctl = new ServerCtl(() -> server[0], http, Runnable::run);
        int[] local = {0};
        ctl.route(ServerCtl.Move.NEXT, () -> local[0]++);
        assertEquals("[http://s/speech/ctl t {\"action\":\"next\",\"arg\":1}]", posted.toString());
        assertEquals(0, local[0]);
        code[0] = 400;
        ctl.routeSteps(ServerCtl.Move.FASTER, 2, () -> local[0]++);
        assertEquals(2, local[0]);
        server[0] = null;
        ctl.route(ServerCtl.Move.RESET_SPEED, () -> local[0]++);
        assertEquals(3, local[0]);
        assertEquals(2, posted.size());
        assertEquals(1.1, ServerCtl.speedNext(1.0, true), 1e-9);
        assertEquals(0.9, ServerCtl.speedNext(1.0, false), 1e-9);
        assertEquals(0.5, ServerCtl.speedNext(0.5, false), 1e-9);
        assertEquals(2.0, ServerCtl.speedNext(2.0, true), 1e-9);
        assertTrue(ServerCtl.speedNext(1.25, true) > 1.25);
    }
}
