/*
 * Unit tests for the pure rules behind reading pages with a site's sign-in, expiring its cookies,
 * placing the stories tray over its slot, and parsing the tray finder's reply. Each test calls
 * static helpers with fixed inputs and compares exact output.
 */
package com.ellavik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

public class ReadItAndTrayRulesTest {
    @Test
    public void readItRulesNeedTheSitesSessionCookieOrAnyForOthers() {
        assertEquals("auth_token", ReadItRules.sessionCookie("x.com"));
        // A null site has no session cookie name.
        assertEquals("", ReadItRules.sessionCookie(null));
        assertTrue(ReadItRules.signedIn("x.com", Map.of("auth_token", "a")));
        assertFalse(ReadItRules.signedIn("x.com", Map.of("auth_token", "")));
        assertFalse(ReadItRules.signedIn("x.com", Map.of("kdt", "a")));
        // For a site with no known session cookie, any cookie counts, even an empty one. An empty
        // or null jar means signed out.
        assertTrue(ReadItRules.signedIn("example.org", Map.of("any", "")));
        assertFalse(ReadItRules.signedIn("example.org", Map.of()));
        assertFalse(ReadItRules.signedIn("example.org", null));
    }

    @Test
    public void bridgeLoginRulesReadAndExpireTheJar() {
        assertEquals("https://m.x.com/", BridgeLoginRules.cookieUrl("m.x.com"));
        // Entries are trimmed and split at the first '='. An entry with no '=' keeps an empty
        // value, and empty entries and empty names are skipped. A repeated name keeps its first
        // value.
        Map<String, String> c = BridgeLoginRules.parseCookieHeader(" a=1; b=x=y; ; c; a=2; =z");
        assertEquals("{a=1, b=x=y, c=}", c.toString());
        assertTrue(BridgeLoginRules.parseCookieHeader(null).isEmpty());
        assertTrue(BridgeLoginRules.keptBetweenSignIns("kdt", "x.com"));
        assertFalse(BridgeLoginRules.keptBetweenSignIns("auth_token", "x.com"));
        assertFalse(BridgeLoginRules.keptBetweenSignIns("datr", "example.org"));
        for (String site : new String[] {"x.com", "twitter.com", "linkedin.com", "instagram.com", "facebook.com", "messenger.com", "reddit.com"}) {
            // For each listed site, the session cookie is not among the cookies kept between
            // sign-ins.
            assertFalse(site, BridgeLoginRules.keptBetweenSignIns(ReadItRules.sessionCookie(site), site));
        }
        // Each name is expired twice, host-only and with a Domain, because a cookie is cleared
        // only by a Set-Cookie that matches how it was set.
        assertEquals("[a=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/; Secure, "
                + "a=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/; Secure; Domain=x.com]",
            BridgeLoginRules.expiring("a", "x.com").toString());
    }

    @Test
    public void trayGeometryPlacesTheFrameOnTheSlotAndTheRowInIt() {
        // The scale is the first width over the second: 1100/400 = 2.75. A zero in either one
        // gives the fallback 3.
        assertEquals(2.75, TrayGeometry.scaleOf(1100, 400, 3), 1e-9);
        assertEquals(3, TrayGeometry.scaleOf(0, 400, 3), 1e-9);
        assertEquals(3, TrayGeometry.scaleOf(1100, 0, 3), 1e-9);

        // Left, width and height scale by 2 (10 to 20, 300 to 600, 80 to 160). The clip is the row
        // span 120–150 measured from the frame top 100, times 2, which gives 40–100.
        TrayGeometry g = TrayGeometry.of(10, 100, 300, 80, 120, 150, true, 2, 0, 50, 0, 20);
        assertEquals("20 230 600x160 40-100 true", g.left + " " + g.top + " " + g.width + "x" + g.height + " "
            + g.clipTop + "-" + g.clipBottom + " " + g.shows);
        // A row wholly above the frame clamps to an empty clip and is not shown. One that overruns
        // the frame is clamped to 0–80.
        TrayGeometry above = TrayGeometry.of(0, 100, 300, 80, 60, 90, true, 1, 0, 0, 0, 0);
        assertEquals("0-0 false", above.clipTop + "-" + above.clipBottom + " " + above.shows);
        TrayGeometry clipped = TrayGeometry.of(0, 100, 300, 80, 50, 400, true, 1, 0, 0, 0, 0);
        assertEquals("0-80 true", clipped.clipTop + "-" + clipped.clipBottom + " " + clipped.shows);
        // The false flag hides the tray even though the row fits.
        assertFalse(TrayGeometry.of(0, 100, 300, 80, 100, 180, false, 1, 0, 0, 0, 0).shows);

        // The first two values are the inputs times the scale of 2: 120 to 240 and 10 to 20.
        assertArrayEquals(new int[] {240, 20, 464}, TrayGeometry.rowPlacement(120, 10, 112, 2, 100));
        assertArrayEquals(new int[] {240, 20, 540}, TrayGeometry.rowPlacement(120, 10, 40, 2, 300));
    }

    @Test
    public void stateOfReadsTheFindersReplyQuotedOrNot() {
        // The state field is read from plain JSON or from JSON quoted as a string. A bare quoted
        // string is the state itself, and anything else, or null, gives empty.
        assertEquals("ready", StoriesTrayPlugin.stateOf("{\"state\":\"ready\",\"top\":1}"));
        assertEquals("wall", StoriesTrayPlugin.stateOf("\"{\\\"state\\\":\\\"wall\\\"}\""));
        assertEquals("searching", StoriesTrayPlugin.stateOf("\"searching\""));
        assertEquals("", StoriesTrayPlugin.stateOf("null x"));
        assertEquals("", StoriesTrayPlugin.stateOf(null));
    }
}
