/*
 * Routes the two broadcasts AdbSetup creates PendingIntents for. An inline reply has its typed
 * pairing code pulled from the RemoteInput results and passed to AdbSetup.onCode. The Termux
 * completion broadcast has its result bundle handed to AdbSetup.onResult.
 */
package com.ellavik.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

/**
 * Receives the two broadcasts the AdbSetup plugin asks for: the RemoteInput
 * reply that carries the pairing code, and the PendingIntent RunCommandService
 * fires when Termux's script finishes. Both land here, routed on the action.
 */
public class AdbReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AdbSetup.ACTION_REPLY.equals(action)) {
            Bundle in = RemoteInput.getResultsFromIntent(intent);
            // A missing result bundle or missing code becomes an empty string, which onCode treats
            // as no pairing and fails.
            CharSequence code = in == null ? null : in.getCharSequence(AdbSetup.KEY_CODE);
            AdbSetup.onCode(context, code == null ? "" : code.toString());
        } else if (AdbSetup.ACTION_RESULT.equals(action)) {
            AdbSetup.onResult(context, intent.getBundleExtra("com.termux.PLUGIN_RESULT_BUNDLE"));
        }
    }
}
