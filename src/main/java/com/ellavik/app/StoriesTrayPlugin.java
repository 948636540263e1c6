package com.ellavik.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows a stories page in a native WebView placed over the slot the web app
 * reserves for it. The page is only placed and masked here; the bundled
 * tray-finder.js finds and styles the row. Tapping the ready row expands the
 * page full screen; Done or back collapses it.
 */
@CapacitorPlugin(name = "StoriesTray")
public class StoriesTrayPlugin extends Plugin {

    static final String TAG = "ellavik-stories-tray";

    /** Returns the viewport width and the largest width among the page's
     *  top-level elements, CSS px. */
    static final String WIDTH_JS =
        "(function(){var m=0,a=document.body?document.body.querySelectorAll("
            + "'body>*,body>*>*,body>*>*>*,body>*>*>*>*'):[];"
            + "for(var i=0;i<a.length&&i<400;i++){var w=a[i].getBoundingClientRect().width;if(w>m)m=w}"
            + "return JSON.stringify([window.innerWidth,Math.round(m)])})()";

    private static final long FIND_EVERY_MS = 500;
    private static final long FIND_FOR_MS = 20_000;

    /** Strips the WebView markers ("; wv" and the Version/ token) from a user agent. */
    static String chromeUa(String ua) {
        if (ua == null) return null;
        // For example, "(Linux; Android 14; wv) ... Version/4.0 Chrome/..." becomes "(Linux;
        // Android 14) ... Chrome/...".
        return ua.replace("; wv)", ")").replaceAll("Version/\\d+(\\.\\d+)* ", "");
    }

    /** Loaded once from the app's assets; each call appends the seed, selectors and slot height. */
    private static String finder;

    private String finderJs(String seed) {
        if (finder == null) {
            try (InputStream in = getContext().getAssets().open("public/tray-finder.js")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                finder = out.toString("UTF-8").trim();
            } catch (IOException e) {
                // A failed read is cached as "", so the asset is not retried and finderJs returns
                // null from then on.
                finder = "";
            }
        }
        if (finder.isEmpty()) return null;
        // Builds a call of the form finder("place",["sel"],200). The slot height is rounded to
        // whole CSS px.
        return finder + "(" + JSONObject.quote(seed) + "," + selectors
            + "," + Math.round(slotH) + ")";
    }

    private FrameLayout frame;
    private WebView tray;
    private int slotPx;

    private String site = "";
    private String firstUrl = "";
    private String selectors = "[]";
    /**
     * The slot counts as visible until place measures it.
     */
    private boolean shown = true;

    /** The finder reported the row ready. Until then the frame is transparent
     *  and takes every touch. */
    private boolean ready;

    private final Handler main = new Handler(Looper.getMainLooper());
    private long tapAt;
    private long navAt;
    private float downX, downY;
    private long downAt;
    private boolean revealing;
    private boolean story;
    private LinearLayout full;
    private OnBackPressedCallback back;
    private boolean done;

    private String loadError = "";
    private int status;
    private long loadedAt;

    /**
     * The CSS-px slot height passed to the finder. It stays 200 until show or move gives a height.
     */
    private double slotH = 200;
    /** The CSS-px row height last reported to listeners; negative until one is reported. */
    private double shownRowHeight = -1;
    /** The row's last measured geometry, CSS px, from the finder's reply. */
    private boolean rowKnown;
    private double rowTop, rowLeft, rowHeight, rowVw;
    private String doneLabel = "Done";

    // Widths measured after load: they decide one reload and are reported with a miss.
    private int viewW;
    private int bootW;
    private int rootW;
    private boolean widthChecked;
    private boolean reloaded;

