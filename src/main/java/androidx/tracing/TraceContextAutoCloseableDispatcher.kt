/*
 * Closes a resource by its runtime type, sending ExecutorService to
 * TraceContextAutoCloseableForwarder and anything else to TraceContextThrowIae.throwIae.
 */
package androidx.tracing

import java.util.concurrent.ExecutorService

object TraceContextAutoCloseableDispatcher {
  @JvmStatic
  fun closeResource(resource: Any?) {
    // AutoCloseable is tested first, so a resource that is also an ExecutorService is closed
    // directly.
    when (resource) {
      is AutoCloseable -> resource.close()
      is ExecutorService -> TraceContextAutoCloseableForwarder.close(resource)
      else -> TraceContextThrowIae.throwIae(resource)
    }
  }
}
