/*
 * Provides two polling waits for snippets: one until a boolean supplier returns true, and one
 * until a matching event appears in the Mobly EventCache queue for a callback id and event name.
 * Both throw TimeoutException with the caller's message when time runs out.
 */
package com.google.snippet.telecom;

import android.os.SystemClock;

import com.google.android.mobly.snippet.event.EventCache;
import com.google.android.mobly.snippet.event.SnippetEvent;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Polling wait utilities for snippets.
 */
final class WaitUtils {
  private static final long DEFAULT_CPU_SLEEP_MS = 100L;
  /**
   * Elapsed realtime keeps counting while the device sleeps, so event waits measure wall time.
   */
  private static final Ticker ANDROID_SYSTEM_TICKER =
      new Ticker() {
        @Override
        public long read() {
          return SystemClock.elapsedRealtimeNanos();
        }
      };

  public static void waitUntilTrue(
      Supplier<Boolean> supplier, long timeoutInMillis, String timeoutMsg)
      throws TimeoutException {
    // uptimeMillis pauses in deep sleep, so sleep time does not count against the timeout. The
    // supplier is checked at least once even with a zero timeout. For example, 250 ms gives checks
    // at about 0, 100 and 200 ms, and a check at about 300 ms only if that is still before the
    // deadline.
    long timeoutTimestamp = SystemClock.uptimeMillis() + timeoutInMillis;
    do {
      if (supplier.get()) {
        return;
      }
      SystemClock.sleep(DEFAULT_CPU_SLEEP_MS);
    } while (SystemClock.uptimeMillis() < timeoutTimestamp);
    throw new TimeoutException(timeoutMsg);
  }

  public static SnippetEvent waitForSnippetEvent(
      String callbackId,
      String expectedEventName,
      long timeoutMs,
      Predicate<SnippetEvent> predicate,
      String timeoutMsg)
      throws TimeoutException {

    // For calls, callbackId is the call id and the name is AvailableEndpointsChanged, matching
    // what the transactional snippet posts.
    String qId = EventCache.getQueueId(callbackId, expectedEventName);
    Stopwatch stopwatch = Stopwatch.createStarted(ANDROID_SYSTEM_TICKER);

    do {
      LinkedBlockingDeque<SnippetEvent> eventQueue = EventCache.getInstance().getEventDeque(qId);
      // pollFirst does not block and removes the event, so an event that fails the predicate is
      // dropped. The loop spins with no sleep until the timeout.
      SnippetEvent snippetEvent = eventQueue.pollFirst();
      if (snippetEvent != null && predicate.test(snippetEvent)) {
        return snippetEvent;
      }
    } while (Duration.ofMillis(stopwatch.elapsed(TimeUnit.MILLISECONDS))
            .compareTo(Duration.ofMillis(timeoutMs))
        < 0);
    throw new TimeoutException(timeoutMsg);
  }

  private WaitUtils() {}
}
