// Part of the host stand-in (stubs/harness): the device's cookie jar. Robolectric's keeps every
// cookie it is handed, so a cookie set again or expired stays; this one keeps one cookie per name,
// domain and path as a browser does, with host-only and domain cookies, Secure, and expiry
// (Expires in the past or Max-Age 0 deletes).
package com.ellavik.host;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(CookieManager.class)
public class HostCookieJar extends ShadowCookieManager {
    private static Jar jar;

    @Implementation
    protected static CookieManager getInstance() {
        if (jar == null) jar = new Jar();
        return jar;
    }

    /** A fresh, empty jar for a new start of the app. */
    static void forget() {
        jar = null;
    }

    static final class Jar extends RoboCookieManager {
        private static final class Cookie {
            String name, value, domain, path;
            boolean hostOnly, secure;
        }

        private final List<Cookie> cookies = new ArrayList<>();

        @Override
        public synchronized void setCookie(String url, String header) {
            Uri u = Uri.parse(url);
            if (u.getHost() == null || header == null) return;
            String[] parts = header.split(";");
            int eq = parts[0].indexOf('=');
            if (eq <= 0) return;
            Cookie c = new Cookie();
            c.name = parts[0].substring(0, eq).trim();
            c.value = parts[0].substring(eq + 1).trim();
            c.domain = u.getHost().toLowerCase(Locale.ROOT);
            c.hostOnly = true;
            c.path = "/";
            boolean expired = false;
            for (int i = 1; i < parts.length; i++) {
                String p = parts[i].trim(), key = p.contains("=") ? p.substring(0, p.indexOf('=')).trim() : p;
                String val = p.contains("=") ? p.substring(p.indexOf('=') + 1).trim() : "";
                if (key.equalsIgnoreCase("Domain") && !val.isEmpty()) {
                    String d = val.toLowerCase(Locale.ROOT).replaceFirst("^\\.", "");
                    if (!c.domain.equals(d) && !c.domain.endsWith("." + d)) return;
                    c.domain = d;
                    c.hostOnly = false;
                } else if (key.equalsIgnoreCase("Path") && val.startsWith("/")) {
                    c.path = val;
                } else if (key.equalsIgnoreCase("Secure")) {
                    c.secure = true;
                } else if (key.equalsIgnoreCase("Max-Age")) {
                    // A positive Max-Age sets no expiry here, so the cookie lasts the session,
                    // unlike Android, which counts the seconds; a past Expires also deletes
                    // alongside Max-Age, though RFC 6265 lets Max-Age win.
                    expired |= val.startsWith("-") || val.equals("0");
                } else if (key.equalsIgnoreCase("Expires")) {
                    try {
                        expired |= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(val).getTime()
                            <= System.currentTimeMillis();
                    } catch (Exception ignored) {
                        // An unreadable date leaves the cookie for the session.
                    }
                }
            }
            cookies.removeIf(o -> o.name.equals(c.name) && o.domain.equals(c.domain) && o.path.equals(c.path)
                && o.hostOnly == c.hostOnly);
            if (!expired) cookies.add(c);
        }

        @Override
        public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
            setCookie(url, value);
            // The callback always gets true in this stub, even for a cookie rejected above,
            // whereas Android reports whether it was set.
            if (callback != null) callback.onReceiveValue(true);
        }

        @Override
        public synchronized String getCookie(String url) {
            Uri u = Uri.parse(url);
            if (u.getHost() == null) return null;
            String host = u.getHost().toLowerCase(Locale.ROOT), path = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
            StringBuilder out = new StringBuilder();
            for (Cookie c : cookies) {
                boolean domain = c.hostOnly ? host.equals(c.domain) : host.equals(c.domain) || host.endsWith("." + c.domain);
                // The path check is a plain prefix here, so a cookie for /a matches /ab, which RFC
                // 6265 path matching does not.
                if (!domain || !path.startsWith(c.path) || (c.secure && !"https".equals(u.getScheme()))) continue;
                if (out.length() > 0) out.append("; ");
                out.append(c.name).append('=').append(c.value);
            }
            return out.length() == 0 ? null : out.toString();
        }

        @Override
        public String getCookie(String url, boolean privateBrowsing) {
            return getCookie(url);
        }

        @Override
        public synchronized boolean hasCookies() {
            return !cookies.isEmpty();
        }

        @Override
        public synchronized void removeAllCookies(ValueCallback<Boolean> callback) {
            cookies.clear();
            // The callback always gets true here, whereas Android passes true only if some cookie
            // was removed.
            if (callback != null) callback.onReceiveValue(true);
        }
    }
}
