/*
 * Answers the deny action from an ask's intent: it calls PhoneAsk.takeDown for the ask, then sends
 * the deny answer off the main thread, with goAsync keeping the broadcast alive until the answer
 * returns.
 */
package com.ellavik.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhoneAskReceiver extends BroadcastReceiver {

  /**
   * One shared thread, so deny answers run one at a time in the order received.
   */
  private static final ExecutorService SEND = Executors.newSingleThreadExecutor();

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !PhoneAsk.ACTION_DENY.equals(intent.getAction())) {
      return;
    }
    String id = intent.getStringExtra(PhoneAsk.X_ID);
    String serverExtra = intent.getStringExtra(PhoneAsk.X_SERVER);
    String server = serverExtra == null ? "" : serverExtra;
    if (id == null || id.isEmpty()) {
      return;
    }
    Context app = context.getApplicationContext();
    PhoneAsk.takeDown(app, server, id);
    // finish runs in a finally block, so the broadcast is released even if the answer throws.
    PendingResult result = goAsync();
    SEND.execute(() -> {
      try {
        PhoneAsk.answer(app, server, id, "deny", null);
      } finally {
        result.finish();
      }
    });
  }

}
