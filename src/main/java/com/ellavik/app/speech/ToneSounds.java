/*
 * Maps a cue Kind to a RingtoneManager sound type and reads the user's current default for that
 * type as a URI string.
 */
package com.ellavik.app.speech;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * The phone's own sound for a kind of cue, as the user chose it in the phone's sound settings:
 * the notification sound for an alert, the ringtone for people. Null when none is chosen.
 */
final class ToneSounds {
    private ToneSounds() {}

    static String uriFor(Context context, ToneKind.Kind kind) {
        int type;
        switch (kind) {
            case ALERT: type = RingtoneManager.TYPE_NOTIFICATION; break;
            case PEOPLE: type = RingtoneManager.TYPE_RINGTONE; break;
            // NONE has no phone sound, so no lookup is made.
            default: return null;
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // A null from the lookup passes through as null.
        return uri == null ? null : uri.toString();
    }
}
