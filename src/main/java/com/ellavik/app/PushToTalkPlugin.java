/*
 * Connects the page's push-to-talk button to native audio. press raises the duck through MicDuck
 * and asks AudioRoute for the mic route, leaving the call pending until the route callback fires.
 * release lowers the route and then the duck, and resolves at once.
 */
package com.ellavik.app;

import com.ellavik.app.speech.AudioRoute;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Push-to-talk: while the user holds the button, other audio ducks and the mic route is up.
 */
@CapacitorPlugin(name = "PushToTalk")
public class PushToTalkPlugin extends Plugin {

    /** The user started talking: resolves once the chosen mic carries the route, {ducking}. */
    @PluginMethod
    public void press(PluginCall call) {
        // The duck is requested before the route, so holding() in the callback is read after this
        // press asked for it.
        MicDuck.up(getContext());
        AudioRoute.micUp(getContext(), () -> {
            JSObject out = new JSObject();
            out.put("ducking", MicDuck.holding());
            call.resolve(out);
        });
    }

    /** Push released: the route lingers and the duck ends, each after its own short wait. */
    @PluginMethod
    public void release(PluginCall call) {
        AudioRoute.micDown(getContext());
        MicDuck.down(getContext());
        call.resolve();
    }
}
