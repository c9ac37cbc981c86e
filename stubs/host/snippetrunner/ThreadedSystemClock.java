/*
 * Part of the snippet-runner stand-in: Robolectric's paused clock, except that SystemClock.sleep
 * off the main thread waits, as on a device, until the clock that the main thread drives has
 * moved on by the given time.
 */
package snippetrunner;

import android.os.Looper;
import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ThreadedSystemClock extends ShadowPausedSystemClock {
  @Implementation
  protected static void sleep(long millis) {
    if (Looper.getMainLooper().isCurrentThread()) {
      ShadowPausedSystemClock.sleep(millis);
      return;
    }
    long wakeAt = SystemClock.uptimeMillis() + millis;
    while (SystemClock.uptimeMillis() < wakeAt) {
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
}
