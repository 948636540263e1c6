// Part of the host stand-in (stubs/harness): the device's media session manager lists the
// sessions only to a notification listener the user has given access, as Android does;
// Robolectric's lists them to anyone.
package com.ellavik.host;

import android.content.ComponentName;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.util.List;

@Implements(MediaSessionManager.class)
public class HostMediaSessions extends ShadowMediaSessionManager {
    @Implementation
    @Override
    protected List<MediaController> getActiveSessions(ComponentName listener) {
        String allowed = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
            "enabled_notification_listeners");
        // A null listener always throws in this stub, whereas Android also accepts null from a
        // caller holding MEDIA_CONTENT_CONTROL.
        if (listener == null || allowed == null || !allowed.contains(listener.flattenToString())) {
            throw new SecurityException("Missing permission to control media.");
        }
        return super.getActiveSessions(listener);
    }
}
