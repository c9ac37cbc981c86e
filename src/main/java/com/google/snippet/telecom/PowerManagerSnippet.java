/*
 * Exposes the device's interactive power state as one RPC, using the PowerManager from the
 * instrumentation context; it keeps no other state and its shutdown does nothing.
 */
package com.google.snippet.telecom;

import android.content.Context;
import android.os.PowerManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.mobly.snippet.Snippet;
import com.google.android.mobly.snippet.rpc.Rpc;

/** Snippet exposing PowerManager APIs. */
public class PowerManagerSnippet implements Snippet {

  private final Context context;
  private final PowerManager powerManager;

  public PowerManagerSnippet() {
    context = InstrumentationRegistry.getInstrumentation().getContext();
    powerManager = context.getSystemService(PowerManager.class);
  }

  @Rpc(description = "Returns true if the device is in interactive mode, false otherwise.")
  public boolean powerIsInteractive() {
    // Returns the platform's interactive flag directly on each call, with nothing cached.
    return powerManager.isInteractive();
  }

  @Override
  public void shutdown() {}
}
