package com.ellavik.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * The fetcher behind "Read page in app". Two jobs:
 *
 *   - status(): which places the person is signed in to, read out of the
 *     system cookie jar. The plugin says yes or no, it never hands over the
 *     cookie itself.
 *   - readPage(): a hidden WebView that loads a page with the phone's
 *     sessions, waits for the page to settle, and hands back its text.
 */
@CapacitorPlugin(name = "ReadIt")
public class ReadItPlugin extends Plugin {

    /** The shared cookie jar. The same one signIn writes and the WebView reads. */
    static CookieManager cookies() {
        return CookieManager.getInstance();
    }

    // --- signIn ---------------------------------------------------------

    @PluginMethod
    public void signIn(PluginCall call) {
        String url = call.getString("url", "");
        if (!isWeb(url)) {
            call.reject("no page to open");
            return;
        }
        Intent intent = new Intent(getContext(), ReadItBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("done", call.getString("done", "Done"));
        startActivityForResult(call, intent, "signedIn");
    }

    /**
     * The call can be null if the saved call did not survive until the browser closed. The result
     * data is null when that screen finishes without setting a result, and the page then gets an
     * empty url.
     */
    @ActivityCallback
    private void signedIn(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        JSObject out = new JSObject();
        out.put("url", data == null ? "" : data.getStringExtra("url"));
        call.resolve(out);
    }

    // --- status ---------------------------------------------------------

    @PluginMethod
    public void status(PluginCall call) {
        JSArray sites = call.getArray("sites", new JSArray());
        // Cookie work runs on the main thread.
        getActivity().runOnUiThread(() -> {
            CookieManager cm = cookies();
            JSObject signed = new JSObject();
            for (int i = 0; i < sites.length(); i++) {
                String site = sites.optString(i, "");
                if (site.isEmpty()) continue;
                boolean on = false;
                // The first host with a live session wins. Later hosts are not checked once one
                // matches.
                for (String host : new String[] {
                        "www." + site,
                        site,
                        "m." + site }) {
                    String raw = cm.getCookie(BridgeLoginRules.cookieUrl(host));
                    if (ReadItRules.signedIn(site, BridgeLoginRules.parseCookieHeader(raw))) {
                        on = true;
                        break;
                    }
                }
                // mark every key we were asked about; the page looks up by site
                signed.put(site, on);
            }
            JSObject r = new JSObject();
            r.put("signedIn", signed);
            call.resolve(r);
        });
    }

    // --- signOut --------------------------------------------------------

    @PluginMethod
    public void signOut(PluginCall call) {
        JSArray sites = call.getArray("sites", new JSArray());
        getActivity().runOnUiThread(() -> {
            CookieManager cm = cookies();
            for (int i = 0; i < sites.length(); i++) {
                String site = sites.optString(i, "");
                if (site.isEmpty()) continue;
                // Clears the bare, www and m hosts, the same three that status() checks.
                for (String host : new String[] {
                        site,
                        "www." + site,
                        "m." + site }) {
                    String url = BridgeLoginRules.cookieUrl(host);
                    String raw = cm.getCookie(url);
                    for (String name : BridgeLoginRules.parseCookieHeader(raw).keySet()) {
                        // Keep the cookies the rules mark as kept between
                        // sign-ins.
                        if (BridgeLoginRules.keptBetweenSignIns(name, site)) continue;
                        // Expire the cookie on the host and on the bare
                        // site domain.
                        for (String hostSpec : BridgeLoginRules.expiring(name, host)) {
                            cm.setCookie(url, hostSpec);
                        }
                        for (String hostSpec : BridgeLoginRules.expiring(name, site)) {
                            cm.setCookie(BridgeLoginRules.cookieUrl(site), hostSpec);
                        }
                    }
                }
            }
            // Writes the expiries to storage before the page is told sign-out is done.
            cm.flush();
            call.resolve();
        });
    }

    // --- readPage -------------------------------------------------------

    @PluginMethod
    public void readPage(PluginCall call) {
        String url = call.getString("url", "");
        if (!isWeb(url)) {
            call.reject("that is not a web link");
            return;
        }
        getActivity().runOnUiThread(() -> start(call, url));
    }

    /**
     * Read and written only on the main thread: start runs through runOnUiThread and done posts to
     * the main looper.
     */
    private WebView reading;

    private void start(PluginCall call, String url) {
        // One read at a time; a new read drops the WebView of the one before.
        if (reading != null) {
            reading.destroy();
            reading = null;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        WebView web = new WebView(getContext());
        setUp(web);

        // The WebView is never attached to a window, so give it the screen's
        // size by hand to let the page lay out as it would on screen.
        int screenW = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenH = getContext().getResources().getDisplayMetrics().heightPixels;
        web.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(
                        screenW, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(
                        screenH, android.view.View.MeasureSpec.EXACTLY));
        web.layout(0, 0, screenW, screenH);
        reading = web;

        // One-element arrays, so the callbacks below can change them. over makes sure the read,
        // the settle poll and the timeout settle the call exactly once. loadedAt stays 0 until the
        // first load, and lastLen starts at -1 so the first poll never counts as unchanged.
        final boolean[] over = {false};
        final long[] loadedAt = {0};
        final int[] lastLen = {-1};

        Runnable read = new Runnable() {
            @Override
            public void run() {
                if (over[0]) return;
                web.evaluateJavascript(ReadItPlugin.EXTRACT_JS, out -> {
                    // Checked again because evaluateJavascript answers later, and the timeout may
                    // have fired meanwhile.
                    if (over[0]) return;
                    over[0] = true;
                    // The value comes back as a JSON string. Unwrap defensively:
                    // if it is not text we expected, say so instead of throwing.
                    String raw = out == null ? "null" : out;
                    try {
                        // evaluateJavascript hands back the script's result JSON-encoded.
                        // EXTRACT_JS returns a string, so this unwraps one layer and leaves the
                        // object text. If the script failed, the result is "null", which is not a
                        // String and leads to a reject.
                        Object parsed = new JSONTokener(raw).nextValue();
                        if (parsed instanceof String) {
                            // A JSONException from parsing the inner object also ends in the
                            // reject below.
                            call.resolve(new JSObject((String) parsed));
                        } else {
                            throw new JSONException("no page");
                        }
                    } catch (JSONException e) {
                        call.reject("could not read the page");
                    }
                    done(web);
                });
            }
        };

        // The text may still be growing after the page reports loaded. Poll
        // the plain document text length and read once it stops changing, or
        // once DRAW_MAX_MS has passed since the load.
        final Runnable settle = new Runnable() {
            @Override public void run() {
                if (over[0]) return;
                web.evaluateJavascript("(document.body&&document.body.innerText||'').length", out -> {
                    if (over[0]) return;
                    int len = 0;
                    try {
                        len = Integer.parseInt(out == null ? "0" : out.trim());
                    } catch (NumberFormatException ignored) {
                        // not a number: count it as no text yet
                    }
                    // A length of 0 never counts as settled, so an empty page keeps polling until
                    // DRAW_MAX_MS. Settled means two polls in a row, SETTLE_MS apart, gave the
                    // same length.
                    boolean same = len > 0 && len == lastLen[0];
                    lastLen[0] = len;
                    // Counted from the first onPageFinished. The first poll comes 2 s in, so
                    // polling at 1 s steps goes on for about 13 more seconds at most.
                    boolean timedOut = System.currentTimeMillis() - loadedAt[0] > DRAW_MAX_MS;
                    if (same || timedOut) {
                        read.run();
                    } else {
                        handler.postDelayed(this, SETTLE_MS);
                    }
                });
            }
        };

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                // Only http and https load here; any other scheme is dropped.
                String scheme = request.getUrl().getScheme();
                // Returning true cancels the navigation. For http and https it returns false and
                // the WebView loads the link itself.
                return !"https".equals(scheme) && !"http".equals(scheme);
            }

            @Override
            public void onPageFinished(WebView view, String loaded) {
                // onPageFinished can fire more than once, for example on redirects. Only the first
                // one starts the settle watch.
                if (over[0] || loadedAt[0] != 0) return;
                loadedAt[0] = System.currentTimeMillis();
                // Start watching the text settle two seconds after the first load.
                handler.postDelayed(settle, 2000);
            }
        });

