// Stand-in for androidx.webkit (not served by the registries reached here): a message posted from a
// page, with the one member Capacitor reads.
package androidx.webkit;

public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
