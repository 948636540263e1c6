package com.ellavik.app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipAndFadeRulesTest {
    @Test
    public void ttsClipsNameTheirSentenceVoiceAndProsody() {
        String src = "tts:r7-s2?text=Hello%20there%2C%20Ann.&voice=en-AU-NatashaNeural&fallback=en-au-x-aub&rate=%2B80%25&volume=-20%25&fx=room";
        assertTrue(TtsClip.is(src));
        assertEquals("r7-s2", TtsClip.idOf(src));
        TtsClip c = TtsClip.parse(src);
        assertEquals("r7-s2 Hello there, Ann. en-AU-NatashaNeural en-au-x-aub room 50 -20",
            c.id + " " + c.text + " " + c.voice + " " + c.fallback + " " + c.fx + " " + c.ratePct + " " + c.volumePct);
        TtsClip plain = TtsClip.parse("tts:a?text=Hi");
        assertNull(plain.voice);
        assertEquals(0, plain.ratePct);
        assertFalse(TtsClip.is("https://x/clip.mp3"));
        assertNull(TtsClip.idOf("/sdcard/a.mp3"));
        for (String bad : new String[] {"tts:?text=Hi", "tts:a", "https://x"}) {
            try {
                TtsClip.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // Not a clip to make.
            }
        }
    }

    @Test
    public void underFadesRunStraightFromTheirLevelAndRideOnTheGain() {
        UnderFade f = new UnderFade(0.8f, 0f, 100, 400);
        assertEquals(0.8f, f.at(0), 0);
        assertEquals(0.8f, f.at(100), 0);
        assertEquals(0.4f, f.at(300), 1e-6);
        assertEquals(0f, f.at(500), 0);
        assertFalse(f.done(499));
        assertTrue(f.done(500));
        assertEquals(60, f.nextMs(40));
        assertEquals(UnderFade.STEP_MS, f.nextMs(200));
        assertEquals(1f, UnderFade.in().at(UnderFade.IN_MS), 0);
        assertEquals(0.5f, UnderFade.quick(0.5f).at(0), 0);
        assertTrue(UnderFade.tail(1f).done(UnderFade.TAIL_MS));
        assertEquals(0.3f, UnderFade.volume(0.6f, 0.5f), 1e-6);
        assertEquals(0.6f, UnderFade.volume(0.6f, 1.5f), 1e-6);
        assertEquals(0f, UnderFade.volume(0.6f, -1f), 0);
    }

    @Test
    public void aRoomClipKeepsItsVoiceAndGetsATailInPlace() throws Exception {
        java.io.File f = java.io.File.createTempFile("clip", ".wav");
        short[] pcm = new short[1600];
        pcm[0] = 16000;
        try (java.io.OutputStream o = new java.io.FileOutputStream(f)) {
            RoomFxFile.writeWav(o, pcm, 16000, 1);
        }
        RoomFxFile.apply(f);
        int[] format = new int[2];
        short[] out = RoomFxFile.readWav(java.nio.file.Files.readAllBytes(f.toPath()), format);
        assertEquals(16000, format[0]);
        assertEquals(1600 + 16000 * RoomFxFile.TAIL_MS / 1000, out.length);
        assertEquals(16000, out[0], 1);
        // The shortest comb answers 29.7 ms after the word, as an echo under it.
        int echo = 0;
        for (int i = 400; i < 1600; i++) echo = Math.max(echo, Math.abs(out[i]));
        assertTrue(echo > 0 && echo < 16000 * RoomFxFile.WET);
        try {
            RoomFxFile.readWav(new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E'}, format);
            fail();
        } catch (java.io.IOException expected) {}
    }
}
