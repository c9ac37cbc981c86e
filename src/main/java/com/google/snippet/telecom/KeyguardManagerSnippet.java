/*
 * Exposes one RPC that reports whether the device keyguard is locked, using a KeyguardManager
 * fetched once from the instrumentation context when the snippet is created.
 */
package com.google.snippet.telecom;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.mobly.snippet.Snippet;
import com.google.android.mobly.snippet.rpc.Rpc;

/**
 * A snippet class for interacting with the keyguard manager.
 *
 * <p>This class provides methods to interact with the device keyguard.
 */
public class KeyguardManagerSnippet implements Snippet {
  private final Context context =
      InstrumentationRegistry.getInstrumentation().getContext();

  /**
   * Field initialisers run in declaration order, so context is already set here.
   */
  private final KeyguardManager keyguardManager =
      context.getSystemService(KeyguardManager.class);

  /**
   * The snippet holds no resources, so shutdown has nothing to release.
   */
  @Override
  public void shutdown() {
    // Nothing to clean up for this snippet.
  }

  @Rpc(description = "Returns true if the device is locked, false otherwise.")
  public boolean keyguardIsDeviceLocked() {
    return keyguardManager.isDeviceLocked();
  }
}
