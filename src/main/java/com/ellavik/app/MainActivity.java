/*
 * The launcher activity. It registers the app's Capacitor plugins before the bridge is built,
 * opens OPEN_THREAD intents on a route of the web layer, and keeps the black cover and
 * screen-sleep state in step with the activity's lifecycle. The intents it opens come from
 * NotifyService.open.
 */
package com.ellavik.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's screen: Capacitor's WebView with the app's own plugins.
 */
public class MainActivity extends BridgeActivity {
    /** Opens the web layer on the intent's "route" extra, such as "/media". */
    static final String OPEN_THREAD = "com.ellavik.app.OPEN_THREAD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because BridgeActivity builds the
        // bridge there from the registered list.
        registerPlugin(AdbSetupPlugin.class);
        registerPlugin(AudioRoutePlugin.class);
        registerPlugin(HandoffPlugin.class);
        registerPlugin(InspectPlugin.class);
        registerPlugin(LanguagePlugin.class);
        registerPlugin(LoopbackPlugin.class);
        registerPlugin(NotifyPlugin.class);
        registerPlugin(OutputSwitcherPlugin.class);
        registerPlugin(PhoneLocationPlugin.class);
        registerPlugin(PushToTalkPlugin.class);
        registerPlugin(ReadItPlugin.class);
        registerPlugin(ScreenSleepPlugin.class);
        registerPlugin(StoriesTrayPlugin.class);
        registerPlugin(VoiceSamplePlugin.class);
        ScreenSleep.restoreIfLeft(this);
        super.onCreate(savedInstanceState);
        // Every creation brings the service in line with the stored pairings: it starts while any
        // pairing exists and stops otherwise.
        NotifyService.start(this, false);
        // The chrome client is replaced only after super.onCreate has built the bridge.
        if (bridge != null) bridge.getWebView().setWebChromeClient(new EmbedChromeClient(bridge, this));
    }

    /** BridgeActivity hands the launch intent here too, from onCreate. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent that ScreenOffShortcut takes goes no further.
        if (intent == null || ScreenOffShortcut.handle(this, intent)) return;
        if (bridge == null || !OPEN_THREAD.equals(intent.getAction())) return;
        String route = intent.getStringExtra("route");
        // The route is joined straight onto the local URL, so only routes starting with "/" are
        // loaded. For example, "/media" becomes the local URL followed by "/media".
        if (route != null && route.startsWith("/")) bridge.getWebView().loadUrl(bridge.getLocalUrl() + route);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch resets AutoBlack's timer, as does coming back to the foreground below.
        AutoBlack.poke(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AutoBlack.poke(this);
    }

    /** Leaving the foreground: no cover may come up, and one that is up comes down. */
    @Override
    public void onStop() {
        // The cover is stopped and the screen sleep restored before the activity itself stops.
        AutoBlack.stop();
        ScreenSleep.restore(this);
        super.onStop();
    }
}
