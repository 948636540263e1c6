/*
 * A quick settings tile that always shows as inactive and, when tapped, launches the screen-off
 * shortcut intent, unlocking the phone first if it is locked.
 */
package com.ellavik.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class ScreenOffTile extends TileService {

    @Override
    public void onStartListening() {
        // The tile is always shown as inactive.
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setState(Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onClick() {
        // On a locked phone, unlock first and open afterwards.
        if (isLocked()) {
            unlockAndRun(this::open);
        } else {
            open();
        }
    }

    private void open() {
        Intent intent = ScreenOffShortcut.intent(this);
        // From Android 14 the tile must start activities through a PendingIntent; request code 0
        // with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(
                    PendingIntent.getActivity(
                            this,
                            0,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            startOld(intent);
        }
    }

    /**
     * The deprecated Intent overload sits in its own method so the warning suppression covers only
     * this call.
     */
    @SuppressWarnings("deprecation")
    private void startOld(Intent intent) {
        startActivityAndCollapse(intent);
    }
}
