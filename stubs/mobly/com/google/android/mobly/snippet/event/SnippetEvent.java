/*
 * Stand-in for the snippet library's SnippetEvent: an event named for a callback id, with a
 * Bundle of data.
 */
package com.google.android.mobly.snippet.event;

import android.os.Bundle;

public class SnippetEvent {
  private final String callbackId;
  private final String name;
  private final Bundle data = new Bundle();

  public SnippetEvent(String callbackId, String name) {
    this.callbackId = callbackId;
    this.name = name;
  }

  public String getCallbackId() {
    return callbackId;
  }

  public String getName() {
    return name;
  }

  public Bundle getData() {
    return data;
  }
}
