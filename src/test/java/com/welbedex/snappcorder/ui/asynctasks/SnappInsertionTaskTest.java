/*
 * Robolectric test of inserting a gallery image into a running recording. It binds the recording
 * service, opens RecordingActivity already recording, and then twice taps insert, answers the
 * GET_CONTENT request through the gallery content provider and returns to the screen. A PNG must
 * be copied byte for byte into the recording's folder, named after its insertion time, and raise
 * the Snapp count. A text file must leave the folder and the count as they were. Native graphics
 * mode lets Bitmap.compress write a real PNG.
 */
package com.welbedex.snappcorder.ui.asynctasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.services.RecordingService;
import com.welbedex.snappcorder.stubs.GalleryStandIn;
import com.welbedex.snappcorder.stubs.MicrophoneStandIn;
import com.welbedex.snappcorder.ui.activities.RecordingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** The services run on the host's clock, as the microphone stand-in does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class, shadows = MicrophoneStandIn.class,
        instrumentedPackages = "com.welbedex.snappcorder.services")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnappInsertionTaskTest {

    /** A PNG picked in the gallery becomes Snapp_<t>.png and counts; a text file is refused. */
    @Test
    public void insertFromGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.device();
        GalleryStandIn gallery = GalleryStandIn.install();
        // The device is made to report a microphone before the activity starts recording.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        RecordingService service = Host.bind(RecordingService.class);
        ActivityController<RecordingActivity> recording = Robolectric.buildActivity(RecordingActivity.class,
                new Intent(app, RecordingActivity.class).putExtra(RecordingActivity.EXTRA_START_RECORDING, true)).setup();
        // The recording's own folder, where inserted Snapps are expected to land.
        File folder = new File(service.getSnappcording().getDir());

        File png = new File(app.getCacheDir(), "sunset.png");
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 1.5 s on the clock, which the toast shows as 0:01, in whole seconds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        // Read before the pick, this is the time the copied file is named after.
        long time = service.getSnappInsertionTime();
        pickAndReturn(recording, gallery, png);
        assertArrayEquals(Files.readAllBytes(png.toPath()),
                Files.readAllBytes(new File(folder, "Snapp_" + time + ".png").toPath()));
        assertEquals("Inserted Snapp at 0:01", ShadowToast.getTextOfLatestToast());
        assertEquals("1 Snapp", ((TextView) recording.get().findViewById(R.id.sc_snapp_count)).getText().toString());
        assertNotNull(((ImageView) recording.get().findViewById(R.id.current_snapp)).getDrawable());

        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "Not a picture".getBytes());
        // Counted before the refused pick, so the check below proves that no file was added.
        int files = folder.list().length;
        pickAndReturn(recording, gallery, notes);
        assertEquals(app.getString(R.string.toast_insertion_incompatible), ShadowToast.getTextOfLatestToast());
        assertEquals(files, folder.list().length);
        assertEquals("1 Snapp", ((TextView) recording.get().findViewById(R.id.sc_snapp_count)).getText().toString());
        service.discard(false);
    }

    /** Taps insert, picks the file in the gallery and comes back to the recording screen. */
    private static void pickAndReturn(ActivityController<RecordingActivity> recording, GalleryStandIn gallery, File file) {
        // The click must start an activity for a result, and that request is what the returned
        // result is matched to.
        recording.get().findViewById(R.id.recording_insert_image).performClick();
        Intent request = shadowOf(recording.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // Takes the activity through pause and stop, as when the gallery covers it, then delivers
        // the result before resume, the order Android uses when coming back.
        recording.pause().stop().restart();
        shadowOf(recording.get()).receiveResult(request, Activity.RESULT_OK, gallery.pick(file));
        recording.resume();
        Host.settle();
    }
}
