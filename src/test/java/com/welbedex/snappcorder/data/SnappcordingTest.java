/*
 * Checks Snappcording titles and the files that follow them. A recording made before Host.device
 * still answers getSnapps, rename and delete without failing. After Host.device, the default
 * titles take a four-digit number, and cleaned titles replace colons and drop marks. Renaming or
 * saving under a new title moves the folder and its Snapps, renames the audio file, and updates
 * the stored row.
 */
package com.welbedex.snappcorder.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
public class SnappcordingTest {

    /**
     * Titles: the id-based default, sterilizeTitle's cleaning (dots alone name no folder), rename and
     * a saved new title moving folder and audio file; a recording made without storage.
     */
    @Test
    public void titles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Snappcording unmounted = new Snappcording(app);
        assertTrue(unmounted.getSnapps().isEmpty());
        assertTrue(unmounted.rename("Away"));
        assertTrue(unmounted.delete());

        Host.device();
        Snappcording first = new Snappcording(app);
        // Each new Snappcording in this test takes the next number, giving 0002, then 0003 and
        // 0004 below.
        assertEquals("Snappcording 0002", first.getTitle());
        first.setTitle("Talk: notes!");
        // The colon becomes " - " and the exclamation mark is dropped.
        assertEquals("Talk - notes", first.getTitle());
        first.setTitle("?!");
        // A title that cleans to nothing leaves the current title in place.
        assertEquals("Talk - notes", first.getTitle());
        assertEquals("Snappcording 0003", new Snappcording(app, "?!").getTitle());
        // Two dots alone name no folder, so the default title is used.
        assertEquals("Snappcording 0004", new Snappcording(app, "..").getTitle());

        Snappcording walk = new Snappcording(app, "Walk");
        File oldDir = new File(walk.getDir());
        assertTrue(new File(walk.getPath()).createNewFile());
        assertTrue(new File(oldDir, "Snapp_10.jpg").createNewFile());
        // rename moves the folder with its Snapp files, names the audio after the title, and
        // removes the old folder.
        assertTrue(walk.rename("Evening: walk"));
        File audio = new File(oldDir.getParentFile(), "Evening - walk/Evening - walk.m4a");
        assertTrue(audio.isFile());
        assertTrue(new File(audio.getParentFile(), "Snapp_10.jpg").isFile());
        assertFalse(oldDir.exists());
        Snappcording stored = ScDbHandler.getInstance(app).getSnappcording(walk.getId());
        assertEquals("Evening - walk", stored.getTitle());
        assertEquals(audio.getPath(), stored.getPath());

        // setTitle followed by save moves the folder and audio the same way, and the stored path
        // follows.
        walk.setTitle("Night walk");
        assertTrue(walk.save());
        File night = new File(oldDir.getParentFile(), "Night walk/Night walk.m4a");
        assertTrue(night.isFile());
        assertEquals(night.getPath(), ScDbHandler.getInstance(app).getSnappcording(walk.getId()).getPath());
    }
}
