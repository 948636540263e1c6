/*
 * Capacitor plugin that applies the web layer's language choice on the native side. set stores the
 * code through Lang, renames the notification channels of both services, restarts NotifyService so
 * its status line is rebuilt in the new language, tells the widgets, and echoes the code back.
 */
package com.ellavik.app;

import com.ellavik.app.speech.SpeechService;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The language the web layer chose, for the app's native strings too: notifications and their
 * channels, and the widgets.
 */
@CapacitorPlugin(name = "Language")
public class LanguagePlugin extends Plugin {

    /** {code}: a language code such as "de"; "" for the system language. */
    @PluginMethod
    public void set(PluginCall call) {
        String code = call.getString("code", "");
        Lang.set(getContext(), code);
        NotifyService.renameChannels(getContext());
        // start reposts the status notification while any pairing exists, and stops the service
        // when none does.
        NotifyService.start(getContext(), false);
        SpeechService.renameChannels(getContext());
        WidgetState.changed(getContext());
        JSObject out = new JSObject();
        // The echo turns a null code into "".
        out.put("code", code == null ? "" : code);
        call.resolve(out);
    }
}
