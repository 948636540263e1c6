/*
 * Checks the text of the reply and ask widgets as they follow pairing, session data, widget size
 * and server reachability. Setup places both widgets with no server paired, and each test pairs on
 * its own. widgetText renders each view as "id=text (n lines)", and shows polls it for up to 5
 * seconds, because the widgets change only after the server is polled.
 */
package com.ellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellavik.host.Host;
import com.ellavik.host.PairedServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Host host;
    private PairedServer a;
    private int reply;
    private int ask;

    @Before
    public void place() throws Exception {
        host = Host.start();
        a = PairedServer.start("a");
        reply = host.widget(ReplyWidget.class, R.layout.widget_reply);
        ask = host.widget(AskWidget.class, R.layout.widget_ask);
    }

    @After
    public void end() {
        host.close();
        a.stop();
    }

    private void pair(String token) {
        host.call("Notify", "pair", "{\"base\":\"" + a.base + "\",\"token\":\"" + token + "\"}");
    }

    private boolean shows(int widget, String text) {
        return host.until(() -> host.widgetText(widget).contains(text), 5000);
    }

    @Test
    public void theReplyWidgetShowsWhyThereIsNoReplyThenTheLatestReplyInItsHeight() throws Exception {
        // Before pairing, both widgets show the pairing hint, and the reply body gets 6 lines.
        assertEquals("widget_ask=Ask\nwidget_reply_title=Latest reply (1 lines)\n"
            + "widget_reply_text=Not paired yet. Open Ellavik to pair. (6 lines)", host.widgetText(reply));
        assertTrue(host.widgetText(ask).endsWith("widget_ask_line=Not paired yet. Open Ellavik to pair. (2 lines)"));
        pair(a.token);
        assertTrue(shows(reply, "widget_reply_text=No replies yet."));
        // A waiting session dated 5 minutes ago. Its markdown, link and [[visual:...]] token are
        // stripped for display.
        a.sessions(new JSONArray().put(new org.json.JSONObject().put("session", "s1").put("state", "waiting")
            .put("title", "Trip").put("text", "## Plan\n**Booked** the [train](http://x)[[visual:map]]")
            .put("at", System.currentTimeMillis() - 5 * 60000)));
        assertTrue(shows(reply, "widget_reply_title=Trip · 5 min. ago (1 lines)\nwidget_reply_text=Plan\nBooked the train (6 lines)"));
        // At heights 130 and 100 the reply shows 2 lines; at 250 it shows 6.
        host.resize(reply, 130);
        assertTrue(host.widgetText(reply).endsWith("(2 lines)"));
        host.resize(reply, 100);
        assertTrue(host.widgetText(reply).endsWith("(2 lines)"));
        host.resize(reply, 250);
        assertTrue(host.widgetText(reply).endsWith("(6 lines)"));

        host.tapWidget(ask, "widget_ask");
        host.tapWidget(reply, "widget_reply_body");
        // Tapping the reply body loads the session's thread in the web layer.
        assertEquals("https://localhost/t/s1?server=", host.loadedUrl());
        // The activity started first, from the ask tap, is asked to listen on a new route naming
        // the server's host.
        assertEquals("/new?listen=1&ask=127.0.0.1", host.startedActivities().get(0).getStringExtra("route"));
    }

    @Test
    public void theStatusLineNamesServersThatAreAwayOrNeedPairing() {
        // A wrong token makes the ask line say the server needs pairing again.
        pair("wrong");
        assertTrue(shows(ask, "widget_ask_line=127.0.0.1 needs pairing again"));
        pair(a.token);
        // Once paired and reachable, the status line is empty.
        assertTrue(shows(ask, "widget_ask_line= (2 lines)"));
        a.stop();
        // With a stopped, both widgets report that the server can't be reached.
        host.call("Notify", "pair", "{\"base\":\"" + a.base + "\",\"token\":\"again\"}");
        assertTrue(shows(ask, "widget_ask_line=Can't reach 127.0.0.1."));
        assertTrue(shows(reply, "widget_reply_text=Can't reach 127.0.0.1."));
    }
}
