/*
 * Robolectric tests of the trial window on the list screen. One launches inside the trial and
 * clicks the create view, expecting RecordingActivity to be asked to start recording and no
 * snackbar to show. The other fixes Joda-Time's clock at each bound and just inside one, and reads
 * the create view's visibility each time.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.nispok.snackbar.SnackbarManager;
import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.Snappcorder;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
public class TrialTest {

    /**
     * Builds a new list activity from the launcher intent on every call, so each one reads the
     * clock as it is set at that moment.
     */
    private static View createView() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(SnappcordingListActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().get().findViewById(R.id.create_new_view);
    }

    @After
    public void systemClock() {
        // Returns Joda-Time to the system clock, so a fixed time set by trialBounds cannot carry
        // into other tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Installed today, the create view opens recording. */
    @Test
    public void createViewOpensRecordingInsideTrial() {
        Host.device();
        View create = createView();
        assertEquals(View.VISIBLE, create.getVisibility());
        create.performClick();
        Intent recording = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), recording.getComponent().getClassName());
        assertTrue(recording.getBooleanExtra("start_recording", false));
        assertNull(SnackbarManager.getCurrentSnackbar());
    }

    /** The trial runs strictly between install and install + 30 days: either bound counts as ended. */
    @Test
    public void trialBounds() {
        Host.device();
        long end = Snappcorder.EVAL_END.getMillis();
        // One millisecond before Snappcorder.EVAL_END is still inside the trial.
        DateTimeUtils.setCurrentMillisFixed(end - 1);
        assertEquals(View.VISIBLE, createView().getVisibility());
        DateTimeUtils.setCurrentMillisFixed(end);
        assertEquals(View.GONE, createView().getVisibility());
        // At EVAL_START itself the view is gone as well, so the start bound is excluded too.
        DateTimeUtils.setCurrentMillisFixed(Snappcorder.EVAL_START.getMillis());
        assertEquals(View.GONE, createView().getVisibility());
    }
}
