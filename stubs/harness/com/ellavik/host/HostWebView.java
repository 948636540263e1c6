// Part of the host stand-in (stubs/harness): Robolectric's WebView runs no page. For Capacitor's
// own WebView this shadow is the web layer's ear: it keeps every script the app hands the page
// (Capacitor's answers and events among them) and the remote-debugging switch, for the harness to
// read. Every other WebView, one the app makes itself, gets its page from the web-engine stand-in
// (Engine): the same URL with the jar's cookies, the scripts run there, the page's client told of
// each finished load and navigation.
package com.ellavik.host;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.CapacitorWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();
    static boolean debugging;
    /** The WebViews the engine runs, by id; the last one loaded. */
    static final Map<Integer, HostWebView> engined = new HashMap<>();
    static HostWebView lastLoaded;

    @RealObject
    private WebView real;
    private String current;

    private boolean engine() {
        return !(real instanceof CapacitorWebView);
    }

    private int id() {
        return System.identityHashCode(real);
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (engine()) load("load", url);
    }

    @Implementation
    protected void reload() {
        super.reload();
        if (engine()) load("reload", current);
    }

    @Implementation
    protected void goBack() {
        super.goBack();
        if (engine()) load("back", current);
    }

    @Implementation
    protected String getUrl() {
        return engine() && current != null ? current : super.getUrl();
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        if (engine() && engined.remove(id()) != null) Engine.get().send(Engine.json("op", "close", "view", id()), null);
    }

    private void load(String op, String url) {
        if (url == null) return;
        engined.put(id(), this);
        lastLoaded = this;
        Engine.navigated = (view, to) -> {
            HostWebView w = engined.get(view);
            if (w != null && !to.equals(w.current)) w.navigated(to);
        };
        float density = real.getResources().getDisplayMetrics().density;
        int w = real.getWidth() > 0 ? real.getWidth() : real.getResources().getDisplayMetrics().widthPixels;
        int h = real.getHeight() > 0 ? real.getHeight() : real.getResources().getDisplayMetrics().heightPixels;
        JSONObject request = Engine.json("op", op, "view", id(), "url", url,
            "cookies", String.valueOf(CookieManager.getInstance().getCookie(url)),
            "width", Math.round(w / density), "height", Math.round(h / density), "ua", real.getSettings().getUserAgentString());
        Engine.get().send(request, answer -> {
            if (!engined.containsKey(id()) || answer.has("error")) return;
            current = answer.optString("url", url);
            JSONArray cookies = answer.optJSONArray("cookies");
            for (int i = 0; cookies != null && i < cookies.length(); i++) {
                JSONObject c = cookies.optJSONObject(i);
                CookieManager.getInstance().setCookie(current, c.optString("name") + "=" + c.optString("value"));
            }
            if (getWebViewClient() != null) getWebViewClient().onPageFinished(real, current);
        });
    }

    private void navigated(String to) {
        current = to;
        pushEntryToHistory(to);
        if (getWebViewClient() != null) getWebViewClient().doUpdateVisitedHistory(real, to, false);
    }

    /** Runs a script in the page the engine shows for the WebView loaded last, as a user would act. */
    static void act(String js) {
        HostWebView w = lastLoaded;
        if (w == null) throw new IllegalStateException("no page is open");
        Engine.get().send(Engine.json("op", "eval", "view", w.id(), "js", js), null);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (engine()) {
            Engine.get().send(Engine.json("op", "eval", "view", id(), "js", script), answer -> {
                if (callback != null) callback.onReceiveValue(answer.has("error") ? "null" : answer.optString("value", "null"));
            });
            return;
        }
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
        for (HostWebView w : new ArrayList<>(engined.values())) w.real.destroy();
        lastLoaded = null;
    }

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean on) {
        debugging = on;
    }
}
