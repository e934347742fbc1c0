/*
 * Covers the three ways to delete recordings, each ending in the same MaterialDialog confirmation.
 * The first path deletes the manual from the playback screen's menu, which closes the screen and
 * removes its folder and row. The second uses a list row's overflow popup. The last uses the
 * list's multi-select action mode. The recordings are saved a few milliseconds apart so the list
 * shows them newest first. Each deletion is confirmed through confirm, and Host.settle lets the
 * screen refresh before counts are read.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.Snappcorder;
import com.welbedex.snappcorder.data.ScDbHandler;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.services.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
public class DeleteRecordingsTest {

    /**
     * The first idle lets the dialog appear, the click confirms it, and the second idle runs the
     * deletion and the toast posted by the click.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delete from the playback menu, from a row's overflow and from multi-select. */
    @Test
    public void deleteRecordings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Snappcording manual = Playing.recording(Snappcorder.MANUAL_TITLE, 1000, 3000, 5000);
        // The 2 ms sleep gives each recording a later time, so Note, saved last, is the top row.
        for (String title : new String[]{"Walk", "Talk", "Song", "Note"}) {
            Host.saved(title, 1000, false);
            Thread.sleep(2);
        }

        // Playback menu -> Delete, confirmed: the screen closes
        PlaybackService service = Host.bind(PlaybackService.class);
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class,
                new Intent(app, PlaybackActivity.class)
                        .putExtra(PlaybackActivity.EXTRA_SNAPPCORDING_ID, manual.getId())).setup().get();
        Host.settle();
        shadowOf(playback).clickMenuItem(R.id.action_sc_delete);
        confirm();
        assertEquals("Deleted " + Snappcorder.MANUAL_TITLE, ShadowToast.getTextOfLatestToast());
        assertTrue(playback.isFinishing());
        // Both the recording's folder and its database row must be gone.
        assertFalse(new File(manual.getDir()).exists());
        assertNull(ScDbHandler.getInstance(app).getSnappcording(manual.getId()));

        // Row overflow -> Delete, confirmed
        SnappcordingListActivity activity = Robolectric.buildActivity(SnappcordingListActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Host.settle();
        ListView list = (ListView) activity.findViewById(R.id.snappcording_list);
        // Four rows remain now that the manual is gone.
        assertEquals(4, list.getChildCount());
        assertEquals("Note", ((TextView) list.getChildAt(0).findViewById(R.id.sc_title)).getText());
        list.getChildAt(0).findViewById(R.id.sc_overflow).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_sc_delete, 0);
        confirm();
        assertEquals("Deleted Note", ShadowToast.getTextOfLatestToast());
        Host.settle();
        // After Note goes, the list holds Song, Talk and Walk in that order.
        assertEquals(3, list.getAdapter().getCount());

        // Multi-select: select all, invert (nothing left, the bar closes), then one row inverted
        list.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(activity, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("All selected", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getCheckedItemCount());
        mode.getMenu().performIdentifierAction(R.id.action_select_inverse, 0);
        // Inverting a full selection leaves nothing checked, and with nothing checked the mode
        // closes and the field is null.
        assertEquals(0, list.getCheckedItemCount());
        assertNull(ReflectionHelpers.getField(activity, "mActionMode"));

        list.setItemChecked(0, true);
        mode = ReflectionHelpers.getField(activity, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_select_inverse, 0);
        // Only Song, row 0, was checked, so inverting checks Talk and Walk.
        assertEquals(2, list.getCheckedItemCount());
        mode.getMenu().performIdentifierAction(R.id.action_sc_delete, 0);
        confirm();
        assertEquals("Deleted 2 Snappcordings", ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Song", ((TextView) list.getChildAt(0).findViewById(R.id.sc_title)).getText());
        // Every recording's folder sits under the same parent as the manual's folder.
        File base = new File(manual.getDir()).getParentFile();
        assertTrue(new File(base, "Song").exists());
        assertFalse(new File(base, "Walk").exists());
        assertFalse(new File(base, "Talk").exists());
    }
}
