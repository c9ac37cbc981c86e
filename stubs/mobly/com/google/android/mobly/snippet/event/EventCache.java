/*
 * Stand-in for the snippet library's EventCache: one process-wide store with a deque of posted
 * events for each pair of callback id and event name.
 */
package com.google.android.mobly.snippet.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class EventCache {
  private static final EventCache instance = new EventCache();

  private final Map<String, LinkedBlockingDeque<SnippetEvent>> deques = new ConcurrentHashMap<>();

  private EventCache() {}

  public static EventCache getInstance() {
    return instance;
  }

  public static String getQueueId(String callbackId, String name) {
    return callbackId + "|" + name;
  }

  /** Returns the deque of the queue id, made empty on first use. */
  public LinkedBlockingDeque<SnippetEvent> getEventDeque(String queueId) {
    return deques.computeIfAbsent(queueId, id -> new LinkedBlockingDeque<>());
  }

  public void postEvent(SnippetEvent event) {
    getEventDeque(getQueueId(event.getCallbackId(), event.getName())).offerLast(event);
  }
}
