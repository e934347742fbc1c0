/*
 * Exercises the Snapp edit dialog opened by a long press on a gallery thumbnail, with Snapps at 0,
 * 2 and 4 s. Updating to a time another Snapp holds moves it to the next free millisecond. Text
 * with no digits is refused with a toast, and Delete needs a confirmation. The test then calls
 * Snapp.reposition and delete directly on a file. The snapps helper lists the folder's Snapp file
 * names in sorted order, so each step's outcome is checked on disk, not only in the gallery.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.Snapp;
import com.welbedex.snappcorder.data.Snappcording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
public class SnappEditTest {

    /** Long-press a thumbnail; Update to a taken time, a time with no digits, Delete. */
    @Test
    public void editSnapps() throws Exception {
        Snappcording sc = Playing.recording("Edit", 0, 2000, 4000);
        Gallery gallery = (Gallery) Playing.open(Playing.intent(sc)).findViewById(R.id.playback_gallery);

        // 4 s moved to 2 s, which is taken: it goes to 2.001 s
        MaterialDialog edit = longPress(gallery, 2);
        // Position 2 is the 4000 ms Snapp; the dialog titles it with its time.
        assertEquals("Snapp at 0:04", edit.getTitleView().getText().toString());
        ((EditText) edit.findViewById(R.id.timestamp)).setText("2000");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        Host.settle();
        assertEquals("Snapp moved to 0:02", ShadowToast.getTextOfLatestToast());
        // 2000 ms was taken, so the moved Snapp lands at 2001 ms. Its label reads 0:02 because
        // 2001 ms falls in second 2.
        assertArrayEquals(new String[] {"Snapp_0.jpg", "Snapp_2000.jpg", "Snapp_2001.jpg"}, snapps(sc));
        assertEquals("0:02", ((TextView) gallery.getChildAt(2).findViewById(R.id.title)).getText().toString());

        edit = longPress(gallery, 1);
        ((EditText) edit.findViewById(R.id.timestamp)).setText("soon");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        // The toast appears without a settle, so the refusal happens directly on the click.
        assertEquals("Invalid time", ShadowToast.getTextOfLatestToast());

        // The dialog's NEGATIVE action is Delete, which opens a confirmation dialog whose POSITIVE
        // action confirms. Position 1 is the 2000 ms Snapp.
        longPress(gallery, 1).getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.settle();
        assertEquals("Deleted Snapp at 0:02", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"Snapp_0.jpg", "Snapp_2001.jpg"}, snapps(sc));
        assertEquals(2, gallery.getAdapter().getCount());

        // A moved Snapp is where it went
        Snapp moved = new Snapp(new File(sc.getDir(), "Snapp_0.jpg"));
        // reposition returns true and updates the timestamp. The delete that follows removes the
        // moved file, so neither Snapp_0 nor Snapp_500 remains.
        assertTrue(moved.reposition(500));
        assertEquals(500, moved.getTimestamp());
        assertTrue(moved.delete());
        assertArrayEquals(new String[] {"Snapp_2001.jpg"}, snapps(sc));
    }

    private static MaterialDialog longPress(Gallery gallery, int position) {
        // A 1000 ms hold turns the touch into a long press, which opens the edit dialog.
        Playing.touch(gallery, position, 1000);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String[] snapps(Snappcording sc) {
        String[] names = new File(sc.getDir()).list((dir, name) -> name.startsWith("Snapp_"));
        // String order matches time order for these names, since Snapp_0 sorts before Snapp_2000
        // and Snapp_2001.
        Arrays.sort(names);
        return names;
    }
}
