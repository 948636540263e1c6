// Part of the host stand-in (stubs/harness): Quick Settings, which starts the activity a tile hands
// it as a PendingIntent (Android 14 and later) and collapses; Robolectric has no system side for it.
package com.ellavik.host;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class HostTileService extends ShadowTileService {
    @Implementation
    protected void startActivityAndCollapse(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
    }
}
