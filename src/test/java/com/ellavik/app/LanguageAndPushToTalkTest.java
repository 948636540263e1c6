/*
 * Robolectric tests through Host and fake paired servers. Choosing a language through the Language
 * plugin rewrites already posted notifications, the notification channel's name and widget text,
 * and an empty code returns them all to English. PushToTalk press and release are checked against
 * host.audio(), which sums up ducking, the mic route and the audio mode.
 */
package com.ellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.ellavik.host.Host;
import com.ellavik.host.PairedServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageAndPushToTalkTest {
    private final Host host = Host.start();

    @Test
    public void aChosenLanguageReachesNotificationsTheirChannelsAndWidgets() throws Exception {
        // Server b is listed with a wrong token, so it ends up needing pairing again and posts a
        // notification to translate.
        PairedServer a = PairedServer.start("a"), b = PairedServer.start("b");
        try {
            int widget = host.widget(ReplyWidget.class, R.layout.widget_reply);
            host.call("Notify", "pair", "{\"base\":\"" + a.base + "\",\"token\":\"" + a.token
                + "\",\"servers\":[{\"key\":\"b\",\"base\":\"" + b.base + "\",\"token\":\"wrong\",\"name\":\"Cabin\"}]}");
            assertTrue(host.until(() -> a.polls > 0 && host.notifications().toString().contains("Cabin needs pairing again"), 5000));
            // Setting "de" changes the notification that was already posted.
            assertEquals("de", host.call("Language", "set", "{\"code\":\"de\"}").getJSONObject("data").getString("code"));
            assertTrue(host.notifications().toString().contains("5918980: Ellavik | 127.0.0.1 · Cabin muss neu gekoppelt werden"));
            // A photo ask from server a posts a notification whose text and actions are in German.
            a.ask(new JSONObject("{\"id\":\"1\",\"kind\":\"photo\",\"why\":\"Regal\"}"));
            assertTrue(host.until(() -> host.notifications().toString().contains("phone:1/5918982: Ellavik bittet um ein Foto | Regal [Erlauben, Ablehnen]"), 5000));
            assertEquals("Fragen von Ellavik", host.app.getSystemService(NotificationManager.class).getNotificationChannel("asks").getName());
            assertTrue(host.until(() -> host.widgetText(widget).startsWith("widget_ask=Fragen\nwidget_reply_title=Letzte Antwort"), 2000));

            // An empty code goes back to English, and every surface follows.
            host.call("Language", "set", "{\"code\":\"\"}");
            assertTrue(host.notifications().toString().contains("5918980: Ellavik | 127.0.0.1 · Cabin needs pairing again"));
            assertEquals("Questions from Ellavik", host.app.getSystemService(NotificationManager.class).getNotificationChannel("asks").getName());
            assertTrue(host.until(() -> host.widgetText(widget).startsWith("widget_ask=Ask\nwidget_reply_title=Latest reply"), 2000));
        } finally {
            host.close();
            a.stop();
            b.stop();
        }
    }

    @Test
    public void pushToTalkDucksAndRoutesWhileHeldThenLingersAndLetsGo() throws Exception {
        // press ducks at once; with no headset the mic route stays none and the mode normal.
        assertTrue(host.call("PushToTalk", "press", "{}").getJSONObject("data").getBoolean("ducking"));
        assertEquals("duck held, mic route none, mode normal", host.audio());
        host.call("PushToTalk", "release", "{}");
        // After release the duck lingers: still held at 1000 ms, gone by 1600 ms.
        host.skip(1000);
        assertEquals("duck held, mic route none, mode normal", host.audio());
        host.skip(600);
        assertEquals("duck none, mic route none, mode normal", host.audio());

        // With the headset mic chosen, press also routes the mic and switches to communication
        // mode; the route outlasts the duck and is still there 2000 ms after release.
        host.headsetMic();
        host.call("AudioRoute", "set", "{\"mic\":\"earbuds\"}");
        assertTrue(host.call("PushToTalk", "press", "{}").getBoolean("success"));
        assertEquals("duck held, mic route headset, mode communication", host.audio());
        host.call("PushToTalk", "release", "{}");
        host.skip(2000);
        assertEquals("duck none, mic route headset, mode communication", host.audio());
        // A second press and release restarts that linger: 2000 ms on the route is kept, and 600
        // ms later it is let go.
        host.call("PushToTalk", "press", "{}");
        host.call("PushToTalk", "release", "{}");
        host.skip(2000);
        assertEquals("duck none, mic route headset, mode communication", host.audio());
        host.skip(600);
        assertEquals("duck none, mic route none, mode normal", host.audio());
    }
}
