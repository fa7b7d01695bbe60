// Host part for running on this machine (Robolectric shadow): SystemClock.sleep really sleeps, as
// on a device, and moves Robolectric's clock by the same time. The app's worker threads count
// loop passes as timeouts.
package com.jalderel.WJdiagPro;

import android.os.SystemClock;
import java.time.Duration;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            // An interrupt cuts this sleep short, unlike Android's SystemClock.sleep, which waits
            // out the whole time.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }
}
