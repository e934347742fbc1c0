/*
 * Robolectric test of the recordings list launched from the app's launcher intent. It saves three
 * recordings and checks that the adapter holds two of them, newest first. It rebinds a row and
 * reads its title, its date-and-length line and its background image, then taps the first shown
 * row and checks the PlaybackActivity intent that this starts.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.Snappcording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class, qualifiers = "w360dp-h640dp")
public class SnappcordingListActivityTest {

    /**
     * The launcher lists saved recordings newest first, leaves out a hidden one, a row
     * recycled before its Snapps are read shows only its new recording, and a row opens it.
     */
    @Test
    public void launcherListsSavedRecordings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playing.recording("Park", 1000);
        // Advances the main looper's clock a second between Park and Walk, so the two are made at
        // different times and Walk, the later one, sits at position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Snappcording walk = Host.saved("Walk", 65000, false);
        // This third recording, made with the flag true, is the one the list must leave out, which
        // is why the adapter counts two.
        Host.saved("Unsaved take", 1000, true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SnappcordingListActivity activity =
                Robolectric.buildActivity(SnappcordingListActivity.class, launch).setup().get();
        Host.settle();

        ListView list = (ListView) activity.findViewById(R.id.snappcording_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // The row is first bound to position 1 (Park) and at once reused for position 0 before
        // anything settles, so nothing Park's binding still has pending may show on it; the null
        // background image checks that.
        View row = adapter.getView(1, null, list);
        adapter.getView(0, row, list);
        Host.settle();
        assertEquals("Walk", ((TextView) row.findViewById(R.id.sc_title)).getText().toString());
        String details = ((TextView) row.findViewById(R.id.sc_details)).getText().toString();
        // The 65000 ms length reads as "1 min 5 secs", after a date written as a three-letter
        // month, a one- or two-digit day and a four-digit year.
        assertTrue(details, details.matches("\\w{3} \\d{1,2}, \\d{4} \\| 1 min 5 secs"));
        assertNull(((ImageView) row.findViewById(R.id.image_bg)).getDrawable());

        // A tap on the row, past its buttons, opens the recording
        View shown = list.getChildAt(0);
        int[] at = new int[2];
        shown.getLocationInWindow(at);
        // 40 px in from the row's left edge and halfway down its height.
        float x = at[0] + 40, y = at[1] + shown.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent playback = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the check.
        assertEquals(walk.getId(), playback.getLongExtra("snappcording_id", -1));
    }
}
