/*
 * Unit tests for the pure rule helpers behind server pairing, alert cursors, in-app routes,
 * location fixes, session notifications and phone-ask tags. Each test calls static methods
 * directly with hand-built inputs and compares exact strings or lists, so no device or server is
 * needed. The server() helper builds every Siblings.Server that doesn't care about its name.
 */
package com.ellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PairingRulesTest {
    /**
     * Passes an empty name, so label() falls back to the host of the base, as the naming test
     * below expects.
     */
    private static Siblings.Server server(String key, String base, String token) {
        return new Siblings.Server(key, base, token, "");
    }

    @Test
    public void siblingsWantedKeepsUsableOtherServersOncePerKey() {
        // Only b's first entry survives. a matches the active origin despite the case and the
        // trailing slash, and the second b repeats a key already kept. c is not http(s), d has no
        // token, e is in the removed set, and the null entry is skipped.
        List<Siblings.Server> wanted = Siblings.wanted(Arrays.asList(
            server("a", "https://A.example/", "t"),      // the active one, by a case-insensitive origin
            server("b", "https://b.example", "t"),
            server("b", "https://b2.example", "t"),      // a later entry for a key already kept
            server("c", "ftp://c.example", "t"),          // not http(s)
            server("d", "https://d.example", ""),         // no token
            server("e", "https://e.example", "t"),        // paired away
            null), "https://a.example", Set.of("e"));
        assertEquals(1, wanted.size());
        assertEquals("https://b.example", wanted.get(0).base);
        // With a null active origin and a null removed set, both usable servers are kept, so the
        // nulls exclude nothing.
        assertEquals(2, Siblings.wanted(Arrays.asList(server("a", "https://a.example", "t"), server("b", "http://b", "t")), null, null).size());
    }

    @Test
    public void siblingsPlanRestartsOnlyWhatChanged() {
        Siblings.Server same = server("a", "https://a", "t"), repaired = server("b", "https://b", "new");
        // Running identities are compared with the wanted servers. a's identity is unchanged, so a
        // keeps running. b's identity differs because its token changed, and "gone|1" has no
        // wanted server. So the old b and gone are stopped, in running order, and only the
        // repaired b is started.
        Siblings.Plan p = Siblings.plan(Arrays.asList(same.identity(), server("b", "https://b", "old").identity(), "gone|1"),
            Arrays.asList(same, repaired));
        assertEquals(Arrays.asList(server("b", "https://b", "old").identity(), "gone|1"), p.stop);
        assertEquals(Collections.singletonList(repaired), p.start);
    }

    @Test
    public void siblingsCursorBelongsToTheIdentityItWasKeptFor() {
        Siblings.Server s = server("k", "https://a", "t");
        // A saved cursor is handed back only when it was kept under the server's current identity.
        // A changed token, a null identity or a null cursor all give the empty string, so a
        // re-paired server starts over.
        assertEquals("42", Siblings.cursor(s.identity(), "42", s));
        assertEquals("", Siblings.cursor(server("k", "https://a", "other").identity(), "42", s));
        assertEquals("", Siblings.cursor(null, "42", s));
        assertEquals("", Siblings.cursor(s.identity(), null, s));
        // Preference keys are a fixed prefix, then '@', then the server key.
        assertEquals("alerts_after@k", Siblings.cursorKey(s));
        assertEquals("alerts_who@k", Siblings.cursorWhoKey(s));
        assertEquals("server_off@k", Siblings.offKey("k"));
    }

    @Test
    public void siblingsNamesRoutesAndTags() {
        // Without a key, the base is trimmed and its trailing slashes are dropped. The key becomes
        // the lowercased base, and a null token and a null name are accepted.
        Siblings.Server keyless = new Siblings.Server(null, " https://A.example// ", null, null);
        assertEquals("https://A.example", keyless.base);
        assertEquals("https://a.example", keyless.key);
        // label() prefers the trimmed name, then the host without its port, and gives the raw base
        // when the base doesn't parse as a URL.
        assertEquals("dev", new Siblings.Server("k", "https://a.example", "t", " dev ").label());
        assertEquals("a.example", server("k", "https://a.example:8443", "t").label());
        assertEquals("not a url", server("k", "not a url", "t").label());
        // joinNames skips null and empty names and joins the rest with ", ". withNeedsPairing
        // joins with " · " and drops a side that is empty or null.
        assertEquals("a, c", Siblings.joinNames(Arrays.asList("a", "", null, "c")));
        assertEquals("a · b needs pairing", Siblings.withNeedsPairing("a", "b needs pairing"));
        assertEquals("b needs pairing", Siblings.withNeedsPairing("", "b needs pairing"));
        assertEquals("a", Siblings.withNeedsPairing("a", null));
        // Path and query values are percent-encoded: the space becomes %20 and the plus becomes
        // %2B.
        assertEquals("/t/x%20y?server=k%2B1", Siblings.threadRoute("x y", "k+1"));
        // Only the server with a base but no token is routed to. The null entry and the entry with
        // an empty base are passed over, and an empty list gives null.
        assertEquals("/pairing?server=https%3A%2F%2Fb", Siblings.pairingRoute(Arrays.asList(null, server("k", "", "t"), server("k", "https://b", ""))));
        assertNull(Siblings.pairingRoute(Collections.emptyList()));
        // Without a thread id the mic route opens /new, otherwise /t/<id>. The server query is
        // added only when a server is given.
        assertEquals("/new?listen=1&ask=h&server=https%3A%2F%2Fb", Siblings.micRoute("", "h", server("k", "https://b", "t")));
        assertEquals("/t/7?listen=1&ask=h", Siblings.micRoute("7", "h", null));
        // The server key is appended to scoped routes and to alert tags, so equal ids from
        // different servers get different values.
        assertEquals("/x@k", Siblings.scoped("/x", server("k", "https://b", "t")));
        assertEquals("alert@k:42", Siblings.alertTag(server("k", "https://b", "t"), "42"));
        // find gives null for a server with no token and for an empty key.
        assertNull(Siblings.find(Arrays.asList(server("k", "https://b", "")), "k"));
        assertNull(Siblings.find(Arrays.asList(server("k", "https://b", "t")), ""));
    }

    @Test
    public void locationRulesShapeKindsFixesAndWhenToPost() {
        // In these cases photo is listed only when the first flag is set, location only when the
        // second is, and dnd always.
        assertEquals("photo,location,dnd", LocationRules.kinds(true, true));
        assertEquals("location,dnd", LocationRules.kinds(false, true));
        assertEquals("dnd", LocationRules.kinds(false, false));
        // A rough fix rounds the coordinates to two decimals and lifts the accuracy to at least
        // 1000 m (35 becomes 1000, while 1500 stays). It turns milliseconds into whole seconds
        // (90500 becomes 90) and marks precise false.
        assertEquals("{\"lat\":52.52,\"lon\":13.41,\"accuracy_m\":1000,\"at\":90,\"precise\":false}",
            LocationRules.fix(52.5237, 13.4134, 35, 90500, true).json());
        assertEquals("{\"lat\":52.52,\"lon\":13.41,\"accuracy_m\":1500,\"at\":0,\"precise\":false}",
            LocationRules.fix(52.5237, 13.4134, 1500, 0, true).json());
        // A precise fix keeps the coordinates as given, with no exponent for -0.0000001, and
        // rounds the accuracy to one decimal (12.34 becomes 12.3). A NaN accuracy is left out of
        // the JSON entirely.
        assertEquals("{\"lat\":52.5237,\"lon\":-0.0000001,\"accuracy_m\":12.3,\"at\":1,\"precise\":true}",
            LocationRules.fix(52.5237, -0.0000001, 12.34, 1000, false).json());
        assertEquals("{\"lat\":1,\"lon\":2,\"at\":1,\"precise\":true}", LocationRules.fix(1, 2, Double.NaN, 1000, false).json());
        // Quotes and backslashes in the message are escaped into a valid JSON string.
        assertEquals("{\"error\":\"a \\\"b\\\" \\\\ c\"}", LocationRules.error("a \"b\" \\ c"));

        LocationRules.Fix here = LocationRules.fix(52.5, 13.4, 10, 0, false);
        // A null last fix or a last post time of 0 always posts, even from the same place.
        // Otherwise a post waits until 840000 ms have passed since the last one, or until the fix
        // has moved far enough. A move of 0.0023 degrees of latitude goes, while 0.0022 does not.
        assertTrue(LocationRules.shouldPost(null, 0, here, 1));
        assertTrue(LocationRules.shouldPost(here, 0, here, 1));
        assertFalse(LocationRules.shouldPost(here, 1000, here, 1000 + 839999));
        assertTrue(LocationRules.shouldPost(here, 1000, here, 1000 + 840000));
        assertTrue(LocationRules.shouldPost(here, 1000, LocationRules.fix(52.5023, 13.4, 10, 0, false), 2000));
        assertFalse(LocationRules.shouldPost(here, 1000, LocationRules.fix(52.5022, 13.4, 10, 0, false), 2000));
    }

    @Test
    public void notifyRulesPostNewOrChangedAskingRowsAndWithdrawTheRest() throws Exception {
        // The row without a session is dropped, so five rows give four.
        List<NotifyRules.Row> before = NotifyRules.rows(new JSONArray("[{\"session\":\"a\",\"state\":\"waiting\",\"text\":\"x\"},"
            + "{\"session\":\"b\",\"state\":\"approval\"},{\"session\":\"c\",\"state\":\"waiting\"},{\"session\":\"d\",\"state\":\"working\"},"
            + "{\"state\":\"waiting\"}]"));
        assertEquals(4, before.size());
        List<NotifyRules.Row> now = NotifyRules.rows(new JSONArray("[{\"session\":\"a\",\"state\":\"waiting\",\"text\":\"x\"},"
            + "{\"session\":\"b\",\"state\":\"working\"},{\"session\":\"d\",\"state\":\"approval\"},{\"session\":\"e\"},"
            + "{\"session\":\"c\",\"state\":\"waiting\",\"title\":\"new\"}]"));
        // Against before: a is unchanged and isn't posted again, and b left the asking states, so
        // it is withdrawn. d moved from working to approval, e is new, and c gained a title, so
        // those three are posted in the order of the new list: d, e, c.
        NotifyRules.Plan p = NotifyRules.plan(before, now);
        StringBuilder posted = new StringBuilder();
        for (NotifyRules.Row r : p.post) posted.append(r.session);
        assertEquals("dec", posted.toString());
        assertEquals(Arrays.asList("b"), p.withdraw);
        // An empty new list withdraws every row that was asking before (a, b and c), but not d,
        // which was only working.
        assertEquals(Set.of("a", "b", "c"), new java.util.HashSet<>(NotifyRules.plan(before, Collections.emptyList()).withdraw));
    }

    @Test
    public void phoneAskTagsKeepEachServersAsksApart() {
        // With no server key, or an empty or null one, the tag is "phone:<id>". A key adds
        // "@<key>" before the colon.
        assertEquals("phone:7", PhoneAsk.tag("7"));
        assertEquals("phone:7", PhoneAsk.tag("", "7"));
        assertEquals("phone:7", PhoneAsk.tag(null, "7"));
        assertEquals("phone@b:7", PhoneAsk.tag("b", "7"));
    }
}
