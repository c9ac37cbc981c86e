/*
 * Stand-in for the snippet library's Log: writes to android.util.Log under one tag.
 */
package com.google.android.mobly.snippet.util;

public final class Log {
  private static final String TAG = "MoblySnippet";

  public static void d(String message) {
    android.util.Log.d(TAG, message);
  }

  public static void i(String message) {
    android.util.Log.i(TAG, message);
  }

  public static void w(String message) {
    android.util.Log.w(TAG, message);
  }

  public static void e(String message) {
    android.util.Log.e(TAG, message);
  }

  private Log() {}
}
