/*
 * Checks the first-launch unpacking of the manual. Launching the list screen starts
 * ManualExtractionService only while the KEY_MANUAL_EXTRACTED preference is unset. Running the
 * service with startCommand writes one visible recording with its audio and three Snapps, sets the
 * flag, and posts a notification whose content intent opens the recording in PlaybackActivity. A
 * second launch then starts no service. Last, StorageUtils.extractZip is checked on an archive
 * that has a file entry but no directory entry.
 */
package com.welbedex.snappcorder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.Snappcorder;
import com.welbedex.snappcorder.data.ScDbHandler;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.ui.activities.PlaybackActivity;
import com.welbedex.snappcorder.ui.activities.SnappcordingListActivity;
import com.welbedex.snappcorder.util.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
public class ManualExtractionServiceTest {

    /** The first start unpacks the manual once into a visible recording that can be opened. */
    @Test
    public void firstStartExtractsManual() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.device();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only create is needed, because the service is started from the list screen's creation.
        Robolectric.buildActivity(SnappcordingListActivity.class, launch).create();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ManualExtractionService.class.getName(), started.getComponent().getClassName());
        // Once startCommand with start id 1 returns, the unpacking is done, as the database checks
        // below rely on.
        Robolectric.buildIntentService(ManualExtractionService.class, started).create().startCommand(0, 1);

        Cursor rows = ScDbHandler.getInstance(app).fetchSnappcordings();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        Snappcording manual = ScDbHandler.snappcordingFromCursor(app, rows);
        assertEquals(Snappcorder.MANUAL_TITLE, manual.getTitle());
        assertTrue(new File(manual.getPath()).isFile());
        assertEquals(3, manual.getSnapps().size());
        // The manual's length is expected near 6800 ms, within 100 ms either way.
        assertEquals(6800, manual.getLength(), 100);
        // This flag is what stops later launches from starting the service again.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(Snappcorder.KEY_MANUAL_EXTRACTED, false));

        // The done notification opens the manual
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertEquals("Tap to open The Snappcorder Manual", shadowOf(done).getContentText());
        // Sending the pending intent starts PlaybackActivity with the manual's id.
        done.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(manual.getId(), open.getLongExtra(PlaybackActivity.EXTRA_SNAPPCORDING_ID, -1));

        // A later start leaves the service alone
        Robolectric.buildActivity(SnappcordingListActivity.class, launch).create();
        // null here means the preference set above was honoured on the second launch.
        assertNull(shadowOf(app).getNextStartedService());

        // An archive that lists no folders still unpacks into them
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("Snapps/Snapp_1.jpg"));
            out.write(1);
        }
        File into = new File(app.getCacheDir(), "into");
        // "into" does not exist beforehand, so extractZip must create both it and the Snapps
        // folder before writing the file.
        assertTrue(StorageUtils.extractZip(new ByteArrayInputStream(zip.toByteArray()), into.getPath()));
        assertTrue(new File(into, "Snapps/Snapp_1.jpg").isFile());
    }
}
