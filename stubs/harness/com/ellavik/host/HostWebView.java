// Part of the host stand-in (stubs/harness): Robolectric's WebView runs no page, so this shadow is
// the web layer's ear. It keeps every script the app hands the page (Capacitor's answers and events
// among them) and the remote-debugging switch, for the harness to read.
package com.ellavik.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();
    static boolean debugging;

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(script);
        }
    }

    /** Forgets what an earlier start saw, since these stay across tests in one sandbox. */
    static void forget() {
        synchronized (scripts) {
            scripts.clear();
        }
        debugging = false;
    }

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean on) {
        debugging = on;
    }
}
