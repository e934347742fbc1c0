/*
 * Checks the rules playback depends on, using a recording whose Snapps sit at 1000, 2999 and 4000
 * ms. First, dragging the seek bar to a second must select the gallery Snapp whose whole second
 * holds it. Then stray files are dropped into the folder to show which names getSnapps accepts and
 * how it orders them. Last, TimeSpan's short and long formats are checked. The seek checks run
 * before the extra files exist, so gallery positions count only the three original Snapps.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Gallery;
import android.widget.SeekBar;

import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.Snapp;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.util.TimeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
public class PlaybackRulesTest {

    /** The rules playback rests on: whole-second Snapp match, Snapp names, TimeSpan formats. */
    @Test
    public void playbackRules() throws Exception {
        // A Snapp matches every position in its whole second, and none other; position 0 is the first Snapp
        Snappcording sc = Playing.recording("Rules", 1000, 2999, 4000);
        PlaybackActivity screen = Playing.open(Playing.intent(sc));
        Gallery gallery = (Gallery) screen.findViewById(R.id.playback_gallery);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seek_bar);
        // Each pair is a dragged-to second and the expected gallery position. At 2 s the 2999 ms
        // Snapp (position 1) matches. At 3 s no Snapp's second matches, so the selection stays at
        // 1. At 4 s the 4000 ms Snapp gives 2. Back at 0 s the first Snapp is selected, even
        // though it sits at 1 s.
        int[][] secondToSelection = {{2, 1}, {3, 1}, {4, 2}, {0, 0}};
        for (int[] step : secondToSelection) {
            Playing.drag(bar, step[0]);
            assertEquals("at " + step[0] + " s", step[1], gallery.getSelectedItemPosition());
        }

        // Upper-case extensions count; other names in the folder, and numbers past an int, are skipped
        File dir = new File(sc.getDir());
        // Only Snapp_20.PNG and Snapp_7.JPeG should be accepted. The others have no digits, the
        // wrong extension, the wrong prefix, a trailing suffix, or a number too large for an int.
        for (String name : new String[] {"Snapp_20.PNG", "Snapp_7.JPeG", "Snapp_.jpg", "Snapp_5.gif", "snapshot.jpg",
                "Snapp_9.jpg.bak", "Snapp_9999999999.jpg"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        List<Snapp> snapps = sc.getSnapps();
        long[] times = new long[snapps.size()];
        for (int i = 0; i < times.length; i++) times[i] = snapps.get(i).getTimestamp();
        // Order is numeric by timestamp: 7 and 20 come before 1000, where a string sort of the
        // names would put Snapp_1000 first.
        assertEquals("[7, 20, 1000, 2999, 4000]", java.util.Arrays.toString(times));
        // The extension is given as ".JPG" but the expected name has it in lower case.
        assertEquals("Snapp_42.jpg", Snapp.formatName(42, ".JPG"));

        // 999 ms shows as 0:00, so milliseconds are truncated, not rounded. The hour field appears
        // only when there are hours: 65 s gives 1:05, while 3725 s gives 1:02:05.
        assertEquals("0:00", TimeSpan.fromMilliseconds(999).toString());
        assertEquals("1:05", TimeSpan.fromMilliseconds(65000).toString());
        assertEquals("1:02:05", TimeSpan.fromSeconds(3725).toString());
        // Long form uses singular units for 1 and leaves out zero parts, as in "2 hrs". A zero
        // span still reads "0 secs".
        assertEquals("1 hr 2 mins 5 secs", TimeSpan.fromSeconds(3725).toLongString());
        assertEquals("1 min 1 sec", TimeSpan.fromSeconds(61).toLongString());
        assertEquals("2 hrs", TimeSpan.fromSeconds(7200).toLongString());
        assertEquals("0 secs", TimeSpan.fromMilliseconds(0).toLongString());
    }
}
