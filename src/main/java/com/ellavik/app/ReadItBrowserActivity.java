/*
 * Hosts one WebView that ReadItPlugin.setUp configures and that gets a Chrome-style user agent. It
 * loads the "url" extra and keeps only http and https navigation inside the page. Done, or Back
 * with no history left, goes through close. close flushes the shared cookie store and returns the
 * current page URL as the activity result. WebView history is saved into the instance state and
 * restored on recreation, so the user keeps their place.
 */
package com.ellavik.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

/**
 * The in-app browser: a page with the app's shared cookie jar under a Done button. ReadIt's
 * sign-in opens it for a result, the page it ended on ("url"); the stories tray opens links in it.
 */
public class ReadItBrowserActivity extends ComponentActivity {
    private WebView page;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.readit_browser);
        page = findViewById(R.id.browser_page);
        ReadItPlugin.setUp(page);
        // chromeUa takes the WebView's own default user agent as its base and returns the string
        // the page is loaded with.
        page.getSettings().setUserAgentString(StoriesTrayPlugin.chromeUa(page.getSettings().getUserAgentString()));
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load. Any non-web scheme, such as an intent or mailto
                // link, is dropped instead of being opened in the page.
                String scheme = request.getUrl().getScheme();
                return !"https".equals(scheme) && !"http".equals(scheme);
            }
        });
        Button done = findViewById(R.id.browser_done);
        String label = getIntent().getStringExtra("done");
        done.setText(label == null ? "Done" : label);
        done.setOnClickListener(v -> close());
        // Back walks the page history first and leaves only when none remains, and it always goes
        // through close so a result is set.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (page.canGoBack()) page.goBack();
                else close();
            }
        });
        // On recreation the saved history replaces the initial load, so the page the user reached
        // is kept.
        if (saved != null) page.restoreState(saved);
        else page.loadUrl(getIntent().getStringExtra("url"));
    }

    /** Finishes with the page it ended on, the sign-in kept in the jar. */
    private void close() {
        ReadItPlugin.cookies().flush();
        // getUrl is null if nothing has loaded yet; the starting url extra is returned in that
        // case.
        String url = page.getUrl();
        setResult(RESULT_OK, new Intent().putExtra("url", url != null ? url : getIntent().getStringExtra("url")));
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        page.saveState(out);
    }

    @Override
    protected void onDestroy() {
        page.destroy();
        super.onDestroy();
    }
}
