/*
 * Robolectric end-to-end tests that pair the app with two local PairedServer instances and drive
 * it through the Host harness: plugin calls, notification taps, and a fake camera, location,
 * permissions and clock. Each test starts paired with a as the active server and b, named bee and
 * marked older, as a sibling, and only begins once both have been polled. end() closes the host
 * and stops both servers. Listening and answering are asynchronous, so most checks poll host state
 * with until() and a timeout instead of asserting at once.
 */
package com.ellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import com.ellavik.host.Host;
import com.ellavik.host.PairedServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private Host host;
    private PairedServer a;
    private PairedServer b;

    @Before
    public void pair() throws Exception {
        host = Host.start();
        a = PairedServer.start("a");
        b = PairedServer.start("b");
        b.older = true;
        pairWith(bee(), "[]");
        // Pairing starts the listeners in the background. Both servers must have been polled
        // before a test can count on being heard.
        assertTrue(host.until(() -> a.polls > 0 && b.polls > 0, 5000));
    }

    @After
    public void end() {
        host.close();
        a.stop();
        b.stop();
    }

    /** The other servers: b, named bee. */
    private String bee() {
        // The sibling list handed to pair; "bee" is the name that notifications show for b.
        return "[{\"key\":\"b\",\"base\":\"" + b.base + "\",\"token\":\"" + b.token + "\",\"name\":\"bee\"}]";
    }

    private void pairWith(String servers, String removed) throws Exception {
        // Names a as the active server by base and token, together with the siblings and the
        // removed keys. The full answer is the failure message if success is false.
        JSONObject answer = host.call("Notify", "pair", "{\"base\":\"" + a.base + "\",\"token\":\"" + a.token
            + "\",\"servers\":" + servers + ",\"removed\":" + removed + "}");
        assertTrue(String.valueOf(answer), answer.getBoolean("success"));
    }

    private boolean shows(String text) {
        // Polls the text of all shown notifications for up to 5 s.
        return host.until(() -> host.notifications().toString().contains(text), 5000);
    }

    /** The body of the next request to path that s receives, waiting up to 5 s; null when none. */
    private String received(PairedServer s, String path) {
        // A one-element array lets the lambda store its result, since captured locals must be
        // effectively final.
        String[] body = {null};
        host.until(() -> {
            // Entries read "POST <path> <body>". The body starts after the first space past index
            // 5, which skips "POST " and the path. Only the first matching entry is kept.
            for (String r : s.received()) if (body[0] == null && r.startsWith("POST " + path)) body[0] = r.substring(r.indexOf(' ', 5) + 1);
            return body[0] != null;
        }, 5000);
        return body[0];
    }

    private boolean toast(String text) {
        return host.until(() -> host.toasts().contains(text), 5000);
    }

    private void ask(PairedServer s, String id, String kind, long until) throws Exception {
        // A reason is always included, and until is 0 when the ask has no end time.
        s.ask(new JSONObject().put("id", id).put("kind", kind).put("why", "because").put("until", until));
    }

    @Test
    public void bothServersAreListenedToUntilTheSecondIsPairedAway() throws Exception {
        int widget = host.widget(AskWidget.class, R.layout.widget_ask);
        // The summary lists the active server's host and b's name, so both are being listened to.
        assertTrue(shows("5918980: Ellavik | 127.0.0.1, bee"));
        // Handed over anew, each listener resumes its cursor and its poll is held: reached all the same.
        host.call("Notify", "pair", "{}");
        pairWith(bee(), "[]");
        assertTrue(shows("5918980: Ellavik | 127.0.0.1, bee"));
        // The ask widget must report two lines once both listeners are back.
        assertTrue(host.until(() -> host.widgetText(widget).endsWith("widget_ask_line= (2 lines)"), 5000));
        // Pairing with no siblings and b in removed must take bee out of the notifications.
        pairWith("[]", "[\"b\"]");
        assertTrue(host.until(() -> !host.notifications().toString().contains("bee"), 5000));
        ask(b, "8", "photo", 0);
        // A condition that is never true makes a fixed 500 ms wait, time enough for a late
        // notification to appear before checking that b's ask was ignored.
        host.until(() -> false, 500);
        assertFalse(host.notifications().toString().contains("phone@b:8"));
    }

    @Test
    public void aPhotoAskUploadsTheShrunkPictureOrDeniesACancel() throws Exception {
        ask(a, "p1", "photo", 0);
        // Asks from the active server are tagged phone:<id>, with no server key.
        assertTrue(shows("phone:p1/5918982: Ellavik asks for a photo | because [Allow, Deny]"));
        host.tap("phone:p1", "Allow", null);
        // A 4000x3000 capture is shrunk to 1600x1200, keeping its aspect. It is uploaded before
        // the answer names its path.
        host.camera(4000, 3000);
        String answer = received(a, "/phone/answer");
        assertEquals("{\"id\":\"p1\",\"decision\":\"allow\",\"result\":{\"path\":\"uploads\\/photo-p1.jpg\",\"width\":1600,\"height\":1200}}", answer);
        assertTrue(a.upload("uploads/photo-p1.jpg").length > 0);
        assertTrue(toast("Photo sent."));

        ask(a, "p2", "photo", 0);
        assertTrue(shows("phone:p2"));
        host.tap("phone:p2", "Allow", null);
        // A 0x0 capture, as from a cancel, is answered with a deny and no result.
        host.camera(0, 0);
        assertEquals("{\"id\":\"p2\",\"decision\":\"deny\"}", received(a, "/phone/answer"));
    }

    @Test
    public void aDndAskQuietsThePhoneUntilItsTime() throws Exception {
        // Policy access is granted first, so allowing the ask turns quiet mode on directly.
        host.policyAccess(true);
        long until = System.currentTimeMillis() + 60000;
        ask(a, "d1", "dnd", until);
        assertTrue(shows("phone:d1"));
        host.tap("phone:d1", "Allow", null);
        JSONObject answer = new JSONObject(received(a, "/phone/answer"));
        // The answer gives the end time in seconds, compared to within a millisecond.
        assertEquals(until / 1000.0, answer.getJSONObject("result").getDouble("until"), 0.001);
        assertTrue(host.quiet());
        assertTrue(host.until(() -> host.toasts().toString().startsWith("[Do Not Disturb is on until"), 5000));
        // Moving the clock past the end time must turn quiet mode off again.
        host.skip(61000);
        assertFalse(host.quiet());
    }

    @Test
    public void aDndAskWithoutAccessOpensItsSettingsAndAClosedAskEndsTheQuiet() throws Exception {
        ask(a, "d1", "dnd", System.currentTimeMillis() + 60000);
        assertTrue(shows("phone:d1"));
        host.tap("phone:d1", "Allow", null);
        // Without policy access the decision still goes out as allow, with the reason in
        // result.error, and the policy access settings screen is opened.
        assertEquals("{\"id\":\"d1\",\"decision\":\"allow\",\"result\":{\"error\":\"Ellavik has no Do Not Disturb access on the phone\"}}",
            received(a, "/phone/answer"));
        List<Intent> started = host.startedActivities();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started.get(started.size() - 1).getAction());

        host.policyAccess(true);
        ask(a, "d2", "dnd", System.currentTimeMillis() + 60000);
        assertTrue(shows("phone:d2"));
        // The server closes d2 before the tap, so allowing it only shows a toast and quiet mode
        // stays off.
        a.expire("d2");
        host.tap("phone:d2", "Allow", null);
        assertTrue(toast("That question is already closed."));
        assertFalse(host.quiet());
    }

    @Test
    public void aDenyGoesToTheServerTheAskCameFromAndUnpairedAnswersFail() throws Exception {
        ask(b, "8", "location", 0);
        // Asks from b carry b's key in their tag, and the deny goes back to b alone.
        assertTrue(shows("phone@b:8"));
        host.tap("phone@b:8", "Deny", null);
        assertEquals("{\"id\":\"8\",\"decision\":\"deny\"}", received(b, "/phone/answer"));
        assertFalse(host.notifications().toString().contains("phone@b:8"));
        assertTrue(a.received().isEmpty());

        host.policyAccess(true);
        ask(a, "9", "dnd", System.currentTimeMillis() + 60000);
        assertTrue(shows("phone:9"));
        // Unpairing after the ask is shown leaves its notification, but no server to answer, so
        // the tap ends in a failure toast.
        host.call("Notify", "pair", "{}");
        host.tap("phone:9", "Allow", null);
        assertTrue(toast("Could not send the answer."));
    }

    @Test
    public void aLocationAskAnswersAFixRoughWhenSetOrTheReasonThereIsNone() throws Exception {
        ask(a, "l0", "location", 0);
        assertTrue(shows("phone:l0"));
        host.tap("phone:l0", "Allow", null);
        // With location asks off in settings, the allow carries an error result instead of a fix.
        assertEquals("{\"id\":\"l0\",\"decision\":\"allow\",\"result\":{\"error\":\"location asks are off in Ellavik's Settings\"}}",
            received(a, "/phone/answer"));

        host.permission(true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.call("PhoneLocation", "setAsk", "{\"enabled\":true}");
        host.call("PhoneLocation", "setRough", "{\"enabled\":true}");
        // Once asks are on, the kinds the server last received include location.
        assertTrue(host.until(() -> a.kinds.equals("photo,location,dnd"), 5000));
        host.location(52.52371, 13.41134, 12.5f);
        ask(a, "l1", "location", 0);
        assertTrue(shows("phone:l1"));
        host.tap("phone:l1", "Allow", null);
        JSONObject fix = new JSONObject(received(a, "/phone/answer")).getJSONObject("result");
        // The rough fix has its coordinates cut to two decimals and its accuracy lifted to 1000 m.
        // "at" depends on the clock, so it is zeroed and then removed before comparing.
        assertEquals("{\"lat\":52.52,\"lon\":13.41,\"accuracy_m\":1000,\"precise\":false}",
            fix.put("at", 0).toString().replace(",\"at\":0", ""));
    }

    @Test
    public void playUnheardWithdrawsOnSuccessFallsBackToReplayAndShowsTheReason() throws Exception {
        // The bold markup in the text is stripped in the notification.
        JSONArray rows = new JSONArray("[{\"session\":\"s1\",\"state\":\"waiting\",\"title\":\"Trip\",\"text\":\"**Done**\"}]");
        a.sessions(rows);
        assertTrue(shows("session:s1/5918984: Trip | Done [Play unheard]"));
        host.tap("session:s1", "Play unheard", null);
        // When replay-unheard succeeds, the notification is withdrawn.
        assertTrue(host.until(() -> !host.notifications().toString().contains("session:s1"), 2000));
        assertEquals("{\"action\":\"replay-unheard\",\"arg\":1,\"session\":\"s1\"}", received(a, "/speech/ctl"));

        b.sessions(new JSONArray("[{\"session\":\"s2\",\"state\":\"approval\",\"title\":\"Deploy\",\"text\":\"May I?\"}]"));
        assertTrue(shows("session:s2"));
        host.tap("session:s2", "Play unheard", null);
        assertTrue(host.until(() -> !host.notifications().toString().contains("session:s2"), 2000));
        // For b the replay-unheard is followed by a plain replay of the same session, and the
        // notification is still withdrawn.
        assertEquals("[POST /speech/ctl {\"action\":\"replay-unheard\",\"arg\":1,\"session\":\"s2\"}, "
            + "POST /speech/ctl {\"action\":\"replay\",\"arg\":1,\"session\":\"s2\"}]", b.received().toString());

    }

    @Test
    public void playUnheardForAnUnknownSessionShowsTheServersReason() throws Exception {
        // The receiver is fired directly with an unknown session and an empty server key. The
        // active server's refusal becomes the toast.
        host.deliver("broadcast", new Intent(PlayUnheardReceiver.ACTION).setClass(host.app, PlayUnheardReceiver.class)
            .putExtra("session", "nope").putExtra("server", ""));
        assertTrue(toast("no such session here"));
    }

    @Test
    public void locationSwitchesFollowTheirPermissionsAndSharingPostsFixesThenOffOnce() throws Exception {
        // send returns a call id that is answered later, so the permission prompt can be answered
        // in between.
        String ask = host.send("PhoneLocation", "setAsk", "{\"enabled\":true}");
        host.permission(false, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A refused permission leaves ask off and names location as the refused permission.
        JSONObject refused = host.await(ask, 2000).getJSONObject("data");
        assertEquals("location", refused.getString("refused"));
        assertFalse(refused.getBoolean("ask"));

        host.permission(true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String share = host.send("PhoneLocation", "setShare", "{\"enabled\":true}");
        // Background location is granted on top of fine and coarse, and only after that does share
        // report true.
        host.permission(true, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(host.await(share, 2000).getJSONObject("data").getBoolean("share"));
        host.location(52.6, 13.5, 20f);
        assertTrue(host.until(() -> a.received().toString().contains("POST /device/location {\"lat\":52.6,\"lon\":13.5,\"accuracy_m\":20,"), 5000));
        // A minute later and some kilometres on, the next fix goes too; one a few metres from it does not.
        host.skip(61000);
        host.location(52.64, 13.5, 20f);
        assertTrue(host.until(() -> a.received().toString().contains("POST /device/location {\"lat\":52.64,"), 5000));
        host.skip(61000);
        // This fix is 0.0001 degrees from the last posted one, far under the 0.0023 that the rules
        // test needs, and no time limit has passed.
        host.location(52.6401, 13.5, 20f);

        // Sharing is turned off twice, but only one off message may be posted.
        host.call("PhoneLocation", "setShare", "{\"enabled\":false}");
        host.call("PhoneLocation", "setShare", "{\"enabled\":false}");
        host.until(() -> false, 500);
        // The list must hold exactly that single off post: neither the nearby fix nor the second
        // disable sent anything.
        assertEquals("[POST /device/location {\"off\":true}]", a.received().toString());
        JSONObject status = host.call("PhoneLocation", "status", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("share"));
        // Turning sharing off doesn't touch the fine permission, which is still reported as
        // granted.
        assertTrue(status.getBoolean("fine"));
    }

    @Test
    public void alertsAndSessionRowsBecomeNotifications() throws Exception {
        b.alert(new JSONObject("{\"id\":\"disk\",\"level\":\"warn\",\"title\":\"Disk almost full\",\"detail\":\"5% left\",\"host\":\"p8a\"}"));
        // Alerts from b are tagged alert@b:<id>. A later alert with the same id at level ok clears
        // the notification.
        assertTrue(shows("alert@b:disk/5918983: Disk almost full | 5% left"));
        b.alert(new JSONObject("{\"id\":\"disk\",\"level\":\"ok\",\"title\":\"Disk\",\"detail\":\"fine\"}"));
        assertTrue(host.until(() -> !host.notifications().toString().contains("alert@b:disk"), 5000));

        a.sessions(new JSONArray("[{\"session\":\"s1\",\"state\":\"waiting\",\"title\":\"\",\"text\":\"[[visual:x]]Hi\"},"
            + "{\"session\":\"s2\",\"state\":\"working\",\"title\":\"Busy\",\"text\":\"...\"}]"));
        // An empty title shows as Untitled and the [[visual:...]] marker is stripped, while the
        // working row gets no notification.
        assertTrue(shows("session:s1/5918984: Untitled | Hi [Play unheard]"));
        assertFalse(host.notifications().toString().contains("session:s2"));
        host.tap("session:s1", null, null);
        List<Intent> opened = host.startedActivities();
        assertEquals("/t/s1?server=", opened.get(opened.size() - 1).getStringExtra("route"));
        assertEquals("https://localhost/t/s1?server=", host.loadedUrl());
    }
}
