// Stand-in for androidx.webkit (not served by the registries reached here): only the members that
// Capacitor calls. Neither feature is supported (see WebViewFeature), so each call throws as the
// library does for an unsupported feature.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {
    }

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                           JavaScriptReplyProxy replyProxy);
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                                             WebMessageListener listener) {
        // Always throws; the library throws only if unsupported.
        throw new UnsupportedOperationException(WebViewFeature.WEB_MESSAGE_LISTENER);
    }

    public static Object addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        // Likewise; the library returns a ScriptHandler when supported.
        throw new UnsupportedOperationException(WebViewFeature.DOCUMENT_START_SCRIPT);
    }
}
