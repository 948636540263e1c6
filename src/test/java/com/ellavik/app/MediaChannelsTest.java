/*
 * Robolectric tests of the media channels a paired server drives. The server sends frames of ops
 * (load, set, seek, stop, playlist moves) on the music, book and handoff channels; the app plays
 * them and POSTs state reports back. Each test pairs with a fake server in @Before, sends a frame,
 * then waits for a matching report or notification text.
 */
package com.ellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ellavik.app.speech.SpeechService;
import com.ellavik.host.Host;
import com.ellavik.host.MusicApp;
import com.ellavik.host.PairedServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaChannelsTest {
    private Host host;
    private PairedServer a;
    /**
     * Reports gathered by reported; frame clears them so each check sees only reports that
     * followed its own frame.
     */
    private final List<JSONObject> states = new ArrayList<>();

    @Before
    public void pair() throws Exception {
        host = Host.start();
        a = PairedServer.start("a");
        host.call("Notify", "pair", "{\"base\":\"" + a.base + "\",\"token\":\"" + a.token + "\"}");
        assertTrue(host.until(() -> a.polls > 0, 5000));
    }

    @After
    public void end() {
        host.close();
        a.stop();
    }

    /** Waits for a state report on channel that matches; true when one came. */
    private boolean reported(String channel, java.util.function.Predicate<JSONObject> match) {
        // Each poll parses every state POST for the channel, taking the JSON body from the first
        // '{', and tests all gathered reports against match.
        return host.until(() -> {
            for (String r : a.received()) {
                if (r.startsWith("POST /" + channel + "/state ")) {
                    try {
                        states.add(new JSONObject(r.substring(r.indexOf('{'))));
                    } catch (Exception ignored) {
                        // Not a report.
                    }
                }
            }
            for (JSONObject s : states) if (match.test(s)) return true;
            return false;
        }, 8000);
    }

    private boolean shows(String text) {
        return host.until(() -> host.notifications().toString().contains(text), 8000);
    }

    private void frame(String channel, long seq, String ops) throws Exception {
        states.clear();
        a.frame(channel, new JSONObject("{\"seq\":" + seq + ",\"ops\":" + ops + "}"));
    }

    @Test
    public void musicFramesPlayTwoTracksWithTheirNamesAndChaptersAndTheCardMovesByChapter() throws Exception {
        String one = a.media("one.mp3", Host.silentMp3(30)), two = a.media("two.mp3", Host.silentMp3(20));
        // Two tracks, the second appended; names maps each URL to a title and artist, and chapters
        // start at 0 s and 10 s.
        frame("music", 1, "[{\"op\":\"load\",\"url\":\"" + one + "\",\"mode\":\"replace\"},{\"op\":\"load\",\"url\":\"" + two + "\",\"mode\":\"append\"},"
            + "{\"op\":\"set\",\"name\":\"user-data/agent-media/names\",\"value\":{\"" + one + "\":[\"First\",\"Ann\"],\"" + two + "\":[\"Second\",\"Bo\"]}},"
            + "{\"op\":\"set\",\"name\":\"user-data/agent-media/chapters\",\"value\":[[0,\"Intro\"],[10,\"Verse\"]]}]");
        // The frame came before the players ran: it was held, the service started, and it applied.
        assertTrue(host.until(() -> host.startedServices().stream().anyMatch(i -> SpeechService.class.getName()
            .equals(i.getComponent().getClassName())), 5000));
        // The first report should show the first track playing with two in the list, time
        // advancing and the frame's seq echoed.
        assertTrue(reported("music", s -> s.optInt("pos") == 0 && s.optInt("count") == 2 && s.optDouble("time_pos") > 0
            && !s.optBoolean("paused") && s.optLong("seq") == 1));
        assertTrue(shows("5919234: First | Ann · Intro"));
        // The card's next moves by chapter within a track: Intro to Verse, back again, then past
        // the last chapter onto the second track.
        host.card("ellavik-music", "next");
        assertTrue(shows("5919234: First | Ann · Verse"));
        host.card("ellavik-music", "previous");
        assertTrue(shows("5919234: First | Ann · Intro"));
        host.card("ellavik-music", "next");
        host.card("ellavik-music", "next");
        assertTrue(shows("5919234: Second | Bo"));

        // Pause and an absolute seek to 5 s apply to the current item, which is pos 1 after the
        // card moves.
        frame("music", 2, "[{\"op\":\"set\",\"name\":\"pause\",\"value\":true},{\"op\":\"seek\",\"value\":5,\"mode\":\"absolute\"}]");
        assertTrue(reported("music", s -> s.optBoolean("paused") && s.optDouble("time_pos") == 5 && s.optInt("pos") == 1));
        frame("music", 3, "[{\"op\":\"set\",\"name\":\"playlist-pos\",\"value\":0}]");
        assertTrue(reported("music", s -> s.optInt("pos") == 0));
        frame("music", 4, "[{\"op\":\"playlist-next\"}]");
        assertTrue(reported("music", s -> s.optInt("pos") == 1));
        // stop empties the playlist (pos -1, count 0, idle) and removes the music notification.
        frame("music", 5, "[{\"op\":\"stop\"}]");
        assertTrue(reported("music", s -> s.optBoolean("idle") && s.optInt("pos") == -1 && s.optInt("count") == 0));
        assertTrue(host.until(() -> !host.notifications().toString().contains("5919234"), 8000));
    }

    @Test
    public void bookFramesPlayOnTheBookCardWhichOpensTheLibrary() throws Exception {
        String chapter = a.media("ch1.mp3", Host.silentMp3(10));
        // The ** around the title do not appear on the book card.
        frame("book", 1, "[{\"op\":\"load\",\"url\":\"" + chapter + "\"},{\"op\":\"set\",\"name\":\"force-media-title\",\"value\":\"**The Hobbit**\"}]");
        assertTrue(reported("book", s -> s.optInt("pos") == 0 && s.optDouble("duration") > 9));
        assertTrue(shows("5919235: The Hobbit"));
        // Tapping the book card loads the library page in the app.
        host.tap("5919235", null, null);
        assertEquals("https://localhost/org", host.loadedUrl());
    }

    @Test
    public void handoffAsksTheTargetAppToPlayOrSaysItHasNoAccess() throws Exception {
        // A fake music app is the handoff target; without notification access the report carries
        // an error instead of playing.
        MusicApp player = MusicApp.install(host.app, "com.example.player");
        host.call("Handoff", "setTarget", "{\"target\":\"com.example.player\"}");
        frame("handoff", 1, "[{\"op\":\"load\",\"url\":\"track://play?artist=Ann&title=Blue%20Sky\"}]");
        assertTrue(reported("handoff", s -> s.optJSONObject("extra") != null
            && s.optJSONObject("extra").optString("error").equals("no notification access: Settings → Music app for the radio")));

        host.notificationAccess(true);
        // With access the target app is asked for the track, and the report gives status, song as
        // artist / title, and a 180 s duration, while the app itself lists the title first.
        frame("handoff", 2, "[{\"op\":\"load\",\"url\":\"track://play?artist=Bo&title=Red\",\"mode\":\"replace\"}]");
        assertTrue(reported("handoff", s -> s.optJSONObject("extra") != null
            && s.optJSONObject("extra").optString("status").equals("playing")
            && s.optJSONObject("extra").optString("song").equals("Bo / Red") && s.optDouble("duration") == 180));
        assertEquals("playing Red / Bo", player.now());
        assertEquals("[Red]", player.asked.toString());
        // A track that plays before its artist and title show is heard once they do.
        player.slow = true;
        frame("handoff", 3, "[{\"op\":\"load\",\"url\":\"track://play?artist=Cy&title=Green\",\"mode\":\"replace\"}]");
        assertTrue(host.until(() -> player.asked.size() == 2, 5000));
        host.pass(1500);
        player.loaded();
        assertTrue(reported("handoff", s -> s.optJSONObject("extra") != null
            && s.optJSONObject("extra").optString("song").equals("Cy / Green")));
    }

    @Test
    public void audioRouteReportsAndKeepsTheRoutesAndHoldsFocus() throws Exception {
        // set returns the new state and get returns the same kept value; holdFocus reports whether
        // focus is now held.
        JSONObject state = host.call("AudioRoute", "set", "{\"mic\":\"phone\",\"speaker\":\"phone\"}").getJSONObject("data");
        assertEquals("phone", state.getString("speaker"));
        assertEquals("phone", host.call("AudioRoute", "get", "{}").getJSONObject("data").getString("speaker"));
        assertTrue(host.call("AudioRoute", "holdFocus", "{\"on\":true}").getJSONObject("data").getBoolean("held"));
        assertFalse(host.call("AudioRoute", "holdFocus", "{\"on\":false}").getJSONObject("data").getBoolean("held"));
    }
}
