/*
 * Renames a recording from the playback menu while it is playing. The new folder, audio file,
 * Snapp files, database row and screen title must all follow the cleaned title, and playback must
 * keep going without jumping back. A second rename uses a title that cleans to nothing and must
 * change nothing. The rename helper records the playback position before each rename, giving a
 * lower bound for the position afterwards.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.ScDbHandler;
import com.welbedex.snappcorder.data.Snappcording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
public class RenameTest {

    /** Rename from the playback menu while playing; a title that cleans to nothing. */
    @Test
    public void renameWhilePlaying() throws Exception {
        Snappcording sc = Playing.recording("Walk", 1000);
        File old = new File(sc.getDir());
        PlaybackActivity screen = Playing.open(Playing.intent(sc).putExtra(PlaybackActivity.EXTRA_START_PLAYING, true));
        // Lets playback run 2.2 s so the position is past zero when the first rename is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));

        long at = rename(screen, "Walk: day 2!");
        // "Walk: day 2!" is expected to clean to "Walk - day 2": the colon shows as " - " and the
        // "!" is dropped. The folder keeps its parent and only its name changes.
        File renamed = new File(old.getParentFile(), "Walk - day 2");
        assertFalse(old.exists());
        // The audio file takes the new title, while Snapp files keep their own names inside the
        // moved folder.
        assertTrue(new File(renamed, "Walk - day 2.m4a").isFile());
        assertTrue(new File(renamed, "Snapp_1000.jpg").isFile());
        Snappcording row = ScDbHandler.getInstance(RuntimeEnvironment.getApplication()).getSnappcording(sc.getId());
        assertEquals("Walk - day 2", row.getTitle());
        assertEquals(new File(renamed, "Walk - day 2.m4a").getPath(), row.getPath());
        assertEquals("Walk - day 2", screen.getTitle().toString());
        assertTrue(Playing.service.isPlaying());
        // A position no earlier than before the rename shows playback carried on rather than
        // restarting.
        assertTrue(Playing.service.getElapsed() >= at);

        // "?!" leaves no usable characters, so the title and folder must stay as they were.
        at = rename(screen, "?!");
        assertEquals("Walk - day 2", screen.getTitle().toString());
        assertTrue(renamed.isDirectory());
        assertTrue(Playing.service.getElapsed() >= at);
    }

    /** Renames through the menu; returns the position playback was at. */
    private static long rename(PlaybackActivity screen, String title) {
        // Read before the menu opens, so it bounds from below the position playback may have after
        // the rename.
        long at = Playing.service.getElapsed();
        shadowOf(screen).clickMenuItem(R.id.action_sc_rename);
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_input)).setText(title);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.settle();
        return at;
    }
}