        // A page that will not load must not hang the button forever.
        handler.postDelayed(() -> {
            if (over[0]) return;
            over[0] = true;
            call.reject("the page took too long", "timeout");
            done(web);
        }, TIMEOUT_MS);

        web.loadUrl(url);
    }

    private void done(WebView web) {
        // Posted, so the WebView is not destroyed from inside its own evaluateJavascript callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            // A newer read may already have replaced reading. Only clear it if it still points to
            // this WebView.
            if (reading == web) reading = null;
            web.stopLoading();
            web.destroy();
        });
    }

    // --- the page script ------------------------------------------------

    /** How often to re-check the text length while it is still changing. */
    private static final long SETTLE_MS = 1000;

    /** How long after the load to keep waiting for the text to settle. */
    private static final long DRAW_MAX_MS = 15000;

    /** A page that stalls must not hang the button forever. */
    private static final long TIMEOUT_MS = 30000;

    /** Cap on the text sent across the bridge. */
    private static final int TEXT_MAX = 400_000;

    /**
     * Grab the best text box on the page.
     *
     * If a page has an <article> with more than 200 characters of text,
     * return the longest one. Otherwise return <main> if it passes the same
     * length gate, or else <body>. Also returns the URL, the title and the
     * description from the page's meta tags.
     */
    static final String EXTRACT_JS =
            "(function(){"
            + "function len(e){return ((e&&e.innerText)||'').length}"
            + "var best=null,bl=0;"
            + "document.querySelectorAll('article,[role=article]').forEach(function(e){"
            + "var l=len(e);if(l>bl){best=e;bl=l}});"
            + "var root=bl>200?best:null;"
            + "if(!root){var m=document.querySelector('main,[role=main]');"
            + "root=len(m)>200?m:document.body}"
            + "var d=document.querySelector('meta[property=\"og:description\"],meta[name=description]');"
            + "var t=document.querySelector('meta[property=\"og:title\"]');"
            + "return JSON.stringify({"
            + "url:location.href,"
            + "title:(t&&t.content)||document.title||'',"
            + "description:(d&&d.content)||'',"
            + "text:((root&&root.innerText)||'').slice(0,"
            + TEXT_MAX
            + ")})})()";

    // --- helpers --------------------------------------------------------

    /** True for links starting with "https://" or "http://". */
    static boolean isWeb(String url) {
        return url != null
                && (url.startsWith("https://") || url.startsWith("http://"));
    }

    /**
     * The settings a logged-in web session needs: JavaScript, first- and
     * third-party cookies and DOM storage.
     *
     * Popups stay off and media plays only after a user gesture.
     */
    static void setUp(WebView web) {
        cookies().setAcceptCookie(true);
        // Third-party cookies are set per WebView, so each new WebView needs this call.
        cookies().setAcceptThirdPartyCookies(web, true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMediaPlaybackRequiresUserGesture(true);
    }
}
