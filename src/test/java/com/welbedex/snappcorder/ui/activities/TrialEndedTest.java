/*
 * Robolectric test of the list screen once the trial is over, using an app class whose install
 * time is 31 days back. It checks that the create view is gone and that the eval-ended snackbar
 * shows and stays until its action is clicked. It then checks that a fresh launch shows no
 * snackbar again.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = TrialEndedTest.InstalledLongAgo.class)
public class TrialEndedTest {

    public static class InstalledLongAgo extends InstalledApp {
        @Override
        protected long installTime() {
            // 31 days back, one day past the 30-day trial whose bounds TrialTest checks.
            return System.currentTimeMillis() - 31 * DateUtils.DAY_IN_MILLIS;
        }
    }

    /**
     * Launches a new list activity from the launcher intent on each call and returns its decor
     * view, where the snackbar's views are looked up.
     */
    private static View listScreen() {
        Application app = RuntimeEnvironment.getApplication();
        View decor = Robolectric.buildActivity(SnappcordingListActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().get().getWindow().getDecorView();
        // Runs the main looper's pending work, so the snackbar is in place before the caller looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        return decor;
    }

    /** Installed 31 days ago, no create view and the eval-ended snackbar until OK. */
    @Test
    public void trialEndedHidesCreateView() {
        Host.device();
        View decor = listScreen();
        assertEquals(View.GONE, decor.findViewById(R.id.create_new_view).getVisibility());
        TextView text = (TextView) decor.findViewById(R.id.sb__text);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.eval_ended), text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());

        // Still there later, gone after OK, and not shown again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        decor.findViewById(R.id.sb__action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(decor.findViewById(R.id.sb__text));
        // A second launch finds no snackbar text, so the dismissal outlasts the first activity.
        assertNull(listScreen().findViewById(R.id.sb__text));
    }
}
