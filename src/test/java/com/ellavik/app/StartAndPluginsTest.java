/*
 * Checks that the app starts on its local page and that its bridge plugins behave as expected,
 * with a fresh Host started for each test. call returns a plugin's answer synchronously, while
 * send returns a handle that await resolves later, for calls that complete only after some other
 * event. data() and error() assert whether an answer succeeded and unwrap it. Started activities
 * and services, notifications, permission answers and service discovery all go through Host, so
 * each test only needs to script the events its plugin waits on.
 */
package com.ellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.ellavik.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class StartAndPluginsTest {
    /**
     * The permission answered through host.permission, which gates AdbSetup's start.
     */
    private static final String TERMUX = "com.termux.permission.RUN_COMMAND";
    private Host host;

    @Before
    public void start() {
        host = Host.start();
    }

    /**
     * Fails the test unless the answer succeeded. When the answer has no data it returns an empty
     * object, so a missing key then fails inside getString.
     */
    private static JSONObject data(JSONObject answer) {
        assertTrue(String.valueOf(answer), answer != null && answer.optBoolean("success"));
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.optJSONObject("data");
    }

    /**
     * A null answer also fails the assert, so this passes only for a non-null answer whose success
     * is false. The error object it returns may be null.
     */
    private static JSONObject error(JSONObject answer) {
        assertFalse(String.valueOf(answer), answer == null || answer.optBoolean("success"));
        return answer.optJSONObject("error");
    }

    /**
     * Reads only the HTTP status code; the response body is never read.
     */
    private static int get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        return c.getResponseCode();
    }

    @Test
    public void startLoadsTheLocalPageWithEveryPluginKnown() throws Exception {
        assertEquals("https://localhost", host.loadedUrl());
        assertEquals("200 Ellavik", host.page("https://localhost/"));
        // Each named plugin must be registered on the bridge.
        for (String name : new String[] {"AdbSetup", "Handoff", "Inspect", "Loopback", "OutputSwitcher"}) {
            assertNotNull(name, host.activity.getBridge().getPlugin(name));
        }
    }

    @Test
    public void inspectFollowsTheFlagUnlessTheBuildIsDebuggable() throws Exception {
        data(host.call("Inspect", "set", "{\"on\":true}"));
        assertTrue(Host.debugging());
        data(host.call("Inspect", "set", "{\"on\":false}"));
        assertFalse(Host.debugging());
        // Once the build is flagged debuggable, empty arguments still leave debugging on.
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        data(host.call("Inspect", "set", "{}"));
        assertTrue(Host.debugging());
    }

    @Test
    public void loopbackAnswersTheRedirectOnlyAndBringsTheAppBack() throws Exception {
        int port = data(host.call("Loopback", "listen", "{}")).getInt("port");
        // Sent rather than called, so the wait for a request stays pending while the GETs below
        // run.
        String next = host.send("Loopback", "next", "{}");
        // A request other than the redirect gets 404 and does not resolve the pending next.
        assertEquals(404, get(port, "/favicon.ico"));
        assertEquals(200, get(port, "/cb?state=s&code=abc"));
        // The resolved path keeps its query string.
        assertEquals("/cb?state=s&code=abc", data(host.await(next, 5000)).getString("path"));
        // The first activity started is MainActivity, which brings the app back to the front.
        assertEquals(MainActivity.class.getName(), host.startedActivities().get(0).getComponent().getClassName());
    }

    @Test
    public void loopbackCloseAndTimeoutRejectTheWaitingNext() throws Exception {
        data(host.call("Loopback", "listen", "{}"));
        String next = host.send("Loopback", "next", "{}");
        // Closing rejects the pending next with the message "closed".
        data(host.call("Loopback", "close", "{}"));
        assertEquals("closed", error(host.await(next, 5000)).optString("message"));
        data(host.call("Loopback", "listen", "{}"));
        // With no request arriving, a 50 ms timeout rejects next with "timeout".
        assertEquals("timeout", error(host.call("Loopback", "next", "{\"timeoutMs\":50}")).optString("message"));
    }

    @Test
    public void outputSwitcherFallsBackToBluetoothSettings() throws Exception {
        assertEquals("bluetooth", data(host.call("OutputSwitcher", "open", "{}")).getString("shown"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.startedActivities().get(0).getAction());
    }

    @Test
    public void handoffListsEachOtherPlayerOnceAndKeepsTheTarget() throws Exception {
        // Three handlers for the search intent: two with the same package and one for the app
        // itself. The list should contain the other player only once.
        Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        for (String pkg : new String[] {"com.example.player", "com.example.player", host.app.getPackageName()}) {
            ResolveInfo r = new ResolveInfo();
            r.activityInfo = new ActivityInfo();
            r.activityInfo.packageName = pkg;
            r.nonLocalizedLabel = "Player";
            shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(search, r);
        }
        // Enabling the app's listener service is what makes access read true.
        Settings.Secure.putString(host.app.getContentResolver(), "enabled_notification_listeners",
            host.app.getPackageName() + "/" + MediaAccessService.class.getName());
        JSONObject state = data(host.call("Handoff", "state", "{}"));
        // The target starts empty, and both the duplicate and the app's own package are left out.
        assertEquals("{\"target\":\"\",\"access\":true,\"apps\":[{\"package\":\"com.example.player\",\"label\":\"Player\"}]}",
            state.toString());
        data(host.call("Handoff", "setTarget", "{\"target\":\"com.example.player\"}"));
        assertEquals("com.example.player", data(host.call("Handoff", "state", "{}")).getString("target"));
        data(host.call("Handoff", "openAccess", "{}"));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", host.startedActivities().get(0).getAction());
    }

    @Test
    public void adbSetupAsksForTermuxThenPairsWithTheTypedCode() throws Exception {
        // The start call is sent before the permission is answered; refusing it then rejects the
        // call with the code "permission".
        String refused = host.send("AdbSetup", "start", "{}");
        host.permission(false, TERMUX);
        assertEquals("permission", error(host.await(refused, 5000)).optString("code"));
        host.permission(true, TERMUX);
        assertEquals("waiting", data(host.call("AdbSetup", "start", "{}")).getString("stage"));
        // The connect service is advertised on port 41000 and the pairing service on 37000.
        host.nsd("_adb-tls-connect._tcp", 41000);
        host.nsd("_adb-tls-pairing._tcp", 37000);
        // Types "12 34-56" into the notification whose id is 7301. Only the digits reach the
        // command, giving 123456.
        host.tap("7301", "Enter code", "12 34-56");
        Intent run = host.startedServices().get(0);
        // Argument 1 holds the command line "setup <pairing port> <code> <connect port>", which
        // here is 37000 123456 41000.
        assertEquals("ellavik-adb setup 37000 123456 41000", run.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS")[1]);

        // A result bundle with exit code 0 and stdout " paired\n". The state's detail is the
        // trimmed "paired".
        Bundle result = new Bundle();
        result.putString("com.termux.PLUGIN_RESULT_BUNDLE_STDOUT", " paired\n");
        result.putInt("com.termux.PLUGIN_RESULT_BUNDLE_EXIT_CODE", 0);
        host.deliver("broadcast", new Intent(AdbSetup.ACTION_RESULT).setClass(host.app, AdbReceiver.class)
            .putExtra("com.termux.PLUGIN_RESULT_BUNDLE", result));
        assertEquals("{\"stage\":\"done\",\"detail\":\"paired\",\"applied\":true}",
            data(host.call("AdbSetup", "state", "{}")).toString());
        // The notification with the same id now reads Done.
        assertEquals("[7301: Done | You can switch Wireless debugging off again.]", host.notifications().toString());
        // Stopping clears the notification and sets the stage back to idle.
        data(host.call("AdbSetup", "stop", "{}"));
        assertTrue(host.notifications().isEmpty());
        assertEquals("idle", data(host.call("AdbSetup", "state", "{}")).getString("stage"));
    }

    @Test
    public void adbSetupOpensItsSettingsScreensAndFailsACodeWithNoDialog() throws Exception {
        // Each of the three known targets starts one activity.
        for (String what : new String[] {"developer", "appinfo", "about"}) data(host.call("AdbSetup", "open", "{\"what\":\"" + what + "\"}"));
        assertEquals(3, host.startedActivities().size());
        assertEquals("open what?", error(host.call("AdbSetup", "open", "{\"what\":\"wifi\"}")).optString("message"));

        // No pairing service has been discovered here, so a typed code has nothing to pair with
        // and the stage becomes failed.
        host.permission(true, TERMUX);
        data(host.call("AdbSetup", "start", "{}"));
        Bundle typed = new Bundle();
        typed.putCharSequence(AdbSetup.KEY_CODE, "123456");
        Intent reply = new Intent(AdbSetup.ACTION_REPLY).setClass(host.app, AdbReceiver.class);
        androidx.core.app.RemoteInput.addResultsToIntent(
            new androidx.core.app.RemoteInput[] {new androidx.core.app.RemoteInput.Builder(AdbSetup.KEY_CODE).build()}, reply, typed);
        host.deliver("broadcast", reply);
        assertEquals("failed", data(host.call("AdbSetup", "state", "{}")).getString("stage"));
        assertTrue(host.notifications().get(0).contains("The pairing dialog is gone."));
    }

    @Test
    public void openThreadTakesTheWebLayerToTheRoute() throws Exception {
        host.deliver("activity", new Intent(MainActivity.OPEN_THREAD).setClass(host.app, MainActivity.class)
            .putExtra("route", "/t/42?server=a"));
        assertEquals("https://localhost/t/42?server=a", host.loadedUrl());
    }
}
