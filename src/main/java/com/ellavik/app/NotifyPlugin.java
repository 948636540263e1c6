/*
 * Capacitor plugin whose pair call hands the primary pairing, the other servers and the removed
 * keys to NotifyService.pair, which stores them and brings the listeners in line.
 */
package com.ellavik.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Hands the pairings from the web layer to NotifyService.
 */
@CapacitorPlugin(name = "Notify")
public class NotifyPlugin extends Plugin {

    /**
     * {base, token}: the primary server; servers: the others as [{key, base, token, name}];
     * removed: the keys of servers paired away.
     */
    @PluginMethod
    public void pair(PluginCall call) {
        try {
            // Missing values default to "" and empty arrays. The removed entries are read as
            // strings before anything is stored.
            NotifyService.pair(getContext(), call.getString("base", ""), call.getString("token", ""),
                call.getArray("servers", new JSArray()), call.getArray("removed", new JSArray()).<String>toList());
            call.resolve();
        } catch (Exception e) {
            // Any exception from reading the arguments or from pair rejects the call with its
            // message.
            call.reject("pairings not kept: " + e.getMessage());
        }
    }
}
