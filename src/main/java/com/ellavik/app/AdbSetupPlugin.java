/*
 * Exposes the ADB setup to the web page as a Capacitor plugin. start and reapply check Termux's
 * RUN_COMMAND permission, then hand the page's localized texts to AdbSetup; stop and state reset
 * or read it, and open launches settings screens. While loaded, the plugin installs the AdbSetup
 * listener, so every state change is pushed to the page as a state event.
 */
package com.ellavik.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "AdbSetup",
    permissions = {
        @Permission(alias = "termux", strings = { "com.termux.permission.RUN_COMMAND" })
    }
)
public class AdbSetupPlugin extends Plugin {

    @Override
    public void load() {
        // The page that started the setup may be gone by now; the prefs survive
        // it. Do not leave the menu parked on a waiting stage.
        String stage = AdbSetup.stage(getContext());
        // Only stages that wait on the user or on discovery are reset; running, done and failed
        // are kept so the page can still see the last outcome.
        if ("waiting".equals(stage) || "code".equals(stage) || "reconnecting".equals(stage)) {
            AdbSetup.setState(getContext(), "idle", "");
        }

        AdbSetup.listener = (newStage, detail) -> {
            JSObject data = new JSObject();
            data.put("stage", newStage);
            data.put("detail", detail);
            // The final true retains the event until a listener is attached, so a change made
            // before the page subscribes is not lost.
            notifyListeners("state", data, true);
        };
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared so AdbSetup stops calling into a destroyed plugin; state changes still reach the
        // prefs.
        AdbSetup.listener = null;
    }

    /**
     * Begin waiting for the pairing dialog's services. Discovery ends when the
     * script reports back or stop() is called.
     */
    @PluginMethod
    public void start(PluginCall call) {
        // Without the permission the call is held and resumed in termuxPermission once the user
        // answers.
        if (getPermissionState("termux") != PermissionState.GRANTED) {
            requestPermissionForAlias("termux", call, "termuxPermission");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void termuxPermission(PluginCall call) {
        if (getPermissionState("termux") == PermissionState.GRANTED) begin(call);
        else call.reject("Termux's Run commands permission was not given", "permission");
    }

    private void begin(PluginCall call) {
        // Passed as its JSON string, the form AdbSetup.text parses; an absent object becomes {} so
        // every default text is used.
        JSObject texts = call.getObject("texts", new JSObject());
        AdbSetup.start(getContext(), texts.toString());
        // Resolves with the stage start just set, normally waiting or failed.
        call.resolve(state());
    }

    @PluginMethod
    public void reapply(PluginCall call) {
        // Unlike start, reapply never asks for the permission; it only rejects.
        if (getPermissionState("termux") != PermissionState.GRANTED) {
            call.reject("Termux's Run commands permission was not given", "permission");
            return;
        }
        JSObject texts = call.getObject("texts", new JSObject());
        AdbSetup.reapply(getContext(), texts.toString());
        call.resolve(state());
    }

    @PluginMethod
    public void stop(PluginCall call) {
        AdbSetup.stop(getContext());
        call.resolve();
    }

    private JSObject state() {
        JSObject out = new JSObject();
        out.put("stage", AdbSetup.stage(getContext()));
        out.put("detail", AdbSetup.detail(getContext()));
        out.put("applied", AdbSetup.applied(getContext()));
        return out;
    }

    @PluginMethod
    public void state(PluginCall call) {
        call.resolve(state());
    }

    /**
     * Open one of the settings screens Device setup sends the user to.
     */
    @PluginMethod
    public void open(PluginCall call) {
        Intent intent;
        // A missing or unknown what is rejected without opening anything.
        switch (call.getString("what", "")) {
            case "developer":
                intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                break;
            case "appinfo":
                intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())
                );
                break;
            case "about":
                intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
                break;
            default:
                call.reject("open what?");
                return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // Fall back to the general settings screen.
            try {
                getActivity().startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                call.resolve();
            } catch (Exception e2) {
                call.reject("could not open settings", e2);
            }
        }
    }

}
