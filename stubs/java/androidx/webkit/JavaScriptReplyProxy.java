// Stand-in for androidx.webkit (not served by the registries reached here): the reply channel of a
// web message listener, which this stand-in never hands out.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
