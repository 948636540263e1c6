/*
 * Backs the handoff settings screen, storing the chosen target package in private preferences.
 * state reports the stored target, whether this package is among the enabled notification
 * listeners, and the other packages that have an activity for the media play-from-search action.
 * setTarget overwrites the stored target, and openAccess opens the system screen where listener
 * access is granted.
 */
package com.ellavik.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handoff settings: the chosen target app, whether this app has notification
 * listener access, and the apps that can play media from a search.
 */
@CapacitorPlugin(name = "Handoff")
public class HandoffPlugin extends Plugin {
    static final String PREFS = "ellavik.handoff";
    static final String KEY_TARGET = "target";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** {target, access, apps: [{package,label}]}. */
    @PluginMethod
    public void state(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        // A target never set reads as "".
        out.put(KEY_TARGET, prefs().getString(KEY_TARGET, ""));
        out.put("access",
            NotificationManagerCompat.getEnabledListenerPackages(ctx)
                .contains(ctx.getPackageName()));

        JSArray apps = new JSArray();
        PackageManager pm = ctx.getPackageManager();
        // Flags of 0 list every matching activity, so one package can appear more than once; the
        // set below keeps only its first label.
        List<ResolveInfo> resolved = pm.queryIntentActivities(
            new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH), 0);
        Set<String> seen = new HashSet<>();
        for (ResolveInfo r : resolved) {
            String pkg = r.activityInfo.packageName;
            // Skip this app itself and packages already listed.
            if (pkg.equals(ctx.getPackageName()) || !seen.add(pkg)) continue;
            JSObject a = new JSObject();
            a.put("package", pkg);
            a.put("label", String.valueOf(r.loadLabel(pm)));
            apps.put(a);
        }
        out.put("apps", apps);
        call.resolve(out);
    }

    @PluginMethod
    public void setTarget(PluginCall call) {
        String target = call.getString(KEY_TARGET, "");
        // A null value is stored as "", so state never returns null and an empty target reads the
        // same as none chosen.
        prefs().edit().putString(KEY_TARGET, target == null ? "" : target).apply();
        call.resolve();
    }

    /** Opens the system's notification listener settings screen. */
    @PluginMethod
    public void openAccess(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // NEW_TASK lets the settings screen start as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // The call is rejected, for example, when no activity on the device handles the
            // settings action.
            call.reject("no notification access settings on this device", e);
        }
    }
}
