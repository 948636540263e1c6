// Stand-in for androidx.webkit (not served by the registries reached here): only the members that
// Capacitor calls. It reports both features unsupported, as a WebView without them would, so
// Capacitor takes its plain JavaScript-interface bridge.
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        // Fixed false; the library asks the installed WebView provider.
        return false;
    }
}
