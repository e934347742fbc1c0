/*
 * Checks RecordingService's record, pause and insertion-time logic on Robolectric's clock. Without
 * the microphone feature, record fails with a toast. With it, getSnappInsertionTime counts only
 * the time spent recording and stays fixed while paused. For example, 5000 recorded, 3000 paused,
 * 2000 recorded, 4000 paused and 1000 recorded gives 5000+2000+1000 = 8000, leaving out the 7000
 * paused.
 */
package com.welbedex.snappcorder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.stubs.MicrophoneStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The service runs on the host's clock, as the microphone stand-in does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class, shadows = MicrophoneStandIn.class,
        instrumentedPackages = "com.welbedex.snappcorder.services")
public class RecordingServiceTest {

    /**
     * No microphone, no recording, and nothing for the back dialog's Discard; the insertion time
     * is frozen while paused and leaves paused time out.
     */
    @Test
    public void insertionTimeLeavesOutPausedTime() {
        Application app = RuntimeEnvironment.getApplication();
        Host.device();
        RecordingService noMic = Robolectric.buildService(RecordingService.class).create().get();
        // Without the feature, record returns false and shows toast_no_mic.
        assertFalse(noMic.record());
        assertEquals(app.getString(R.string.toast_no_mic), ShadowToast.getTextOfLatestToast());
        // discard on a service that never recorded must simply return.
        noMic.discard();

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
        // Before any recording the insertion time is 0.
        assertEquals(0, service.getSnappInsertionTime());
        assertTrue(service.record());
        advance(5000);
        assertTrue(service.pause());
        advance(3000);
        // The 3000 ms spent paused adds nothing.
        assertEquals(5000, service.getSnappInsertionTime());
        assertTrue(service.record());
        advance(2000);
        assertEquals(7000, service.getSnappInsertionTime());
        assertTrue(service.pause());
        advance(4000);
        assertTrue(service.record());
        advance(1000);
        // 8000 rather than 15000, since both pauses, 3000 and 4000, are left out.
        assertEquals(8000, service.getSnappInsertionTime());
        service.discard(false);
    }

    /**
     * Moves Robolectric's system clock, the one the service and the microphone shadow read.
     */
    private static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }
}
