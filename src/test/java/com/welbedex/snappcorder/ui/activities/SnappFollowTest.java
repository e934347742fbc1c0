/*
 * Checks that the gallery and the full-screen image follow the playback position for Snapps at 0,
 * 2 and 4 s. It covers playing, the next and previous buttons, and a tap on the centred thumbnail,
 * which seeks the service to that Snapp's exact time. A recording with one Snapp must hide the
 * gallery and still show the image full screen. Last, a BitmapTask fade-out on that view must end
 * fully opaque. Native graphics are used so decoded bitmaps can be compared pixel by pixel in
 * shows.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.Snapp;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.ui.asynctasks.BitmapTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnappFollowTest {

    /** Gallery and full-screen Snapp follow playback; next, prev, a tap on the centred one; fades. */
    @Test
    public void snappsFollowPlayback() throws Exception {
        Snappcording sc = Playing.recording("Tour", 0, 2000, 4000);
        PlaybackActivity screen = Playing.open(Playing.intent(sc));
        Gallery gallery = (Gallery) screen.findViewById(R.id.playback_gallery);
        ImageView full = (ImageView) screen.findViewById(R.id.activity_bg_view);
        TextView elapsed = (TextView) screen.findViewById(R.id.sc_elapsed);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.gallery_container).getVisibility());
        assertEquals(3, gallery.getChildCount());
        // Titles run 0:00, 0:02, 0:04, built here as "0:0" plus 2 × i.
        for (int i = 0; i < 3; i++) {
            assertEquals("0:0" + 2 * i, ((TextView) gallery.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertTrue(shows(full, sc, 0));

        // Played to 2.5 s, the service's next tick (its own timer, once a second) brings the 2 s Snapp
        screen.findViewById(R.id.playback_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Polls up to 50 times, sleeping 100 ms in real time and idling the looper, until the
        // elapsed label reads 0:02.
        for (int i = 0; i < 50 && !elapsed.getText().toString().equals("0:02"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen.findViewById(R.id.playback_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After pausing at about 2.5 s, the 2000 ms Snapp at position 1 is selected and shown full
        // screen.
        assertEquals(1, gallery.getSelectedItemPosition());
        assertTrue(shows(full, sc, 2000));

        screen.findViewById(R.id.next_snapp).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, gallery.getSelectedItemPosition());
        assertTrue(shows(full, sc, 4000));
        // A 50 ms hold is a tap, not a long press. On the centred thumbnail it seeks to its exact
        // 4000 ms, not to a rounded second.
        Playing.touch(gallery, 2, 50);
        assertEquals(4000, Playing.service.getElapsed());
        assertEquals("0:04", elapsed.getText().toString());
        // Prev steps back one Snapp from position 2, to the 2000 ms one.
        screen.findViewById(R.id.prev_snapp).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, gallery.getSelectedItemPosition());
        assertTrue(shows(full, sc, 2000));

        // One Snapp: full screen, no gallery
        Snappcording solo = Playing.recording("Solo", 3000);
        // Playing.open binds a new service, so Playing.service now refers to this recording's
        // playback.
        screen = Playing.open(Playing.intent(solo));
        // With a single Snapp the gallery container is GONE, while the full-screen view still
        // shows that Snapp.
        assertEquals(View.GONE, screen.findViewById(R.id.gallery_container).getVisibility());
        ImageView soloView = (ImageView) screen.findViewById(R.id.activity_bg_view);
        assertTrue(shows(soloView, solo, 3000));

        // An image that fades out with no fade-in after it still shows
        new BitmapTask(new File(solo.getDir(), "Snapp_3000.jpg").getPath(), soloView, 100, 0, false, true, false).execute();
        // The loop treats a null tag on the view as the task being done. It waits up to 20 rounds
        // of 20 ms real sleep plus 100 ms of looper time.
        for (int i = 0; i < 20 && soloView.getTag() != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Delta 0: the view must be exactly fully opaque, not merely close to it.
        assertEquals(1f, soloView.getAlpha(), 0);
    }

    /**
     * True only if the view holds a BitmapDrawable whose pixels equal the Snapp file decoded
     * again. An empty or non-bitmap drawable gives false.
     */
    private static boolean shows(ImageView view, Snappcording sc, long time) {
        String snapp = new File(sc.getDir(), Snapp.formatName(time, ".jpg")).getPath();
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(snapp));
    }
}