    @PluginMethod
    public void show(PluginCall call) {
        String url = call.getString("url", "");
        if (!ReadItPlugin.isWeb(url)) { call.reject("not a web page"); return; }
        JSArray selectorList = call.getArray("selectors", new JSArray());
        getActivity().runOnUiThread(() -> {
            // Closing first also drops callbacks still pending from an earlier tray, so an old
            // poll cannot act on the new one.
            close();
            site = call.getString("site", "");
            firstUrl = url;
            selectors = selectorList != null ? selectorList.toString() : "[]";
            done = false;
            ready = false;
            shown = true;
            widthChecked = false;
            reloaded = false;
            rootW = 0;
            bootW = 0;
            viewW = 0;
            status = 0;
            loadError = "";
            // The miss report's "ms" is measured from here.
            loadedAt = System.currentTimeMillis();
            doneLabel = call.getString("done", "Done");
            build();
            place(call.getData());
            loadWhenLaidOut(url);
            call.resolve();
        });
    }

    @PluginMethod
    public void move(PluginCall call) {
        getActivity().runOnUiThread(() -> { place(call.getData()); call.resolve(); });
    }

    /** Expands a tray that never became ready so its page can be used full screen. */
    @PluginMethod
    public void reveal(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Only a tray that is still present, not ready and not already expanded can be
            // revealed.
            if (tray == null || ready || revealing) {
                call.reject("nothing kept");
                return;
            }
            doneLabel = call.getString("done", doneLabel);
            expand(false);
            call.resolve();
        });
    }

    /** Moves the tray into a full-screen layout with a Done button; {@code story}
     *  marks an expansion from a tap on the ready row. */
    private void expand(boolean story) {
        // Guards against a second expansion, which would add the tray to two layouts.
        if (tray == null || revealing) return;
        revealing = true;
        this.story = story;
        // A story expansion turns the finder's styling off. unreveal turns it back on with "on".
        if (story) run("off");
        // A View has one parent: detach it before giving it a new one.
        if (frame != null) frame.removeView(tray);
        tray.setTranslationX(0);
        tray.setTranslationY(0);
        full = new LinearLayout(getContext());
        full.setOrientation(LinearLayout.VERTICAL);
        full.setBackgroundColor(getContext().getColor(R.color.ground));

        // Done button, right-aligned above the page.
        Button bar = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        bar.setText(doneLabel);
        bar.setTextColor(getContext().getColor(R.color.signal));
        bar.setAllCaps(false);
        bar.setOnClickListener(v -> unreveal());
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.END);
        row.addView(bar);
        full.addView(row, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tray.setBackgroundColor(Color.WHITE);
        // A collapsed tray may have been paused.
        tray.onResume();
        full.addView(tray, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        ((ViewGroup) getActivity().findViewById(android.R.id.content))
            .addView(full, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Pad for the system bars and the keyboard so Done stays tappable.
        ViewCompat.setOnApplyWindowInsetsListener(full, (v, ins) -> {
            Insets bars = ins.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consuming the insets stops the page inside from receiving the same padding again.
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(full);
        back = new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Outside a story, back walks the page's history before collapsing.
                if (!StoriesTrayPlugin.this.story && tray != null && tray.canGoBack()) tray.goBack();
                else unreveal();
            }
        };
        // The callback is tied to the activity's lifecycle and is removed in unreveal.
        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), back);
    }

    /** Layout params the size of the activity's content view, or of the display
     *  before it has been laid out. */
    private FrameLayout.LayoutParams fullSize() {
        View root = getActivity().findViewById(android.R.id.content);
        // Before the first layout the content view is 0 wide, so the display size stands in.
        int w = root != null && root.getWidth() > 0
            ? root.getWidth() : getContext().getResources().getDisplayMetrics().widthPixels;
        int h = root != null && root.getHeight() > 0
            ? root.getHeight() : getContext().getResources().getDisplayMetrics().heightPixels;
        return new FrameLayout.LayoutParams(w, h);
    }

    private void run(String seed) {
        String js = finderJs(seed);
        if (tray == null || js == null) return;
        tray.evaluateJavascript(js, result -> {
            // Only replies to place and fit move the row. Replies to on, off and report are
            // ignored here.
            if (("place".equals(seed) || "fit".equals(seed)) && took(result)) placeRow();
        });
    }

    /** Reads the state from a finder reply, JSON-quoted or not. */
    static String stateOf(String result) {
        if (result == null) return "";
        // Matches both state":"ready" and the escaped form state\":\"ready\". The second form
        // appears when the finder's object reaches here as a JSON-encoded string.
        Matcher m = Pattern.compile("state\\\\?\"\\s*:\\s*\\\\?\"(\\w+)").matcher(result);
        if (m.find()) return m.group(1);
        String s = result.trim();
        // A bare quoted word such as "wall" is unquoted to wall. Anything that is not a single
        // word yields "".
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        return s.matches("\\w+") ? s : "";
    }

    /** Reads the finder's reply -- the row's geometry, CSS px. Returns whether a
     *  ready row was measured. */
    private boolean took(String result) {
        try {
            // evaluateJavascript hands back JSON text. nextValue() unwraps one level, so a quoted
            // JSON string and a plain object both end up as object text. A null result becomes
            // JSON null and is rejected below.
            Object parsed = new JSONTokener(
                result == null ? "null" : result).nextValue();
            String json = parsed == null ? "" : parsed.toString();
            if (!json.startsWith("{")) return false;
            JSONObject g = new JSONObject(json);
            if (!"ready".equals(g.optString("state"))) return false;
            rowTop = g.optDouble("top", 0);
            rowLeft = g.optDouble("left", 0);
            rowHeight = g.optDouble("height", 0);
            rowVw = g.optDouble("vw", 0);
            // Heights within 2 CSS px of the last reported one count as unchanged. For example,
            // 120 to 121.5 sends nothing, while 120 to 123 sends trayRow.
            boolean changed = !rowKnown || Math.abs(rowHeight - shownRowHeight) > 2;
            rowKnown = true;
            // Height changes are reported only once the tray is ready.
            if (changed && ready) {
                shownRowHeight = rowHeight;
                JSObject ev = new JSObject();
                ev.put("site", site);
                ev.put("height", rowHeight);
                notifyListeners("trayRow", ev, true);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Translates the tray so the measured row lands in the slot; the tray is made
     *  at least as tall as the row. */
    private void placeRow() {
        if (tray == null || revealing || !ready || !rowKnown || slotPx <= 0) return;
        // While expanded, the tray belongs to the full-screen layout and must not be translated
        // here.
        if (tray.getParent() != frame) return;
        double k = TrayGeometry.scaleOf(tray.getWidth(), rowVw,
            getContext().getResources().getDisplayMetrics().density);
        int[] r = TrayGeometry.rowPlacement(rowTop, rowLeft, rowHeight, k, slotPx);
        FrameLayout.LayoutParams full = fullSize();
        // The tray is never shorter than the slot, even for a row shorter than the slot.
        full.height = Math.max(r[2], slotPx);
        ViewGroup.LayoutParams current = tray.getLayoutParams();
        // Setting equal layout params would still request a layout, so that is skipped.
        if (current == null || current.width != full.width || current.height != full.height) tray.setLayoutParams(full);
        // Negative translations shift the row's top-left corner to the frame's origin. The frame's
        // clip hides the rest of the page.
        tray.setTranslationY(-r[0]);
        tray.setTranslationX(-r[1]);
    }

    private void unreveal() {
        revealing = false;
        if (back != null) { back.remove(); back = null; }
        if (full != null) {
            ViewGroup parent = (ViewGroup) full.getParent();
            if (parent != null) parent.removeView(full);
            full.removeAllViews();
            full = null;
        }
        if (tray != null) {
            if (frame != null) {
                // Re-added at full content size. sizeTray then cuts it to the slot or places it on
                // the row.
                frame.addView(tray, fullSize());
            }
            sizeTray();
            if (story) {
                // Back to the first page, transparent, with the finder's styling on again.
                tray.setBackgroundColor(Color.TRANSPARENT);
                String url = tray.getUrl();
                // Goes back one step only if the story left the tray off its first page.
                if (url != null && !url.equals(firstUrl) && tray.canGoBack()) tray.goBack();
                run("on");
                // Measure and place the row again once the page has settled.
                main.postDelayed(() -> run("place"), 600);
            } else {
                // A revealed tray was never ready, so it is hidden again and paused once
                // collapsed.
                tray.onPause();
            }
        }
        story = false;
        JSObject ev = new JSObject();
        ev.put("site", site);
        notifyListeners("trayRevealClosed", ev, false);
    }

    /** Diagnostic: tints the tray frame translucent red for {@code ms} and
     *  returns the geometry of the page, the frame and the tray. */
    @PluginMethod
    public void tint(PluginCall call) {
        int ms = call.getInt("ms", 5000);
        getActivity().runOnUiThread(() -> {
            if (frame == null) { call.reject("no tray"); return; }
            frame.bringToFront();
            frame.setForeground(new ColorDrawable(0x66FF0000));
            // The tint is removed only if the frame still exists after ms.
            main.postDelayed(() -> { if (frame != null) frame.setForeground(null); }, ms);
            call.resolve(geometry());
        });
    }

    /** Positions, sizes, Z and visibility of the page, the frame and the tray, window px. */
    private JSObject geometry() {
        JSObject g = new JSObject();
        WebView page = getBridge().getWebView();
        int[] at = new int[2];
        page.getLocationInWindow(at);
        g.put("pageX", at[0]);
        g.put("pageY", at[1]);
        g.put("pageW", page.getWidth());
        g.put("pageH", page.getHeight());
        g.put("density", getContext().getResources().getDisplayMetrics().density);
        // Z, not just child order, decides what draws on top.
        View pageParent = (View) page.getParent();
        if (pageParent != null) {
            g.put("pageParentZ", pageParent.getZ());
            g.put("pageZ", page.getZ());
        }
        if (frame != null) {
            frame.getLocationInWindow(at);
            g.put("frameX", at[0]);
            g.put("frameY", at[1]);
            g.put("frameW", frame.getWidth());
            g.put("frameH", frame.getHeight());
            g.put("frameZ", frame.getZ());
            g.put("frameAlpha", frame.getAlpha());
            g.put("frameVisible", frame.getVisibility() == View.VISIBLE);
            Rect clip = frame.getClipBounds();
            if (clip != null) {
                g.put("clipTop", clip.top);
                g.put("clipBottom", clip.bottom);
            }
            // What remains visible once every ancestor's clipping is applied.
            Rect vis = new Rect();
            g.put("frameShown", frame.getGlobalVisibleRect(vis));
            g.put("frameVisTop", vis.top);
            g.put("frameVisBottom", vis.bottom);
            ViewGroup root = (ViewGroup) frame.getParent();
            if (root != null) {
                g.put("frameIndex", root.indexOfChild(frame));
                g.put("siblings", root.getChildCount());
            }
        }
        if (tray != null) {
            int[] trayAt = new int[2];
            tray.getLocationInWindow(trayAt);
            g.put("trayX", trayAt[0]);
            g.put("trayY", trayAt[1]);
            g.put("trayW", tray.getWidth());
            g.put("trayH", tray.getHeight());
            g.put("trayScrollY", tray.getScrollY());
            Rect vis = new Rect();
            g.put("trayShown", tray.getGlobalVisibleRect(vis));
            g.put("trayVisTop", vis.top);
            g.put("trayVisBottom", vis.bottom);
        }
        // The values the row was placed from.
        g.put("slotPx", slotPx);
        g.put("rowTop", rowTop);
        g.put("rowHeight", rowHeight);
        if (tray != null) {
            g.put("trayTY", tray.getTranslationY());
            g.put("trayTX", tray.getTranslationX());
        }
        return g;
    }

    @PluginMethod
    public void hide(PluginCall call) {
        getActivity().runOnUiThread(() -> { close(); call.resolve(); });
    }

    @Override
    protected void handleOnPause() { if (tray != null) tray.onPause(); }

    @Override
    protected void handleOnResume() { if (tray != null) tray.onResume(); }

    @Override
    protected void handleOnDestroy() { close(); }

    private void build() {
        tray = new WebView(getContext());
        ReadItPlugin.setUp(tray);
        // Fixed text zoom, so the device's text size setting does not change the layout.
        tray.getSettings().setTextZoom(100);
        // Rasters the page while offscreen, as the tray starts at alpha 0.
        tray.getSettings().setOffscreenPreRaster(true);
        // The page lays out at the view's own width, not a 980px wide viewport.
        tray.getSettings().setUseWideViewPort(false);
        tray.getSettings().setLoadWithOverviewMode(false);
        tray.getSettings().setUserAgentString(chromeUa(tray.getSettings().getUserAgentString()));
        tray.setBackgroundColor(Color.TRANSPARENT);
        tray.setVerticalScrollBarEnabled(false);
        tray.setHorizontalScrollBarEnabled(false);
        tray.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String href = request.getUrl().toString();
                String scheme = request.getUrl().getScheme();
                // Non-web schemes are swallowed: returning true loads nothing.
                if (!"https".equals(scheme) && !"http".equals(scheme)) return true;
                // Before the finder settles, navigations such as redirects load in the tray. After
                // it settles they open in the full browser, unless the tray is expanded.
                if (done && !revealing) {
                    navAt = System.currentTimeMillis();
                    openFull(href);
                    return true;
                }
                return false;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // A story opened from the ready tray goes to the full browser.
                if (done && ready && !revealing && url != null && !url.equals(firstUrl)
                        && url.contains("/stories/")) {
                    navAt = System.currentTimeMillis();
                    openFull(url);
                    // Keep the tray on the page it showed.
                    if (view.canGoBack()) view.goBack();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished load, including the one-time reload, starts a new search with its
                // own deadline.
                if (!done) find(System.currentTimeMillis());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Subresource errors and errors after the result are ignored. A main-frame error
                // ends the search at once.
                if (!req.isForMainFrame() || done) return;
                loadError = String.valueOf(err.getDescription());
                finish("error");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse res) {
                // HTTP errors do not end the search. The status is only added to a miss report.
                if (req.isForMainFrame()) status = res.getStatusCode();
            }
        });

        // Touches are only observed, never consumed. A quick tap that does not move
        // expands the ready tray, unless the page navigated in the meantime.
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        tray.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    downAt = ev.getEventTime();
                    break;
                case MotionEvent.ACTION_UP:
                    // Counts as a tap if it moved less than the touch slop and lasted under 500
                    // ms.
                    boolean tap = ready && !revealing
                        && Math.hypot(ev.getX() - downX, ev.getY() - downY) < slop
                        && ev.getEventTime() - downAt < 500;
                    if (tap) {
                        // Wait to see whether the tap navigates the page first.
                        long at = tapAt = System.currentTimeMillis();
                        main.postDelayed(() -> {
                            if (tray != null && ready && !revealing
                                && navAt < at && tapAt == at) expand(true);
                        }, 450);
                    }
                    break;
            }
            // Returning false leaves every touch to the WebView, so scrolling and links behave as
            // usual.
            return false;
        });

        // Takes all touches until the tray is ready, then lets them through to the page.
        frame = new FrameLayout(getContext()) {
            @Override public boolean onInterceptTouchEvent(MotionEvent e) {
                // Until ready, the tray never sees a touch. onTouchEvent returns false, so the
                // frame does not consume them either.
                return !ready;
            }

            @Override public boolean onTouchEvent(MotionEvent e) { return false; }
        };
        frame.setTag(TAG);
        frame.addView(tray, fullSize());
        frame.setClipChildren(true);
        // The frame stays invisible and 1x1 until place sizes it and the finder reports ready.
        frame.setAlpha(0f);
        ((ViewGroup) getActivity().findViewById(android.R.id.content))
            .addView(frame, new FrameLayout.LayoutParams(1, 1));
        // No outline shadow; raised above the Capacitor WebView.
        frame.setOutlineProvider(null);
        // Raised 64 dp, since Z rather than child order decides what draws above the Capacitor
        // WebView.
        frame.setTranslationZ(getContext().getResources().getDisplayMetrics().density * 64f);
        frame.bringToFront();
    }

    private void loadWhenLaidOut(String url) {
        if (tray == null) return;
        // Loading waits for a real width, because with wide viewport off the page lays out at the
        // view's width.
        if (tray.getWidth() > 0) { tray.loadUrl(url); return; }
        tray.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r - l > 0 && tray != null) {
                    v.removeOnLayoutChangeListener(this);
                    tray.loadUrl(url);
                }
            }
        });
        tray.requestLayout();
    }

    private void find(long started) {
        if (tray == null || done) return;
        // Measure the rendered widths once: a viewport narrower than the view, or a
        // widest element well under the viewport, reloads the page once.
        if (!widthChecked) {
            tray.evaluateJavascript(WIDTH_JS, json -> {
                if (tray == null || done) return;
                try {
                    // WIDTH_JS returns JSON.stringify(...), so the callback gets a JSON string
                    // holding JSON. nextValue() strips the outer quotes and leaves the array text,
                    // for example [393,393].
                    JSONArray a = new JSONArray(new JSONTokener(json).nextValue().toString());
                    bootW = a.getInt(0);
                    rootW = a.getInt(1);
                } catch (Exception ignored) { rootW = 0; }
                // Converts the view width to CSS px so it compares with innerWidth. For example,
                // 1080 px at density 2.75 gives 393.
                viewW = Math.round(tray.getWidth() / getContext().getResources().getDisplayMetrics().density);
                // A width of 0 means the reply could not be read or the body had no sized
                // elements. widthChecked then stays false, so the next poll measures again.
                if (rootW > 0) {
                    widthChecked = true;
                    // Reloads at most once, for one of two reasons. The page may report a viewport
                    // narrower than the view (for example, innerWidth 360 with viewW 392, since
                    // 360 < 382). Or its widest element may be under 80% of the viewport (for
                    // example, 300 against 400, since 300 < 320). The reloaded flag keeps a page
                    // that measures the same way again from reloading forever.
                    if (!reloaded && (bootW < viewW - 10 || rootW < bootW * 0.8)) {
                        reloaded = true;
                        tray.reload();
                        return;
                    }
                }
                placeTray(started);
            });
            return;
        }
        placeTray(started);
    }

    private void placeTray(long started) {
        if (tray == null || done) return;
        String js = finderJs("place");
        if (js == null) {
            // Without the bundled finder nothing can be found: fail at once.
            loadError = "no tray-finder.js in the app";
            finish("error");
            return;
        }
        tray.evaluateJavascript(js, result -> {
            if (tray == null || done) return;
            String state = stateOf(result);
            // Only a ready reply carries geometry worth keeping.
            if ("ready".equals(state)) took(result);
            // Ready and wall are final; anything else is polled again until the deadline.
            if ("ready".equals(state) || "wall".equals(state)) {
                finish(state);
            } else if (System.currentTimeMillis() - started > FIND_FOR_MS) {
                finish("missing");
            } else {
                main.postDelayed(() -> find(started), FIND_EVERY_MS);
            }
        });
    }

    private void finish(String state) {
        done = true;
        // Only "ready" shows the tray. "wall", "missing" and "error" all hide it.
        ready = "ready".equals(state);
        JSObject result = new JSObject();
        result.put("site", site);
        result.put("state", state);
        // Recording the reported height stops took from sending the same height again as trayRow.
        if (ready && rowKnown) { result.put("rowHeight", rowHeight); shownRowHeight = rowHeight; }

        if (ready) {
            if (frame != null) {
                frame.setAlpha(1f);
                frame.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
            }
            sizeTray();
            // Refit now and again as the page settles.
            for (long at : new long[]{300, 1500, 4000}) main.postDelayed(() -> run("fit"), at);
            notifyListeners("trayState", result, true);
            return;
        }
        if (frame != null) frame.setVisibility(View.GONE);
        // What the app knows about the miss.
        result.put("ms", System.currentTimeMillis() - loadedAt);
        result.put("viewWidth", viewW);
        result.put("bootWidth", bootW);
        result.put("rootWidth", rootW);
        result.put("reloaded", reloaded);
        result.put("ua", tray == null ? "" : tray.getSettings().getUserAgentString());
        if (status > 0) result.put("status", status);
        if (!loadError.isEmpty()) result.put("error", loadError);
        // Without a tray or a finder, the miss is reported without the page's account.
        if (tray == null) { notifyListeners("trayState", result, true); return; }
        // The page's own account of the miss, from the finder.
        String js = finderJs("report");
        if (js == null) { notifyListeners("trayState", result, true); return; }
        tray.evaluateJavascript(js, raw -> {
            try {
                String p = raw == null ? "null" : new JSONTokener(raw).nextValue().toString();
                // A finder that returns null adds no "report" key.
                if (!"null".equals(p)) result.put("report", new JSObject(p));
            } catch (Exception ignored) { /* the facts above are enough */ }
            // Nothing is shown after a miss: pause the page.
            if (tray != null) tray.onPause();
            notifyListeners("trayState", result, true);
        });
    }

    private void openFull(String url) {
        Intent intent = new Intent(getContext(), ReadItBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("done", "Done");
        getActivity().startActivity(intent);
    }

    private void place(JSObject p) {
        if (frame == null || p == null) return;
        WebView page = getBridge().getWebView();
        int[] pageAt = new int[2], parentAt = new int[2];
        page.getLocationInWindow(pageAt);
        ((View) frame.getParent()).getLocationInWindow(parentAt);
        double sh = p.optDouble("height", 0);
        // Changes of 1 CSS px or less are ignored, to avoid refitting on rounding noise.
        if (sh > 0 && Math.abs(sh - slotH) > 1) {
            // The finder fits to the slot height, so a new height means a refit.
            slotH = sh;
            if (ready && !revealing) run("fit");
        }
        double k = TrayGeometry.scaleOf(page.getWidth(), p.optDouble("vw", 0),
            getContext().getResources().getDisplayMetrics().density);
        double sy = p.optDouble("y", 0), sx = p.optDouble("x", 0);
        double sw = p.optDouble("width", 0);

        TrayGeometry g = TrayGeometry.of(
            sx, sy, sw, sh,
            p.optDouble("clipTop", sy), p.optDouble("clipBottom", sy + sh),
            p.optBoolean("visible", true),
            k, pageAt[0], pageAt[1], parentAt[0], parentAt[1]);

        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(g.width, g.height);
        fp.leftMargin = g.left;
        fp.topMargin = g.top;
        frame.setLayoutParams(fp);
        // slotPx is the frame's height in px, and the tray is fitted to it.
        slotPx = g.height;
        sizeTray();

        if (tray != null && g.shows != shown) {
            // A slot scrolled out of view pauses the page.
            if (g.shows) tray.onResume(); else tray.onPause();
        }
        shown = g.shows;
        if (g.shows) {
            // Clip to the visible part of the slot.
            frame.setClipBounds(new Rect(0, g.clipTop, g.width, g.clipBottom));
        }
        // A tray that is not ready shows while searching and is gone after a miss. A ready one
        // shows only while its slot is visible.
        frame.setVisibility(!ready ? (done ? View.GONE : View.VISIBLE)
            : g.shows ? (tray != null ? View.VISIBLE : View.INVISIBLE) : View.INVISIBLE);
    }

    /** Sizes the tray inside the frame: placed on the measured row once ready,
     *  otherwise the content area's size, cut to the slot height when ready. */
    private void sizeTray() {
        if (tray == null || revealing || tray.getParent() != frame) return;
        if (ready && rowKnown && slotPx > 0) { placeRow(); return; }
        FrameLayout.LayoutParams tp = fullSize();
        // Ready but with no measured row: the tray is cut to the slot height.
        if (ready && slotPx > 0) tp.height = slotPx;
        ViewGroup.LayoutParams cur = tray.getLayoutParams();
        if (cur != null && cur.width == tp.width && cur.height == tp.height) return;
        tray.setLayoutParams(tp);
    }

    private void close() {
        // Drops pending polls, refits, tap checks and the tint reset.
        main.removeCallbacksAndMessages(null);
        // Collapsing first removes the full-screen layout and the back callback before the tray is
        // destroyed.
        if (revealing) unreveal();
        if (tray != null) {
            tray.stopLoading();
            tray.destroy();
            // Nulling the tray lets late evaluateJavascript callbacks see that the tray is gone.
            tray = null;
        }
        if (frame != null) {
            ViewGroup parent = (ViewGroup) frame.getParent();
            if (parent != null) parent.removeView(frame);
            frame = null;
        }
    }

}
