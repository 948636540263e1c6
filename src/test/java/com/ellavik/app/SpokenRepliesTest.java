/*
 * Drives spoken replies end to end under Robolectric. Each test has a paired server push a
 * "speech" frame of ops, then polls the host until the requests that server received (state,
 * control, song, alert and media posts) or the voice service's spoken list show the expected
 * result. Setup must run in order: start the voice service, set the edge URL property to its
 * address, start the host, pair server a, and wait for a's first poll so that frames can reach the
 * app. Every frame takes a seq from the static counter, which only grows across tests.
 */
package com.ellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellavik.host.Host;
import com.ellavik.host.PairedServer;
import com.ellavik.host.ReadAloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpokenRepliesTest {
    private Host host;
    private PairedServer a;
    private ReadAloud microsoft;
    /** The channel's cursor outlives a test, as the process's statics do, so seqs only grow. */
    private static long seq;

    @Before
    public void pair() throws Exception {
        microsoft = new ReadAloud("6A5AA1D4EAFF4E9FB37E23D68491D6F4");
        // The property is set before Host.start, so it is in place before the app makes any clip
        // request.
        System.setProperty("ellavik.edge.url", microsoft.url);
        host = Host.start();
        a = PairedServer.start("a");
        // The pair call's JSON carries a's base and token. Frames sent before a's first poll would
        // have no poller to take them, so the next line waits for one.
        host.call("Notify", "pair", "{\"base\":\"" + a.base + "\",\"token\":\"" + a.token + "\"}");
        assertTrue(host.until(() -> a.polls > 0, 5000));
    }

    @After
    public void end() throws Exception {
        host.close();
        a.stop();
        microsoft.stop();
    }

    private static String clip(String id, String text) {
        return "tts:" + id + "?text=" + text.replace(" ", "%20") + "&voice=en-AU-NatashaNeural&fallback=en-au-x-aub";
    }

    /** Adds what the server received since; always true, so a match can follow it. */
    private boolean seen(List<String> got) {
        // Each received() call hands over only what arrived since the previous call. Collecting
        // into got keeps a match found in an earlier poll visible to later checks.
        got.addAll(a.received());
        return true;
    }

    @Test
    public void aReplyOfThreeMicrosoftSentencesIsMadeAndPlayedInOrder() throws Exception {
        // The first load replaces the playlist and the other two append, so the clips sit at
        // positions 0, 1 and 2.
        a.frame("speech", new JSONObject("{\"seq\":" + ++seq + ",\"ops\":[{\"op\":\"load\",\"url\":\"" + clip("r1-s1", "Hello there.")
            + "\",\"mode\":\"replace\"},{\"op\":\"load\",\"url\":\"" + clip("r1-s2", "It is warm today.")
            + "\",\"mode\":\"append\"},{\"op\":\"load\",\"url\":\"" + clip("r1-s3", "Bye.") + "\",\"mode\":\"append\"}]}"));
        // Waits for all three syntheses, for up to 10 seconds.
        assertTrue(host.until(() -> microsoft.spoken().size() == 3, 10000));
        // The clips are made side by side, so the service hears them in any order.
        assertEquals(new java.util.TreeSet<>(Arrays.asList("en-AU-NatashaNeural: Hello there.",
            "en-AU-NatashaNeural: It is warm today.", "en-AU-NatashaNeural: Bye.")), new java.util.TreeSet<>(microsoft.spoken()));
        // A one-element array, so the lambda can store the matching post; locals a lambda captures
        // must be effectively final.
        String[] end = {""};
        assertTrue(host.until(() -> {
            // pos 2 with eof means the third and last clip has finished. Later matches overwrite
            // earlier ones, so the newest matching post is kept.
            for (String r : a.received()) if (r.startsWith("POST /speech/state ") && r.contains("\"pos\":2") && r.contains("\"eof\":true")) end[0] = r;
            return !end[0].isEmpty();
        }, 15000));
        String last = end[0];
        // Made by the Microsoft voice, and played in the playlist's order.
        assertTrue(last, last.contains("\"voice\":\"microsoft\""));
        // Cutting from "played" onward keeps ids that appear earlier in the post out of the order
        // check.
        String played = last.substring(last.indexOf("\"played\""));
        // Passes only if each id's first index is below the next one's. For example, r1-s1 must
        // come before r1-s2, and r1-s2 before r1-s3.
        assertTrue(played, played.indexOf("r1-s1") < played.indexOf("r1-s2") && played.indexOf("r1-s2") < played.indexOf("r1-s3"));
    }

    @Test
    public void clearingThePlaylistKeepsTheClipThatPlaysToItsEnd() throws Exception {
        a.frame("speech", new JSONObject("{\"seq\":" + ++seq + ",\"ops\":[{\"op\":\"load\",\"url\":\""
            + clip("r11-s1", "It is a fine day for a walk outside.") + "\",\"mode\":\"replace\"},{\"op\":\"load\",\"url\":\""
            + clip("r11-s2", "The second sentence goes on for a good while, so that the clear comes while it is spoken.")
            + "\",\"mode\":\"append\"}]}"));
        List<String> got = new ArrayList<>();
        // pos 1 in a state post means the second, longer clip is now current.
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("POST /speech/state ")
            && r.contains("\"pos\":1")), 10000));
        // Marks when the clear was sent, for the elapsed-time check at the end.
        long cleared = System.currentTimeMillis();
        a.frame("speech", new JSONObject("{\"seq\":" + ++seq + ",\"ops\":[{\"op\":\"playlist-clear\"}]}"));
        // A post with pos 0 and eof after the clear means the clip that was playing now sits alone
        // at position 0 and has finished.
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("POST /speech/state ")
            && r.contains("\"pos\":0") && r.contains("\"eof\":true")), 10000));
        // The second clip, which was playing, plays on to its end.
        assertTrue(System.currentTimeMillis() - cleared > 3000);
    }

    @Test
    public void aRefusedMicrosoftVoiceFallsBackToThePhonesAndTellsTheServer() throws Exception {
        // A changed token makes the service refuse the request; the alert checked below carries
        // HTTP 403.
        microsoft.token = "0000";
        a.frame("speech", new JSONObject("{\"seq\":" + ++seq + ",\"ops\":[{\"op\":\"load\",\"url\":\"" + clip("r2-s1", "Hello again.")
            + "\",\"mode\":\"replace\"}]}"));
        List<String> got = new ArrayList<>();
        // The check needs both a fallback-voice eof post and an alert, arriving in either order,
        // within 15 seconds.
        assertTrue(host.until(() -> {
            got.addAll(a.received());
            return got.stream().anyMatch(r -> r.startsWith("POST /speech/state ") && r.contains("\"eof\":true")
                && r.contains("\"voice\":\"google-fallback\"")) && got.stream().anyMatch(r -> r.startsWith("POST /alerts "));
        }, 15000));
        // The wait above passed only if an alert was seen, so get() finds one.
        String alert = got.stream().filter(r -> r.startsWith("POST /alerts ")).findFirst().get();
        assertTrue(alert, alert.contains("\"level\":\"needs\"") && alert.contains("HTTP 403"));
        // Nothing is recorded as spoken when the service refuses the request.
        assertTrue(microsoft.spoken().isEmpty());
    }

    @Test
    public void aVoiceSampleIsMadeByItsVoiceAndStarts() throws Exception {
        // The call answers synchronously, so the spoken list can be checked straight after it.
        JSONObject ok = host.call("VoiceSample", "play", "{\"voice\":\"en-AU-NatashaNeural\",\"text\":\"Hi, I am Natasha.\",\"fallback\":\"en-au-x-aub\"}");
        assertTrue(ok.toString(), ok.optBoolean("success"));
        // Entries take the form "voice: text", and exactly one sample was made.
        assertEquals(Arrays.asList("en-AU-NatashaNeural: Hi, I am Natasha."), microsoft.spoken());
    }

    @Test
    public void phoneKeysAskTheServerFirstAndMoveLocallyWhenItDoesNotTakeThem() throws Exception {
        // A long sentence, so the key press lands while the first clip is still playing.
        String long_ = "This sentence goes on for a good while, so that the key comes while it is still being spoken.";
        a.frame("speech", new JSONObject("{\"seq\":" + ++seq + ",\"ops\":[{\"op\":\"load\",\"url\":\"" + clip("r3-s1", long_)
            + "\",\"mode\":\"replace\"},{\"op\":\"load\",\"url\":\"" + clip("r3-s2", long_) + "\",\"mode\":\"append\"}]}"));
        List<String> got = new ArrayList<>();
        // pos 0 together with "played" means the first clip has started.
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("POST /speech/state ")
            && r.contains("\"pos\":0") && r.contains("\"played\"")), 10000));
        host.card("ellavik-speech", "next");
        // pos 1 within 3 seconds means the phone stepped forward itself after the server did not
        // take the move.
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("POST /speech/state ")
            && r.contains("\"pos\":1")), 3000));
        // The ctl post shows the server was asked before the phone moved.
        assertTrue(got.stream().anyMatch(r -> r.startsWith("POST /speech/ctl ") && r.contains("\"action\":\"next\"")));
        // The dark screen's speed gesture goes the same way: asked of the server, then stepped here.
        assertTrue(com.ellavik.app.speech.SpeechService.speedStep(true, 2));
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("POST /speech/state ")
            && r.contains("\"speed\":1.2")), 3000));
        assertTrue(got.stream().anyMatch(r -> r.startsWith("POST /speech/ctl ") && r.contains("\"action\":\"faster\"")));
        // A server that takes the move moves its own reply; the phone stays where it is.
        a.takesMoves = true;
        // Clearing drops the earlier pos 0 posts, so only what follows the "previous" press is
        // checked.
        got.clear();
        host.card("ellavik-speech", "previous");
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("POST /speech/ctl ")
            && r.contains("\"action\":\"previous\"")), 3000));
        // The condition is never true, so this is a fixed 500 ms wait that gives the phone time to
        // move if it were going to.
        host.until(() -> false, 500);
        got.addAll(a.received());
        // No new pos 0 post means the phone stayed on the second clip.
        assertTrue(got.stream().noneMatch(r -> r.startsWith("POST /speech/state ") && r.contains("\"pos\":0")));
    }

    @Test
    public void aSecondServerWaitsWhileTheFirstSpeaksAndGoesAfter() throws Exception {
        PairedServer b = PairedServer.start("b");
        try {
            // Pairing again with a servers list adds b under the key "b" alongside a.
            host.call("Notify", "pair", "{\"base\":\"" + a.base + "\",\"token\":\"" + a.token
                + "\",\"servers\":[{\"key\":\"b\",\"base\":\"" + b.base + "\",\"token\":\"" + b.token + "\",\"name\":\"bee\"}]}");
            assertTrue(host.until(() -> b.polls > 0, 5000));
            a.frame("speech", new JSONObject("{\"seq\":" + ++seq + ",\"ops\":[{\"op\":\"load\",\"url\":\""
                + clip("r4-s1", "The first server is speaking for a few seconds now.") + "\",\"mode\":\"replace\"}]}"));
            List<String> got = new ArrayList<>(), other = new ArrayList<>();
            // Waits until a's long clip is playing, so b's reply arrives while a is still
            // speaking.
            assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("POST /speech/state ")
                && r.contains("\"played\"")), 10000));
            b.frame("speech", new JSONObject("{\"seq\":" + ++seq + ",\"ops\":[{\"op\":\"load\",\"url\":\""
                + clip("r5-s1", "Now the second.") + "\",\"mode\":\"replace\"}]}"));
            // Held: the second server sees its reply queued, paused, while the first speaks.
            assertTrue(host.until(() -> { other.addAll(b.received()); return other.stream().anyMatch(r -> r.startsWith("POST /speech/state ")
                && r.contains("\"count\":1") && r.contains("\"paused\":true") && r.contains("\"elsewhere\"")); }, 5000));
            // b's text has not been sent for synthesis yet, so the hold happens before the clip is
            // made.
            assertTrue(microsoft.spoken().stream().noneMatch(t -> t.endsWith("Now the second.")));
            // Once a finishes, b's clip r5-s1 plays, within 20 seconds.
            assertTrue(host.until(() -> { other.addAll(b.received()); return other.stream().anyMatch(r -> r.startsWith("POST /speech/state ")
                && r.contains("\"id\":\"r5-s1\"") && r.contains("\"played\"")); }, 20000));
        } finally {
            b.stop();
        }
    }

    /** A reply of one clip with a looping bed under it in this mix, marked with a tone kind. */
    private void replyOverBed(String id, String text, String bed, String mix, String toneKind) throws Exception {
        // The four set ops come before the load in the same frame. mix is inserted as raw JSON, so
        // it must be a valid JSON value, while bed and toneKind are quoted as strings.
        a.frame("speech", new JSONObject("{\"seq\":" + ++seq + ",\"ops\":["
            + "{\"op\":\"set\",\"name\":\"user-data/agent-media/under\",\"value\":\"" + bed + "\"},"
            + "{\"op\":\"set\",\"name\":\"user-data/agent-media/under-loop\",\"value\":true},"
            + "{\"op\":\"set\",\"name\":\"user-data/agent-media/under-mix\",\"value\":" + mix + "},"
            + "{\"op\":\"set\",\"name\":\"user-data/agent-media/tone-kind\",\"value\":\"" + toneKind + "\"},"
            + "{\"op\":\"load\",\"url\":\"" + clip(id, text) + "\",\"mode\":\"replace\"}]}"));
    }

    @Test
    public void aBedPlaysUnderAReplyUnlessThePhonesOwnToneStandsInForIt() throws Exception {
        List<String> got = new ArrayList<>();
        // A 20-second silent MP3 is served as bed.mp3, and an empty tone kind means no tone stands
        // in for the bed.
        replyOverBed("r6-s1", "A reply over its bed.", a.media("bed.mp3", Host.silentMp3(20)), "{\"gain_db\":-12}", "");
        // A GET for bed.mp3 shows the bed was fetched to play under the reply.
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("GET /media/bed.mp3 ")), 10000));
        // Gives the phone its own notification tone, so the second reply's "alert" tone kind has a
        // tone to use.
        android.provider.Settings.System.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
            android.provider.Settings.System.NOTIFICATION_SOUND, "content://media/internal/audio/media/7");
        got.clear();
        replyOverBed("r7-s1", "A reply over its bed.", a.media("bed2.mp3", Host.silentMp3(20)), "{\"gain_db\":-12}", "alert");
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("POST /speech/state ")
            && r.contains("\"id\":\"r7-s1\"") && r.contains("\"played\"")), 10000));
        // A fixed 1-second wait after the clip plays, so a late fetch of the bed would still be
        // caught.
        host.until(() -> false, 1000);
        seen(got);
        assertTrue(got.stream().noneMatch(r -> r.startsWith("GET /media/bed2.mp3 ")));
    }

    @Test
    public void aSongSingsAfterTheBedAndTwoPressesSendItToTheRadio() throws Exception {
        // The bed lasts 20 seconds and the song 60, so the song has not ended when the presses
        // come.
        String bed = a.media("bed3.mp3", Host.silentMp3(20)), song = a.media("song.mp3", Host.silentMp3(60));
        // The "after" object names the song that plays once the bed is done, along with the key,
        // video id, title, artist and length that the posts below refer to.
        replyOverBed("r8-s1", "And here is a song.", bed, "{\"gain_db\":-12,\"after\":{\"uri\":\"" + song
            + "\",\"key\":\"k1\",\"video_id\":\"abcDEF12345\",\"title\":\"Blue\",\"artist\":\"Ann\",\"orig_s\":60}}", "");
        List<String> got = new ArrayList<>();
        // A song post with up true and key k1 means the song has started.
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("POST /speech/song ")
            && r.contains("\"up\":true") && r.contains("\"key\":\"k1\"")), 15000));
        // Pause then play make the two presses; together they send the song to the radio rather
        // than just resuming it.
        host.card("ellavik-speech", "pause");
        host.card("ellavik-speech", "play");
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("POST /music/radio ")
            && r.contains("\"from_song\":\"k1\"") && r.contains("\"video_id\":\"abcDEF12345\"")), 10000));
        // The radio's music state then reports it is not paused.
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("POST /music/state ")
            && r.contains("\"paused\":false")), 5000));
    }

    @Test
    public void aPhoneVoiceClipIsMadeByThePhonesEngineAndItsCardTakesTheTitleOrTheChannelsName() throws Exception {
        // This URL has a voice but no fallback, so the phone's engine makes the clip and the voice
        // service is not used.
        a.frame("speech", new JSONObject("{\"seq\":" + ++seq + ",\"ops\":[{\"op\":\"load\",\"url\":\""
            + "tts:r9-s1?text=Made%20on%20the%20phone.&voice=en-au-x-aub\",\"mode\":\"replace\"}]}"));
        // The playback card uses the title "Playback" when no title is set.
        assertTrue(host.until(() -> host.notifications().toString().contains("5919236: Playback | "), 10000));
        List<String> got = new ArrayList<>();
        // The state post reports the clip's id together with the "google" voice.
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.startsWith("POST /speech/state ")
            && r.contains("\"eof\":true") && r.contains("\"id\":\"r9-s1\",\"voice\":\"google\"")), 10000));
        assertTrue(microsoft.spoken().isEmpty());
        // The force-media-title set comes after the load in this frame, yet the card below still
        // takes "Trip".
        a.frame("speech", new JSONObject("{\"seq\":" + ++seq + ",\"ops\":[{\"op\":\"load\",\"url\":\""
            + "tts:r10-s1?text=Made%20on%20the%20phone%20again.&voice=en-au-x-aub\",\"mode\":\"replace\"},"
            + "{\"op\":\"set\",\"name\":\"force-media-title\",\"value\":\"Trip\"}]}"));
        assertTrue(host.until(() -> host.notifications().toString().contains("5919236: Trip | "), 10000));
        // Waits for r10-s1 to finish, so the second clip also plays through.
        assertTrue(host.until(() -> seen(got) && got.stream().anyMatch(r -> r.contains("\"eof\":true") && r.contains("\"id\":\"r10-s1\"")), 10000));
    }
}
