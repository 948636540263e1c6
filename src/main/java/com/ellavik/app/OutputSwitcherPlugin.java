package com.ellavik.app;

import android.content.Intent;
import android.provider.Settings;

import androidx.mediarouter.app.SystemOutputSwitcherDialogController;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens the system output-switcher dialog, so the user can pick an output
 * route such as a Bluetooth speaker.
 *
 * When the system dialog cannot be shown, falls back to the Bluetooth
 * settings page.
 */
@CapacitorPlugin(name = "OutputSwitcher")
public class OutputSwitcherPlugin extends Plugin {

    /**
     * Resolves with "shown" set to "system" or "bluetooth", and rejects only when neither the
     * dialog nor the Bluetooth settings page could be opened.
     */
    @PluginMethod
    public void open(PluginCall call) {
        JSObject out = new JSObject();

        boolean shown = false;
        // A thrown exception counts the same as a false return, so either one falls through to the
        // Bluetooth settings page.
        try {
            shown = SystemOutputSwitcherDialogController.showDialog(getActivity());
        } catch (Exception e) {
            shown = false;
        }

        if (shown) {
            out.put("shown", "system");
            call.resolve(out);
            return;
        }

        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            out.put("shown", "bluetooth");
            call.resolve(out);
        } catch (Exception e) {
            call.reject("no output picker on this device", e);
        }
    }
}
