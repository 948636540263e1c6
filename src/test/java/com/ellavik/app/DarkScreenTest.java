/*
 * Robolectric tests of the dark screen cover through the Host harness: the tile and shortcut,
 * auto-black before sleep, the page's ScreenSleep calls feeding the cover and hearing its tap
 * events, the dim player, and touch gestures. host.cover() returns a one-line summary of whether a
 * cover is up, what it shows, the backlight and the screen timeout, and the tests compare against
 * it. Each test starts a fresh Host with a 30000 ms timeout and closes it afterwards.
 */
package com.ellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.ellavik.host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DarkScreenTest {
    /**
     * Too long for the cover to show whole, so the shown text is trimmed from the front behind an
     * ellipsis.
     */
    private static final String CAPTION = "The quick brown fox jumps over the lazy dog and keeps on running across the whole wide "
        + "field until the sun goes down behind the hills and the night comes in with its cold wind and stars shining bright "
        + "above the sleeping town below.";
    private Host host;

    @Before
    public void start() {
        host = Host.start();
        host.screenTimeout(30000);
    }

    @After
    public void end() {
        host.close();
    }

    /** The events a listener has had, once it has had one (waiting up to 2 s). */
    private List<JSONObject> events(String listener) {
        // takeAnswers drains answers for every listener and the ones for other listeners are
        // dropped here, so one events call consumes them for the rest of the test.
        List<JSONObject> out = new ArrayList<>();
        host.until(() -> {
            for (JSONObject a : host.takeAnswers()) if (a.optString("callbackId").equals(listener)) out.add(a.optJSONObject("data"));
            return !out.isEmpty();
        }, 2000);
        return out;
    }

    /** A drag up from the bottom of the cover: the hands-free mic gesture. */
    private void handsFreeGesture() {
        // A drag from 460 up to 300 in two steps, then 300 ms to let the gesture settle.
        host.touch("down", 160, 460);
        host.touch("move", 160, 380);
        host.touch("move", 160, 300);
        host.touch("up", 160, 300);
        host.pass(300);
    }

    @Test
    public void theTileAsksForTheGrantThenDarkensUntilTheScreenTurnsOff() {
        // Without the write-settings grant the tile only opens the system screen for that grant,
        // and no cover appears.
        host.tile();
        host.skip(2000);
        assertTrue(host.startedActivities().stream().anyMatch(i -> Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(i.getAction())));
        assertEquals("no cover, backlight system, timeout 30000", host.cover());

        host.writeSettings(true);
        host.tile();
        host.skip(2000);
        // With the grant the cover is up with backlight 0.0 and a 1000 ms timeout; turning the
        // screen off restores the system backlight and the 30000 timeout.
        assertEquals("cover [], backlight 0.0, timeout 1000", host.cover());
        host.screenOff();
        assertEquals("no cover, backlight system, timeout 30000", host.cover());

        // The shortcut darkens the same way, and a tap on the cover lifts it.
        host.shortcut();
        host.skip(2000);
        assertEquals("cover [], backlight 0.0, timeout 1000", host.cover());
        host.touch("down", 100, 200);
        host.touch("up", 100, 200);
        assertEquals("no cover, backlight system, timeout 30000", host.cover());
    }

    @Test
    public void autoBlackBringsTheCoverUpFiveSecondsBeforeTheDeviceWouldSleep() {
        host.writeSettings(true);
        host.activity.onUserInteraction();
        // The interaction starts the idle clock; with a 30000 timeout the 5000 ms lead puts the
        // cover at 25000, so nothing shows at 24000 and the cover is up by 25500.
        host.skip(24000);
        assertEquals("no cover, backlight system, timeout 30000", host.cover());
        host.skip(1500);
        assertTrue(host.cover(), host.cover().startsWith("cover [], backlight 0.0"));
    }

    @Test
    public void thePageFeedsTheCoverAndHearsItsTaps() throws Exception {
        host.writeSettings(true);
        // send returns the callback id that later events for this listener carry.
        String notice = host.send("ScreenSleep", "addListener", "{\"eventName\":\"noticeTap\"}");
        String caption = host.send("ScreenSleep", "addListener", "{\"eventName\":\"captionTap\"}");
        // With delayMs -1 the cover comes up lit, keeping the system backlight and timeout, as the
        // check below shows.
        host.call("ScreenSleep", "start", "{\"delayMs\":-1}");
        host.call("ScreenSleep", "caption", new JSONObject().put("text", CAPTION).toString());
        host.call("ScreenSleep", "notices", "{\"items\":[{\"session\":\"s1\",\"text\":\"Trip booked\"},{\"session\":\"s2\",\"text\":\"Build failed\"}]}");
        host.call("ScreenSleep", "header", "{\"text\":\"Trip planning\"}");
        host.call("ScreenSleep", "countdown", "{\"seconds\":5}");
        host.call("ScreenSleep", "mic", "{\"on\":true}");
        // Only the caption's tail fits behind the ellipsis, followed by the mic image, the
        // countdown, both notices and the header.
        assertEquals("cover [\"\u2026stars shining bright above the sleeping town below.\" <image> \"5\" \"Trip booked\" \"Build failed\" "
            + "\"Trip planning\"], backlight system, timeout 30000", host.cover());
        // Tapping a notice reports its session and removes its card while the cover stays up.
        host.touchText("Trip booked");
        assertEquals("s1", events(notice).get(0).getString("session"));
        assertTrue(host.cover().contains("\"Build failed\" \"Trip planning\""));
        // A caption tap reports the full caption and an offset inside the shown tail, then lifts
        // the cover.
        host.touchText("sleeping town");
        JSONObject tap = events(caption).get(0);
        assertEquals(CAPTION, tap.getString("text"));
        assertTrue(String.valueOf(tap.getInt("offset")), tap.getInt("offset") > CAPTION.indexOf("stars") && tap.getInt("offset") < CAPTION.length());
        assertEquals("no cover, backlight system, timeout 30000", host.cover());
    }

    @Test
    public void theDimPlayerSendsKeysNativelyOrToThePageAndTheGesturesAct() throws Exception {
        host.writeSettings(true);
        String key = host.send("ScreenSleep", "addListener", "{\"eventName\":\"playerKey\"}");
        String seek = host.send("ScreenSleep", "addListener", "{\"eventName\":\"playerSeek\"}");
        String handsFree = host.send("ScreenSleep", "addListener", "{\"eventName\":\"handsFree\"}");
        host.call("ScreenSleep", "start", "{\"delayMs\":-1}");
        host.call("ScreenSleep", "player", "{\"title\":\"The Hobbit\",\"time\":\"12:00\",\"speed\":\"1.0\u00d7\",\"progress\":0.3,"
            + "\"marks\":[0.25,0.5,0.75],\"keys\":[\"keep-reading\"],\"keep\":true,\"seeks\":true}");
        // A drag down from the top brings up the dim player.
        host.touch("down", 160, 60);
        host.touch("move", 160, 200);
        host.touch("move", 160, 330);
        host.touch("up", 160, 330);
        host.pass(500);
        assertTrue(host.cover(), host.cover().startsWith("cover [\"The Hobbit\" \"12:00\" <Position> <Back to the start> <Previous> "
            + "<Play or pause> <Next> <To the end> <Keep reading: off> \"\u2212\" \"1.0\u00d7\" \"+\" <Normal speed>]"));
        // Next goes out as a media key because the page does not take it, while keep-reading is in
        // keys and reaches the page as a playerKey event.
        host.touchText("Next");
        assertEquals("[NEXT]", host.mediaKeys().toString());
        host.touchText("Keep reading: off");
        assertEquals("keep-reading", events(key).get(0).getString("key"));
        // The last seek event is an end phase at the 0.5 mark.
        host.touchText("Position");
        List<JSONObject> seeks = events(seek);
        JSONObject end = seeks.get(seeks.size() - 1);
        assertEquals("end 0.5", end.getString("phase") + " " + end.getDouble("fraction"));

        // The mic gesture still reports handsFree while the player is up.
        handsFreeGesture();
        assertEquals(1, events(handsFree).size());
    }

    @Test
    public void theHandsFreeGestureLightsTheDarkCoverUntilThePageDarkensItAgain() {
        host.writeSettings(true);
        String handsFree = host.send("ScreenSleep", "addListener", "{\"eventName\":\"handsFree\"}");
        // delayMs 0 darkens at once; the gesture lights the cover (timeout back to 30000) and a
        // second start darkens it again.
        host.call("ScreenSleep", "start", "{\"delayMs\":0}");
        handsFreeGesture();
        assertEquals(1, events(handsFree).size());
        assertTrue(host.cover(), host.cover().endsWith("timeout 30000"));
        host.call("ScreenSleep", "start", "{\"delayMs\":0}");
        assertTrue(host.cover(), host.cover().endsWith("timeout 1000"));
    }

    @Test
    public void twoFingersDraggedDownPlayOrPause() {
        host.writeSettings(true);
        host.call("ScreenSleep", "start", "{\"delayMs\":-1}");
        host.touch("down", 160, 60);
        host.touch("move", 160, 200);
        host.touch("move", 160, 330);
        host.touch("up", 160, 330);
        host.pass(500);
        // Two fingers 280 px apart go down at 360 and drag to 465, which yields a single
        // PLAY_PAUSE media key.
        host.touch("down", 20, 360);
        host.touch("pointer-down", 20, 360, 300, 360);
        host.touch("move", 20, 410, 300, 410);
        host.touch("move", 20, 465, 300, 465);
        host.touch("pointer-up", 20, 465, 300, 465);
        host.touch("up", 20, 465);
        assertEquals("[PLAY_PAUSE]", host.mediaKeys().toString());
    }
}
