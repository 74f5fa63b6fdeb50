/*
 * Replaces SystemClock.sleep by thread: on the main looper's thread it keeps Robolectric's
 * paused-clock behaviour, and every other thread really blocks for the given time.
 */
package host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's SystemClock.sleep as a device has it on threads other than the main one: the thread waits.
 * Robolectric's paused clock only moves its time on, so a polling thread (the video player's) spins and
 * floods the main looper, which then may never run idle.
 */
@Implements(SystemClock.class)
public class RealSleep extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so code up the calling thread's stack can still see
			// the interrupt and stop.
			Thread.currentThread().interrupt();
		}
	}
}
