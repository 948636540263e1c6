/*
 * Exposes to the Capacitor web layer the location switches that PhoneLocation stores, together
 * with the permission prompts they depend on. Each setter either writes its switch at once or
 * hands the call to a permission request. The callback for that request is found by the name
 * passed as a string, and it writes the switch from what was actually granted. Sharing goes in two
 * steps: first the foreground prompt, then shareBackground for the background permission. Every
 * call is finally resolved with state(), which reports the switches and grants as they now stand.
 */
package com.ellavik.app;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Permission and settings for the two ways the phone's location may be used. No fix
 * ever comes back from here, only the state of the switches and permissions.
 *
 * <p>Each switch turns on only once its permissions are held; background is asked
 * for after the foreground one.
 */
@CapacitorPlugin(name = "PhoneLocation", permissions = {
        @Permission(alias = "coarse", strings = {Manifest.permission.ACCESS_COARSE_LOCATION}),
        @Permission(alias = "fine", strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}),
        @Permission(alias = "background", strings = {Manifest.permission.ACCESS_BACKGROUND_LOCATION})
})
public class PhoneLocationPlugin extends Plugin {

    // Resolved by every method: the three switches exactly as stored, not as PhoneLocation.askable
    // or sharing would judge them, plus the current grants. When given, refused is location,
    // background or precise, naming the prompt that was turned down.
    private JSObject state(String refused) {
        JSObject ret = new JSObject();
        ret.put("ask", PhoneLocation.on(getContext(), PhoneLocation.ASK));
        ret.put("share", PhoneLocation.on(getContext(), PhoneLocation.SHARE));
        ret.put("rough", PhoneLocation.on(getContext(), PhoneLocation.ROUGH));
        ret.put("coarse", PhoneLocation.coarseGranted(getContext()));
        ret.put("fine", PhoneLocation.fineGranted(getContext()));
        ret.put("background", PhoneLocation.backgroundGranted(getContext()));
        // False on Android 9 and below, where background location comes with the
        // foreground permission and there is no second step.
        ret.put("backgroundStep", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        ret.put("locationOn", PhoneLocation.locationOn(getContext()));
        if (refused != null) ret.put("refused", refused);
        return ret;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(state(null));
    }

    /** The foreground permission to ask for: fine unless "no exact location" is on. */
    private String foregroundAlias() {
        return PhoneLocation.on(getContext(), PhoneLocation.ROUGH) ? "coarse" : "fine";
    }

    // With no exact location on, the coarse grant is enough; otherwise fine is required, so
    // turning ask on while only coarse is held prompts again for fine.
    private boolean foregroundHeld() {
        return PhoneLocation.on(getContext(), PhoneLocation.ROUGH)
                ? PhoneLocation.coarseGranted(getContext())
                : PhoneLocation.fineGranted(getContext());
    }

    @PluginMethod
    public void setAsk(PluginCall call) {
        // A missing or null enabled counts as off, and turning off needs no permission.
        if (!Boolean.TRUE.equals(call.getBoolean("enabled", false))) {
            PhoneLocation.set(getContext(), PhoneLocation.ASK, false);
            NotifyService.locationChanged(getContext(), true);
            call.resolve(state(null));
            return;
        }
        if (!foregroundHeld()) {
            // The call stays open until askAnswered resolves it.
            requestPermissionForAlias(foregroundAlias(), call, "askAnswered");
            return;
        }
        PhoneLocation.set(getContext(), PhoneLocation.ASK, true);
        NotifyService.locationChanged(getContext(), true);
        call.resolve(state(null));
    }

    @PermissionCallback
    private void askAnswered(PluginCall call) {
        // Coarse suffices even if fine was refused; readings then come out rough, because
        // PhoneLocation.rough is also true whenever fine is missing.
        boolean held = PhoneLocation.coarseGranted(getContext());
        PhoneLocation.set(getContext(), PhoneLocation.ASK, held);
        NotifyService.locationChanged(getContext(), true);
        call.resolve(state(held ? null : "location"));
    }

    @PluginMethod
    public void setShare(PluginCall call) {
        if (!Boolean.TRUE.equals(call.getBoolean("enabled", false))) {
            // Read before writing, so the off is posted only when sharing was actually on; turning
            // it off twice posts once.
            boolean wasOn = PhoneLocation.on(getContext(), PhoneLocation.SHARE);
            PhoneLocation.set(getContext(), PhoneLocation.SHARE, false);
            NotifyService.locationChanged(getContext(), false);
            if (wasOn) PhoneLocation.postOff(getContext()); // the off is told, not inferred
            call.resolve(state(null));
            return;
        }
        if (!foregroundHeld()) {
            requestPermissionForAlias(foregroundAlias(), call, "shareForegroundAnswered");
            return;
        }
        shareBackground(call);
    }

    @PermissionCallback
    private void shareForegroundAnswered(PluginCall call) {
        // Without even coarse, sharing stays off and the background prompt is never shown.
        if (!PhoneLocation.coarseGranted(getContext())) {
            PhoneLocation.set(getContext(), PhoneLocation.SHARE, false);
            call.resolve(state("location"));
            return;
        }
        shareBackground(call);
    }

    private void shareBackground(PluginCall call) {
        // On Android 9 and below this already holds once the foreground one does.
        if (!PhoneLocation.backgroundGranted(getContext())) {
            requestPermissionForAlias("background", call, "shareBackgroundAnswered");
            return;
        }
        PhoneLocation.set(getContext(), PhoneLocation.SHARE, true);
        NotifyService.locationChanged(getContext(), false);
        call.resolve(state(null));
    }

    @PermissionCallback
    private void shareBackgroundAnswered(PluginCall call) {
        // Share is stored as whatever was granted, so a refusal leaves it off and reports
        // background.
        boolean held = PhoneLocation.backgroundGranted(getContext());
        PhoneLocation.set(getContext(), PhoneLocation.SHARE, held);
        NotifyService.locationChanged(getContext(), false);
        call.resolve(state(held ? null : "background"));
    }

    @PluginMethod
    public void setRough(PluginCall call) {
        boolean rough = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        boolean either = PhoneLocation.on(getContext(), PhoneLocation.ASK)
                || PhoneLocation.on(getContext(), PhoneLocation.SHARE);
        // Exact location while either switch is on needs the fine permission.
        if (!rough && either && !PhoneLocation.fineGranted(getContext())) {
            // preciseAnswered settles the switch. Choosing rough, or choosing exact while both
            // switches are off, is stored without any prompt.
            requestPermissionForAlias("fine", call, "preciseAnswered");
            return;
        }
        PhoneLocation.set(getContext(), PhoneLocation.ROUGH, rough);
        NotifyService.locationChanged(getContext(), false);
        call.resolve(state(null));
    }

    @PermissionCallback
    private void preciseAnswered(PluginCall call) {
        boolean held = PhoneLocation.fineGranted(getContext());
        // A refusal of fine keeps no exact location on, so on this path the stored switch does not
        // claim exact without fine.
        PhoneLocation.set(getContext(), PhoneLocation.ROUGH, !held);
        NotifyService.locationChanged(getContext(), false);
        call.resolve(state(held ? null : "precise"));
    }
}
