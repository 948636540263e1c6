/*
 * Shows the WebView's fullscreen custom view in a black, full-size container added to the window's
 * decor view and hides the system bars while it is up. onShowCustomView adds the container, hides
 * the bars and turns on a back callback. onHideCustomView is called either by the WebView or by
 * that back callback. It removes the container by its tag, shows the bars again, clears the held
 * view and callback, and then tells the WebView the view is gone. Only one custom view is held at
 * a time.
 */
package com.ellavik.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Shows the WebView's fullscreen custom view over the whole window, with the
 * system bars hidden, and lets the back button leave it.
 */
public class EmbedChromeClient extends BridgeWebChromeClient {
    private final Activity activity;
    private final OnBackPressedCallback back;
    private View custom;
    private WebChromeClient.CustomViewCallback done;

    public EmbedChromeClient(Bridge bridge, ComponentActivity activity) {
        super(bridge);
        this.activity = activity;
        // The callback starts disabled, so back presses go to other handlers until a custom view
        // is shown. It is registered with the activity as lifecycle owner.
        this.back = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                onHideCustomView();
            }
        };
        activity.getOnBackPressedDispatcher().addCallback(activity, back);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second request while one view is up is refused at once by reporting it hidden, and the
        // first view and its callback are kept.
        if (custom != null) {
            callback.onCustomViewHidden();
            return;
        }
        custom = view;
        done = callback;
        // A black, tagged container on the decor view, so it can be found and
        // removed again.
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        root.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setTag("ellavik-embed-fullscreen");
        ((ViewGroup) activity.getWindow().getDecorView()).addView(root,
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WindowInsetsControllerCompat ctl = WindowCompat.getInsetsController(
            activity.getWindow(), activity.getWindow().getDecorView());
        ctl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        ctl.hide(WindowInsetsCompat.Type.systemBars());
        back.setEnabled(true);
    }

    @Override
    public void onHideCustomView() {
        // Nothing is shown, so a stray back press or a repeated hide does nothing and the WebView
        // is never told twice.
        if (custom == null) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View root = decor.findViewWithTag("ellavik-embed-fullscreen");
        if (root != null) decor.removeView(root);
        WindowCompat.getInsetsController(activity.getWindow(), decor)
            .show(WindowInsetsCompat.Type.systemBars());
        custom = null;
        back.setEnabled(false);
        // The fields are cleared before the WebView is told, so a call back into this method from
        // the callback finds nothing shown and returns.
        WebChromeClient.CustomViewCallback cb = done;
        done = null;
        if (cb != null) cb.onCustomViewHidden();
    }
}
