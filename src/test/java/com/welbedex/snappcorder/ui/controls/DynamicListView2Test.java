/*
 * Robolectric test of swipe-to-delete in the recordings list. Three saved recordings are shown;
 * one is swiped and then undone, and another is swiped and left. Pausing the screen must then
 * remove the left one's folder and database row while keeping the undone one. Rows are found by
 * their title among the views on screen, and swipes and taps are sent as MotionEvents through the
 * activity, so the list receives them as a finger would.
 */
package com.welbedex.snappcorder.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.ScDbHandler;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.ui.activities.SnappcordingListActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class, qualifiers = "w360dp-h640dp")
public class DynamicListView2Test {

    /**
     * Set by the test before any touch, since touch() dispatches through it.
     */
    private SnappcordingListActivity activity;

    /** A swiped row shows its undo; undo keeps it, leaving the screen deletes a swiped one. */
    @Test
    public void swipedRowIsDeletedOnLeavingUnlessUndone() throws Exception {
        Host.device();
        Snappcording one = Host.saved("One", 1000, false);
        Snappcording two = Host.saved("Two", 2000, false);
        Host.saved("Three", 3000, false);
        ActivityController<SnappcordingListActivity> screen =
                Robolectric.buildActivity(SnappcordingListActivity.class).setup();
        activity = screen.get();
        Host.settle();
        DynamicListView2 list = (DynamicListView2) activity.findViewById(R.id.snappcording_list);
        // All three rows must be laid out as children for row() to find them.
        assertEquals(3, list.getChildCount());

        swipe(row(list, "One"));
        View undo = row(list, "One").findViewById(R.id.undo);
        assertTrue(undo.isShown());
        tap(undo);
        assertFalse(row(list, "One").findViewById(R.id.undo).isShown());

        swipe(row(list, "Two"));
        assertTrue(row(list, "Two").findViewById(R.id.undo).isShown());
        // Pausing the screen is what must carry out the pending delete of Two.
        screen.pause();
        Host.settle();
        ScDbHandler db = ScDbHandler.getInstance(activity);
        assertFalse(new File(two.getDir()).exists());
        assertNull(db.getSnappcording(two.getId()));
        // One was undone, so its folder must remain, and the adapter keeps two of the three.
        assertTrue(new File(one.getDir()).exists());
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Scans only the children on screen, so a row scrolled out of view is reported missing by an
     * AssertionError.
     */
    private View row(DynamicListView2 list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.sc_title);
            if (title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** A finger across the row, left to right, then a short wait for the animation. */
    private void swipe(View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, y);
        for (int i = 1; i <= 10; i++) {
            touch(t, t + i * 10, MotionEvent.ACTION_MOVE, at[0] + 10 + i * row.getWidth() / 10f, y);
        }
        touch(t, t + 110, MotionEvent.ACTION_UP, at[0] + row.getWidth(), y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // 5 px in from the view's top-left corner, so the tap lands on the view.
        touch(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        touch(t, t + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private void touch(long down, long time, int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(down, time, action, x, y, 0);
        activity.dispatchTouchEvent(ev);
        // Each event is recycled once dispatched, since obtain() takes it from a pool.
        ev.recycle();
    }
}
