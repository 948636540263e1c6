// Stand-in for androidx.mediarouter (not served by the registries reached here): the one member
// OutputSwitcherPlugin calls. Opens the platform's own output switcher where the platform has one
// (MediaRouter2, Android 14 and later) and says whether it did.
package androidx.mediarouter.app;

import android.content.Context;
import android.media.MediaRouter2;
import android.os.Build;

public final class SystemOutputSwitcherDialogController {
    private SystemOutputSwitcherDialogController() {
    }

    public static boolean showDialog(Context context) {
        // Below Android 14 this returns false; the library tries older paths.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false;
        return MediaRouter2.getInstance(context).showSystemOutputSwitcher();
    }
}
