/*
 * Refuses a resource that is neither an AutoCloseable nor an ExecutorService.
 */
package androidx.tracing

object TraceContextThrowIae {
  @JvmStatic
  fun throwIae(resource: Any?): Nothing =
    throw IllegalArgumentException("Cannot close $resource: not an AutoCloseable or ExecutorService")
}
