/*
 * Robolectric tests that drive the ReadIt and StoriesTray plugins through the Host harness against
 * pages served locally by PageServer. They cover sign-in status from the cookie jar, sign-out,
 * reading a page's text, the sign-in browser, and the stories tray placed over a slot of the web
 * view. call is used for answers that come at once, and send followed by await for calls that
 * finish later. Listener events arrive through takeAnswers and are gathered by events().
 */
package com.ellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.ellavik.host.Host;
import com.ellavik.host.PageServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadItAndTrayTest {
    private Host host;
    private PageServer pages;

    @Before
    public void start() throws Exception {
        host = Host.start();
        pages = PageServer.start();
    }

    @After
    public void end() {
        pages.stop();
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        // Fails on a null or unsuccessful answer. An answer without data gives an empty object, so
        // callers can still read from it.
        assertTrue(String.valueOf(answer), answer != null && answer.getBoolean("success"));
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    private static String error(JSONObject answer) throws Exception {
        // Expects a failed answer and returns its error message.
        assertFalse(String.valueOf(answer), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** The events of a listener, taken when they have come. */
    private List<JSONObject> events(String listener, int count) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        host.until(() -> {
            // Answers for other listeners are not kept by this loop. After 15 s it returns
            // whatever came, even if that is fewer than count.
            for (JSONObject a : host.takeAnswers()) if (a.optString("callbackId").equals(listener)) out.add(a.optJSONObject("data"));
            return out.size() >= count;
        }, 15000);
        return out;
    }

    @Test
    public void statusFollowsTheSessionCookiesAndSignOutClearsThem() throws Exception {
        CookieManager jar = CookieManager.getInstance();
        // The first site's session cookie has a value and the second's is empty. The third site
        // has no known session cookie, so its ordinary cookie on a subdomain counts, and the
        // fourth has no cookie at all.
        jar.setCookie("https://x.com/", "auth_token=abc; Domain=x.com; Secure");
        jar.setCookie("https://x.com/", "kdt=keep");
        jar.setCookie("https://www.linkedin.com/", "li_at=");
        jar.setCookie("https://m.example.org/", "pref=1");
        String sites = "{\"sites\":[\"x.com\",\"linkedin.com\",\"example.org\",\"reddit.com\"]}";
        assertEquals("{\"x.com\":true,\"linkedin.com\":false,\"example.org\":true,\"reddit.com\":false}",
            data(host.call("ReadIt", "status", sites)).getJSONObject("signedIn").toString());
        // Signing out expires every cookie except those kept between sign-ins, so only kdt
        // survives on the first site.
        data(host.call("ReadIt", "signOut", sites));
        assertEquals("{\"x.com\":false,\"linkedin.com\":false,\"example.org\":false,\"reddit.com\":false}",
            data(host.call("ReadIt", "status", sites)).getJSONObject("signedIn").toString());
        assertEquals("kdt=keep", jar.getCookie("https://x.com/"));
    }

    @Test
    public void readPageReturnsThePagesTextAndRejectsOtherLinksAndStalls() throws Exception {
        JSONObject page = data(host.call("ReadIt", "readPage", "{\"url\":\"" + pages.base + "article.html\"}"));
        assertEquals(pages.base + "article.html", page.getString("url"));
        assertEquals("The long walk", page.getString("title"));
        assertEquals("A walk along the coast.", page.getString("description"));
        assertTrue(page.getString("text"), page.getString("text").startsWith("The long walk\n\nWe left before dawn"));
        // Only the article's text is returned; the Sport content elsewhere on the page is left
        // out.
        assertFalse(page.getString("text").contains("Sport"));
        assertEquals("that is not a web link", error(host.call("ReadIt", "readPage", "{\"url\":\"mailto:a@b\"}")));
        // A page that never finishes fails once the clock has been moved 31 s on.
        String stalled = host.send("ReadIt", "readPage", "{\"url\":\"" + pages.base + "stall\"}");
        host.skip(31000);
        assertEquals("the page took too long", error(host.await(stalled, 2000)));
    }

    @Test
    public void signInOpensTheBrowserAndResolvesWithThePageItEndedOn() throws Exception {
        String signIn = host.send("ReadIt", "signIn", "{\"url\":\"" + pages.base + "wall.html\",\"done\":\"Finished\"}");
        // The browser activity must open. Fixed waits then let the page load and the form
        // submission navigate before the Done button is pressed.
        assertTrue(host.until(() -> host.launched != null && host.launched.get().getClass() == ReadItBrowserActivity.class, 5000));
        host.until(() -> false, 1500);
        host.act("document.querySelector('form').submit()");
        host.until(() -> false, 1000);
        host.click("browser_done");
        // The answer is the page the browser ended on after the form was sent.
        assertTrue(data(host.await(signIn, 5000)).getString("url").startsWith(pages.base + "welcome.html"));
        // A URL that isn't a web link fails at once.
        assertEquals("no page to open", error(host.call("ReadIt", "signIn", "{\"url\":\"ftp://x\"}")));
    }

    @Test
    public void theTrayShowsItsRowInTheSlotFollowsItAndOpensStoriesInTheBrowser() throws Exception {
        String state = host.send("StoriesTray", "addListener", "{\"eventName\":\"trayState\"}");
        // show loads the page and looks for the .stories row, then reports ready and the row
        // height through the trayState listener.
        data(host.call("StoriesTray", "show", "{\"url\":\"" + pages.base + "stories.html\",\"site\":\"s\","
            + "\"selectors\":[\".stories\"],\"x\":0,\"y\":100,\"width\":320,\"height\":100,\"vw\":320}"));
        JSONObject ready = events(state, 1).get(0);
        assertEquals("ready", ready.getString("state"));
        assertEquals(112, ready.getInt("rowHeight"));
        JSONObject g = data(host.call("StoriesTray", "tint", "{\"ms\":100}"));
        // tint answers with the current frame geometry, here the slot given to show.
        assertEquals("100 320x100 -120", g.getInt("frameY") + " " + g.getInt("frameW") + "x" + g.getInt("frameH") + " " + g.getInt("trayTY"));
        data(host.call("StoriesTray", "move", "{\"x\":10,\"y\":250,\"width\":300,\"height\":90,\"vw\":320}"));
        g = data(host.call("StoriesTray", "tint", "{}"));
        // After move, the frame follows the new slot.
        assertEquals("10,250 300x90", g.getInt("frameX") + "," + g.getInt("frameY") + " " + g.getInt("frameW") + "x" + g.getInt("frameH"));
        // reveal fails while no page is kept.
        assertEquals("nothing kept", error(host.call("StoriesTray", "reveal", "{}")));

        // Clicking a story in the tray opens its link in the browser activity.
        host.act("document.querySelector('.stories a').click()");
        assertTrue(host.until(() -> host.launched != null, 5000));
        assertEquals(pages.base + "stories/1.html", host.launched.get().getIntent().getStringExtra("url"));
        host.click("browser_done");
        data(host.call("StoriesTray", "hide", "{}"));
        // After hide there is no tray, so tint fails.
        assertEquals("no tray", error(host.call("StoriesTray", "tint", "{}")));
    }

    @Test
    public void aTrayBehindASignInWallIsHiddenAndRevealsFullScreenUntilBack() throws Exception {
        String state = host.send("StoriesTray", "addListener", "{\"eventName\":\"trayState\"}");
        String closed = host.send("StoriesTray", "addListener", "{\"eventName\":\"trayRevealClosed\"}");
        data(host.call("StoriesTray", "show", "{\"url\":\"" + pages.base + "wall.html\",\"site\":\"s\",\"selectors\":[\".stories\"],"
            + "\"x\":0,\"y\":100,\"width\":320,\"height\":100}"));
        // A page behind a sign-in wall reports wall, with its URL, title, found false and one
        // match count per selector.
        JSONObject wall = events(state, 1).get(0);
        assertEquals("wall", wall.getString("state"));
        assertEquals("{\"url\":\"" + pages.base + "wall.html\",\"title\":\"Sign in\",\"found\":false,\"matches\":[0]}",
            wall.getJSONObject("report").toString().replace("\\/", "/"));
        // reveal shows the kept page full screen. Going back closes it and fires trayRevealClosed
        // with the site.
        data(host.call("StoriesTray", "reveal", "{\"done\":\"Close\"}"));
        host.back();
        assertEquals("s", events(closed, 1).get(0).getString("site"));
    }
}
