package com.ellavik.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.ellavik.app.speech.AudioRoute;
import com.ellavik.app.speech.OutputLabel;

/**
 * Bridges {@link AudioRoute} to the web layer as the `AudioRoute` Capacitor
 * plugin: which mic feeds speech recognition and which output plays the voices.
 *
 * `set` saves whichever legs the call carries, then answers with the resulting
 * routing state.
 */
@CapacitorPlugin(name = "AudioRoute")
public class AudioRoutePlugin extends Plugin {

    /**
     * Resolves the current routing state and changes nothing.
     */
    @PluginMethod
    public void get(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void set(PluginCall call) {
        String mic = call.getString("mic");
        String speaker = call.getString("speaker");
        // Each leg is optional. A missing key leaves that leg as it was, so a call with neither
        // key only reports the state.
        if (mic != null) AudioRoute.setMic(getContext(), mic);
        if (speaker != null) AudioRoute.setSpeaker(getContext(), speaker);
        call.resolve(state());
    }

    /**
     * Takes the pause-hold while {"on":true} and releases it while {"on":false},
     * through {@link PauseHold} on the main thread. Resolves {"held":bool}; a
     * failure releases the hold and resolves {"held":false}.
     */
    @PluginMethod
    public void holdFocus(PluginCall call) {
        // The key defaults to false, and Boolean.TRUE.equals also turns a null into false, so an
        // absent "on" releases the hold.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // The posted task captures the application context, not the plugin's own.
        final Context app = getContext().getApplicationContext();
        // The call resolves later, from the main thread, after this method has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean held;
            try {
                held = PauseHold.set(app, on);
            } catch (RuntimeException e) {
                // Leave no half-held focus behind a failure.
                try {
                    // If this release throws too, it is swallowed and the answer is still
                    // {"held":false}.
                    PauseHold.set(app, false);
                } catch (RuntimeException ignored) {}
                held = false;
            }
            JSObject did = new JSObject();
            did.put("held", held);
            call.resolve(did);
        });
    }

    /**
     * Releases the pause-hold when the plugin tears down, so the user's media is
     * not left suppressed. Posted onto the main thread.
     */
    @Override
    protected void handleOnDestroy() {
        final Context app = getContext().getApplicationContext();
        // The context is read before super tears down, and the release runs only after this method
        // returns.
        new Handler(Looper.getMainLooper()).post(() -> PauseHold.set(app, false));
        super.handleOnDestroy();
    }

    /**
     * The keys mic, speaker, micSupported, headsetMic and headsetOut are always present. The keys
     * outputName, outputKind and micName are left out, not sent as null, when unknown.
     */
    private JSObject state() {
        JSObject out = new JSObject();
        out.put("mic", AudioRoute.mic(getContext()));
        out.put("speaker", AudioRoute.speaker(getContext()));
        out.put("micSupported", AudioRoute.micSupported());
        // Whether a headset input is present.
        out.put("headsetMic", AudioRoute.headsetMic(getContext()) != null);
        // Whether a headset output is present.
        out.put("headsetOut", AudioRoute.headsetOut(getContext()));
        // The live output's label and kind, each only when known.
        OutputLabel.Pick pick = AudioRoute.output(getContext());
        if (pick.name != null) out.put("outputName", pick.name);
        if (pick.kind != null) out.put("outputKind", pick.kind);
        // The display label for the recording input, when known.
        String micName = AudioRoute.micName(getContext());
        if (micName != null) out.put("micName", micName);
        return out;
    }
}
