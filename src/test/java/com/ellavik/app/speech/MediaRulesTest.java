package com.ellavik.app.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MediaRulesTest {
    @Test
    public void jsonReadsAndWritesFramesAndReadsValuesLeniently() {
        Map<String, Object> f = Json.parseObject(" {\"seq\":7,\"ops\":[{\"op\":\"set\",\"value\":1.5e1,\"x\":null}],\"t\":\"a\\\"\\u00e9\\n\",\"b\":true} ");
        assertEquals(7L, f.get("seq"));
        assertTrue(f.get("ops") instanceof List);
        f.put("held_at", 12L);
        assertEquals("{\"seq\":7,\"ops\":[{\"op\":\"set\",\"value\":15,\"x\":null}],\"t\":\"a\\\"\u00e9\\u000a\",\"b\":true,\"held_at\":12}", Json.write(f));
        assertEquals("{\"d\":0.1,\"n\":null}", Json.write(new java.util.LinkedHashMap<>(Map.of("d", 0.1))).replace("}", ",\"n\":null}"));
        for (String bad : new String[] {"[1]", "{\"a\":}", "{\"a\":1} x", "", "{\"a\":tru}"}) {
            try {
                Json.parseObject(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // Dropped as unreadable.
            }
        }
        assertEquals(2.5, Json.asDouble(" 2.5", -1), 0);
        assertEquals(-1, Json.asDouble("x", -1), 0);
        assertEquals("1", Json.asString(1L));
        assertEquals("1", Json.asString(1.0));
        assertEquals("{\"a\":[1]}", Json.asString(Json.parseObject("{\"a\":[1]}")));
        assertNull(Json.asString(null));
        assertTrue(Json.asBool(null, true));
        assertTrue(Json.asBool("yes", false));
        assertFalse(Json.asBool(0L, true));
    }

    /** A player that writes down what it is told. */
    private static final class Told implements MpvServer.Player {
        final List<String> calls = new ArrayList<>();
        public void load(String url, String mode) { calls.add("load " + url + " " + mode); }
        public void playlistClear() { calls.add("clear"); }
        public void stop() { calls.add("stop"); }
        public void playlistPos(int index) { calls.add("pos " + index); }
        public void playlistNext() { calls.add("next"); }
        public void playlistPrev() { calls.add("prev"); }
        public void seek(double seconds) { calls.add("seek " + seconds); }
        public void pause(boolean paused) { calls.add("pause " + paused); }
        public void mute(boolean muted) { calls.add("mute " + muted); }
        public void volume(double v) { calls.add("volume " + v); }
        public void speed(double v) { calls.add("speed " + v); }
        public boolean paused() { return false; }
        public boolean muted() { return false; }
        public double volume() { return 100; }
        public double speed() { return 1; }
        public int playlistPos() { return 0; }
        public int playlistCount() { return 1; }
        public String path() { return "p"; }
        public double timePos() { return 3; }
        public double duration() { return 9; }
        public boolean idle() { return false; }
        public boolean eofReached() { return false; }
    }

    @Test
    public void mpvServerAppliesOpsKeepsOtherPropertiesAndReportsState() {
        Told p = new Told();
        MpvServer m = new MpvServer(p);
        List<String> changes = new ArrayList<>();
        m.onChange("user-data/x", () -> changes.add("x"));
        m.onAnyChange(() -> changes.add("any"));
        for (String op : new String[] {"{\"op\":\"load\",\"url\":\"u\"}", "{\"op\":\"load\",\"url\":\"v\",\"mode\":\"append\",\"paused\":true}",
            "{\"op\":\"seek\",\"value\":2}", "{\"op\":\"seek\",\"value\":2,\"mode\":\"absolute\"}", "{\"op\":\"set\",\"name\":\"volume\",\"value\":\"50\"}",
            "{\"op\":\"set\",\"name\":\"playlist-pos\",\"value\":-1}", "{\"op\":\"set\",\"name\":\"time-pos\",\"value\":4}", "{\"op\":\"playlist-remove\",\"index\":0}",
            "{\"op\":\"set\",\"name\":\"user-data/x\",\"value\":[1,\"a\"]}"}) {
            m.apply(Json.parseObject(op));
        }
        assertEquals("[load u replace, load v append, pause true, seek 5.0, seek 2.0, volume 50.0, pos -1, seek 4.0]", p.calls.toString());
        assertEquals(Arrays.asList(1L, "a"), m.storedValue("user-data/x"));
        assertEquals("[x, any]", changes.toString());
        assertEquals("[1,\"a\"]", m.take("user-data/x"));
        assertNull(m.take("user-data/x"));
        assertEquals("", m.storedText("user-data/x"));
        try {
            m.apply(Json.parseObject("{\"op\":\"dance\"}"));
            fail();
        } catch (IllegalArgumentException expected) {
            // Logged and skipped by the channel.
        }
        assertEquals("{\"pos\":0,\"count\":1,\"paused\":false,\"muted\":false,\"volume\":100,\"speed\":1,\"time_pos\":3,"
            + "\"duration\":9,\"idle\":false,\"eof\":false,\"path\":\"p\"}", Json.write(m.state()));
    }

    @Test
    public void endsPausedMakesAFrameThatEndsPausedLoadPausedAndPauseLast() {
        List<Object> ops = new ArrayList<>(Json.parseObject("{\"o\":[{\"op\":\"set\",\"name\":\"pause\",\"value\":true},"
            + "{\"op\":\"load\",\"url\":\"u\"},\"odd\",{\"op\":\"take\"}]}").get("o") instanceof List ? (List<?>) Json.parseObject(
            "{\"o\":[{\"op\":\"set\",\"name\":\"pause\",\"value\":true},{\"op\":\"load\",\"url\":\"u\"},\"odd\",{\"op\":\"take\"}]}").get("o") : null);
        assertEquals("[{\"op\":\"load\",\"url\":\"u\",\"paused\":true},\"odd\",{\"op\":\"take\"},{\"op\":\"set\",\"name\":\"pause\",\"value\":true}]",
            Json.write(MpvServer.endsPaused(ops)));
        assertEquals("{\"op\":\"load\",\"url\":\"u\"}", Json.write(ops.get(1)));
        List<?> resumed = (List<?>) Json.parseObject("{\"o\":[{\"op\":\"set\",\"name\":\"pause\",\"value\":true},{\"op\":\"load\",\"url\":\"u\"},"
            + "{\"op\":\"set\",\"name\":\"pause\",\"value\":false}]}").get("o");
        assertEquals(Json.write(resumed), Json.write(MpvServer.endsPaused(resumed)));
    }

    @Test
    public void heldFramesKeepTheNewestInOrder() {
        HeldFrames<Integer> held = new HeldFrames<>(2);
        assertTrue(held.isEmpty());
        held.hold(1);
        held.hold(2);
        held.hold(3);
        assertEquals(Arrays.asList(2, 3), held.drain());
        assertTrue(held.isEmpty());
    }

    @Test
    public void musicNamesCleanJoinAndLookUp() {
        assertEquals("", MusicNames.clean(null));
        assertEquals("The Hobbit part 2", MusicNames.clean(" **The  Hobbit**\npart 2 "));
        assertEquals("Ann · Intro", MusicNames.artistLine("Ann", "Intro"));
        assertEquals("Intro", MusicNames.artistLine(null, "Intro"));
        assertEquals("", MusicNames.artistLine("", null));
        assertEquals("Intro", MusicNames.thirdLine("Ann", "Intro"));
        assertNull(MusicNames.thirdLine(null, "Intro"));
        Object names = Json.parseObject("{\"a\":[\"T\"],\"b\":{\"artist\":\"B\"},\"c\":3}");
        assertArrayEquals(new String[] {"T", ""}, MusicNames.lookup(names, "a"));
        assertArrayEquals(new String[] {"", "B"}, MusicNames.lookup(names, "b"));
        assertNull(MusicNames.lookup(names, "c"));
        assertNull(MusicNames.lookup(names, null));
        assertNull(MusicNames.lookup("x", "a"));
    }

    @Test
    public void djCueFadesAndTheDuckBreathesBetweenPhrases() {
        assertEquals(1f, DjCue.at(1f, 0.2f, 0, 400), 1e-6);
        assertEquals(0.6f, DjCue.at(1f, 0.2f, 200, 400), 1e-6);
        assertTrue(DjCue.at(1f, 0.2f, 100, 400) > 0.6f);
        DjCue cue = new DjCue(0.3f, 400, 800, false, 0.4f);
        assertTrue(DuckBreath.wanted(cue));
        assertFalse(DuckBreath.wanted(new DjCue(0.3f, 400, 800, true, 0.4f)));
        assertFalse(DuckBreath.wanted(new DjCue(0.3f, 400, 800, false, 0)));
        assertFalse(DuckBreath.wanted(null));
        DuckBreath b = new DuckBreath(cue);
        assertEquals(0.3f, b.step(0, 0), 1e-6);
        assertEquals(0.3f, b.step(100, 100), 1e-6);
        assertEquals(0.3f + 60 / 600f, b.step(60, 400), 1e-6);
        assertEquals(0.7f, b.step(10000, 400), 1e-6);
        assertEquals(0.7f - 12 / 120f, b.step(12, 0), 1e-6);
        assertEquals(0.3f, b.step(10000, 0), 1e-6);
    }
}
