/*
 * Checks TraceContextAutoCloseableDispatcher.closeResource on three kinds of input. An
 * AutoCloseable must be closed, and any other plain object must be refused with
 * IllegalArgumentException. An ExecutorService must end up terminated, either after its task
 * finishes or after an interrupt cancels the task.
 */
package androidx.tracing;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;

public class TraceContextAutoCloseableDispatcherTest {
  @Test
  public void closesAutoCloseableAndRefusesOthers() {
    AtomicBoolean closed = new AtomicBoolean();
    TraceContextAutoCloseableDispatcher.closeResource((AutoCloseable) () -> closed.set(true));
    assertTrue(closed.get());
    // A String is neither AutoCloseable nor an ExecutorService, so closeResource must throw rather
    // than ignore it.
    assertThrows(
        IllegalArgumentException.class,
        () -> TraceContextAutoCloseableDispatcher.closeResource("text"));
  }

  @Test
  public void closingExecutorWaitsForItsTasks() {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    AtomicBoolean ran = new AtomicBoolean();
    executor.execute(
        () -> {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
            // Returning here leaves ran false, so the later assertion fails if closing interrupts
            // this task instead of waiting for it.
            return;
          }
          ran.set(true);
        });
    TraceContextAutoCloseableDispatcher.closeResource(executor);
    assertTrue(executor.isTerminated());
    assertTrue(ran.get());
  }

  @Test
  public void interruptWhileClosingCancelsTasksAndKeepsFlag() throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    CountDownLatch started = new CountDownLatch(1);
    executor.execute(
        () -> {
          started.countDown();
          try {
            Thread.sleep(60_000);
          } catch (InterruptedException e) {
            // shutdownNow ends the task.
          }
        });
    // Waiting on the latch makes sure the task is already sleeping before the close begins.
    started.await();
    // With the flag already set, closeResource's wait is interrupted, and the test then expects
    // the sleeping task to be cancelled rather than waited on for a minute.
    Thread.currentThread().interrupt();
    TraceContextAutoCloseableDispatcher.closeResource(executor);
    assertTrue(executor.isTerminated());
    // Thread.interrupted also clears the flag, so the restored interrupt does not carry over into
    // later tests run on this thread.
    assertTrue(Thread.interrupted());
  }
}
