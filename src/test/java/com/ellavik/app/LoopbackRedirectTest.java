/*
 * Pure tests of LoopbackRedirect: path accepts only a GET request line whose path carries a code
 * or error query parameter, and page builds the HTML reply with each special character escaped
 * once.
 */
package com.ellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoopbackRedirectTest {
    @Test
    public void onlyAGetOfAPathWithCodeOrErrorIsTheRedirect() {
        assertEquals("/cb?state=x&code=abc", LoopbackRedirect.path("GET /cb?state=x&code=abc HTTP/1.1"));
        assertEquals("/cb?error=denied", LoopbackRedirect.path("GET /cb?error=denied HTTP/1.1"));
        assertNull(LoopbackRedirect.path(null));
        assertNull(LoopbackRedirect.path("POST /cb?code=abc HTTP/1.1"));
        assertNull(LoopbackRedirect.path("GET /cb HTTP/1.1"));
        // The parameter name must match whole: xcode does not count.
        assertNull(LoopbackRedirect.path("GET /cb?xcode=1&state=x HTTP/1.1"));
        // A request target that is a full URL rather than a path is refused.
        assertNull(LoopbackRedirect.path("GET http://evil/cb?code=abc HTTP/1.1"));
        assertNull(LoopbackRedirect.path("GET"));
    }

    @Test
    public void thePageEscapesEachCharacterOnce() {
        // The already escaped "&lt;" is escaped again to "&amp;lt;", so the input is never read as
        // markup.
        String page = LoopbackRedirect.page("a&b<c>\"d\"", "&lt;");
        assertTrue(page, page.contains("<title>a&amp;b&lt;c&gt;&quot;d&quot;</title>"));
        assertTrue(page, page.contains("<p>&amp;lt;</p>"));
    }
}
