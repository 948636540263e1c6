/*
 * Switches WebView remote debugging on request, and it is on whenever the app is debuggable.
 */
package com.ellavik.app;

import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Turns WebView remote debugging on or off on request.
 */
@CapacitorPlugin(name = "Inspect")
public class InspectPlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        // A missing or null "on" counts as false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Debuggable builds always keep debugging on.
        boolean debuggable = (getContext().getApplicationInfo().flags
            & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The switch runs on the UI thread, and the call resolves only after it is made.
        getActivity().runOnUiThread(() -> {
            WebView.setWebContentsDebuggingEnabled(on || debuggable);
            call.resolve();
        });
    }
}
