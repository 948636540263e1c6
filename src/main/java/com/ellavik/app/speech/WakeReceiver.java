package com.ellavik.app.speech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Syncs the speech service on any broadcast it receives. */
public class WakeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected; every broadcast leads to the same sync.
        SpeechService.sync(context, true);
    }
}
