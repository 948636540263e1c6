package com.ellavik.app.speech;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MicSteadyRulesTest {
    @Test
    public void oneOpenZonePendsNothingWhileCyclingAndCountsDownAfter() {
        MicSteady m = new MicSteady();
        // The first minute counts as cycling, so one open zone never engages.
        m.update(1, 0);
        assertEquals(-1, m.pendingInMs(100));
        m.update(0, 60000);
        m.update(1, 60100);
        assertEquals(300, m.pendingInMs(60200));
    }
}
