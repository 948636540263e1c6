/*
 * Keeps a static reference to the running service from onServiceConnected until onUnbind. With it,
 * lockScreen can fire the global lock action from anywhere without binding. Events and interrupts
 * are ignored, because the service exists only for that action.
 */
package com.ellavik.app;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

/**
 * An accessibility service the user may turn on, so the screen-off shortcut can lock the phone
 * where it may not lower the screen timeout.
 */
public class ScreenOffService extends AccessibilityService {
    /**
     * volatile because the service callbacks and callers of lockScreen may run on different
     * threads.
     */
    private static volatile ScreenOffService connected;

    /** Locks the screen when the service is on; does nothing otherwise. */
    static void lockScreen() {
        // Read once into a local so that an onUnbind in between cannot null it after the check.
        // The lock action exists only from API 28.
        ScreenOffService s = connected;
        if (s != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            s.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        }
    }

    @Override
    protected void onServiceConnected() {
        connected = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        connected = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
