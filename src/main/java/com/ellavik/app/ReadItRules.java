package com.ellavik.app;

import java.util.Map;

/**
 * Which cookie proves that this person is signed in.
 *
 * Empty string means "no session cookie to check for this site", and
 * signedIn treats that as true rather than making up a name to check.
 */
final class ReadItRules {
    private ReadItRules() {}

    static String sessionCookie(String site) {
        // A null site is treated like an unlisted one.
        if (site == null) site = "";
        switch (site) {
            case "twitter.com":
            case "x.com":
                return "auth_token";
            case "linkedin.com":
                return "li_at";
            case "instagram.com":
                return "sessionid";
            case "facebook.com":
            case "messenger.com":
                return "c_user";
            case "reddit.com":
                return "reddit_session";
            default:
                return "";
        }
    }

    static boolean signedIn(String site, Map<String, String> cookies) {
        // No cookies at all is a signed-out profile.
        if (cookies == null || cookies.isEmpty()) return false;
        String session = sessionCookie(site);
        // For a site with no listed cookie, any cookie at all counts as signed in.
        if (session.isEmpty()) return true;
        String value = cookies.get(session);
        // A session cookie that is present but empty counts as signed out.
        return value != null && !value.isEmpty();
    }
}
