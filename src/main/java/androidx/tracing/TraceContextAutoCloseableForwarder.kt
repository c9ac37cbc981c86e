/*
 * Closes an ExecutorService the way Java 19's ExecutorService.close() does, for runtimes that
 * lack that method.
 */
package androidx.tracing

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

object TraceContextAutoCloseableForwarder {
  /**
   * Shuts the executor down and waits until its tasks end. An interrupt while waiting cancels the
   * tasks once with shutdownNow; the wait goes on, and the interrupt flag is set again at the end.
   */
  @JvmStatic
  fun close(executor: ExecutorService) {
    var terminated = executor.isTerminated
    if (terminated) return
    executor.shutdown()
    var interrupted = false
    while (!terminated) {
      try {
        terminated = executor.awaitTermination(1L, TimeUnit.DAYS)
      } catch (e: InterruptedException) {
        if (!interrupted) {
          executor.shutdownNow()
          interrupted = true
        }
      }
    }
    if (interrupted) Thread.currentThread().interrupt()
  }
}
