/*
 * Forwards play and stop to VoiceSample. play passes the voice, the text (empty by default) and
 * the fallback, along with a Done callback. The call resolves on started or rejects with the
 * reason on failed, so it stays pending until playback begins or fails.
 */
package com.ellavik.app;

import com.ellavik.app.speech.VoiceSample;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** A voice heard before it is chosen: {voice, text, fallback} resolves once it plays, or rejects
 *  with the reason it could not. */
@CapacitorPlugin(name = "VoiceSample")
public class VoiceSamplePlugin extends Plugin {

    @PluginMethod
    public void play(PluginCall call) {
        // voice and fallback pass through as given, so either may be null when the page leaves it
        // out.
        VoiceSample.play(getContext(), call.getString("voice"), call.getString("text", ""),
                call.getString("fallback"), new VoiceSample.Done() {
                    public void started() { call.resolve(); }
                    public void failed(String reason) { call.reject(reason); }
                });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        VoiceSample.stop();
        call.resolve();
    }
}
