/*
 * These Robolectric tests cover taking a photo during a recording. The recording screen launches
 * ViewfinderActivity with the recording's folder. The shutter then opens SnappPreviewActivity,
 * whose Discard or Save button sets a result code, and the test hands that result back to the
 * viewfinder by hand. The helpers shoot, preview, surfaceUp and tap drive one shared
 * ViewfinderActivity controller, and shoot announces the surface itself before pressing the
 * shutter. A second test maps touch points into the camera's -1000..1000 focus space, and checks
 * how SnappHost picks a picture size from a list of sizes.
 */
package com.welbedex.snappcorder.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.services.RecordingService;
import com.welbedex.snappcorder.stubs.CameraStandIn;
import com.welbedex.snappcorder.ui.activities.RecordingActivity;
import com.welbedex.snappcorder.ui.activities.SnappPreviewActivity;
import com.welbedex.snappcorder.ui.activities.ViewfinderActivity;
import com.welbedex.snappcorder.ui.fragments.ViewfinderFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * CameraStandIn is registered as a shadow so Camera calls reach it. NATIVE graphics lets
 * BitmapFactory decode the real JPEG bytes, so the width check on the saved shot sees actual
 * pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class, shadows = CameraStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /**
     * Set afresh before each test, because Robolectric gives each test its own application.
     */
    private Application app;

    /**
     * Runs before every test, so each test starts with Host.device and CameraStandIn.install
     * already applied.
     */
    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        Host.device();
        CameraStandIn.install();
    }

    /** Capture from a recording, Discard deletes the shot, Insert keeps it and it counts. */
    @Test
    public void captureFromRecording() throws Exception {
        // The microphone feature must be on before the service records; RecordingServiceTest shows
        // that record() fails and shows a toast without it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        RecordingService service = Host.bind(RecordingService.class);
        // EXTRA_START_RECORDING makes the screen start recording during setup, which the
        // isRecording check on the next line depends on.
        ActivityController<RecordingActivity> recording = Robolectric.buildActivity(RecordingActivity.class,
                new Intent(app, RecordingActivity.class).putExtra(RecordingActivity.EXTRA_START_RECORDING, true)).setup();
        assertTrue(service.isRecording());

        recording.get().findViewById(R.id.recording_capture_image).performClick();
        Intent capture = shadowOf(recording.get()).getNextStartedActivity();
        // The recording screen is paused and stopped, as it would be once the viewfinder covers
        // it; it is restarted at the end to read the Snapp count.
        recording.pause().stop();
        String folder = service.getSnappcording().getDir();
        // A default of -1 tells a missing extra apart from a real insertion time, which is never
        // negative.
        long time = capture.getLongExtra(RecordingActivity.EXTRA_INSERTION_TIME, -1);
        assertEquals(ViewfinderActivity.class.getName(), capture.getComponent().getClassName());
        // photo_path carries the recording's folder, not a file name; the viewfinder picks the
        // file name inside it.
        assertEquals(folder, capture.getStringExtra("photo_path"));
        assertTrue(time >= 0);
        // A Snapp already holds that time, so the shot takes the next millisecond
        try (FileOutputStream out = new FileOutputStream(new File(folder, "Snapp_" + time + ".jpg"))) {
            out.write(1);
        }
        // For example, with an insertion time of 4200, the file Snapp_4200.jpg already exists, so
        // the shot is expected as Snapp_4201.jpg.
        File shot = new File(folder, "Snapp_" + (time + 1) + ".jpg");

        ActivityController<ViewfinderActivity> finder = Robolectric.buildActivity(ViewfinderActivity.class, capture).setup();
        Intent preview = shoot(finder);
        assertEquals(shot.getPath(), preview.getStringExtra("photo_path"));
        Bitmap jpeg = BitmapFactory.decodeByteArray(Files.readAllBytes(shot.toPath()), 0, (int) shot.length());
        assertEquals(800, jpeg.getWidth()); // the camera's largest; none reaches 1600x1200

        // Discard returns RESULT_CANCELED and removes the file. Robolectric does not route the
        // result back, so receiveResult feeds it to the viewfinder, which stays open for another
        // shot.
        assertEquals(Activity.RESULT_CANCELED, preview(preview, R.id.image_preview_discard));
        assertFalse(shot.exists());
        shadowOf(finder.get()).receiveResult(preview, Activity.RESULT_CANCELED, null);
        assertFalse(finder.get().isFinishing());

        // shoot left the viewfinder paused, so it must be resumed before the second shot.
        finder.resume();
        preview = shoot(finder);
        // Save returns RESULT_OK; once that result is delivered, the viewfinder finishes and the
        // file stays.
        assertEquals(Activity.RESULT_OK, preview(preview, R.id.image_preview_save));
        shadowOf(finder.get()).receiveResult(preview, Activity.RESULT_OK, null);
        assertTrue(finder.get().isFinishing());
        assertTrue(shot.exists());

        recording.restart().resume();
        Host.settle();
        // Two Snapps: the one-byte file written by hand and the saved shot.
        assertEquals("2 Snapps", ((TextView) recording.get().findViewById(R.id.sc_snapp_count)).getText().toString());
    }

    /** ViewfinderFragment's tap-to-focus area and mode, and SnappHost's picture size. */
    @Test
    public void focusAreaAndPictureSize() throws Exception {
        // photo_path points at the cache directory because this test never takes a photo.
        ActivityController<ViewfinderActivity> finder = Robolectric.buildActivity(ViewfinderActivity.class,
                new Intent(app, ViewfinderActivity.class).putExtra("photo_path", app.getCacheDir().getPath())).setup();
        ViewfinderFragment fragment = surfaceUp(finder);
        View preview = fragment.getCameraView().getPreviewSurface();
        Camera camera = fragment.getCamera();

        // The tap at (5,5) gives a 200-pixel box held inside the top-left corner. x maps as
        // x*2000/width-1000 with integer division, so a 400-pixel-wide preview gives right =
        // 200*2000/400-1000 = 0.
        assertEquals(new Rect(-1000, -1000, 200 * 2000 / preview.getWidth() - 1000, 200 * 2000 / preview.getHeight() - 1000),
                tap(preview, camera, 5, 5));
        // A tap on the last pixel pushes the box against the far edges, so its right and bottom
        // sit at exactly 1000.
        Rect corner = tap(preview, camera, preview.getWidth() - 1, preview.getHeight() - 1);
        assertEquals(1000, corner.right);
        assertEquals(1000, corner.bottom);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        assertTrue(((ShadowCamera) Shadow.extract(camera)).hasRequestedAutoFocus());
        // A camera that focuses in macro mode only is focused in it
        Camera.Parameters macro = camera.getParameters();
        shadowOf(macro).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_MACRO);
        camera.setParameters(macro);
        tap(preview, camera, 50, 50);
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, camera.getParameters().getFocusMode());

        Camera.Parameters parameters = camera.getParameters();
        // "picture-size-values" is the raw key behind getSupportedPictureSizes, so setting it
        // replaces the list of supported sizes.
        parameters.set("picture-size-values", "2048x1536,640x480,1920x1080,1600x1200");
        // 1600x1200 is listed, so it wins over the larger 2048x1536; in the second list it is
        // missing, and the largest entry, 1920x1080, is chosen.
        Camera.Size size = new SnappHost(app, "/tmp", 0).getPictureSize(null, parameters);
        assertEquals("1600x1200", size.width + "x" + size.height);
        parameters.set("picture-size-values", "1280x960,1920x1080,640x480");
        size = new SnappHost(app, "/tmp", 0).getPictureSize(null, parameters);
        assertEquals("1920x1080", size.width + "x" + size.height);
    }

    /**
     * Robolectric creates no real surface, so surfaceChanged is sent through the shadow's fake
     * holder at the view's own size; that lets the fragment start its preview.
     */
    private static ViewfinderFragment surfaceUp(ActivityController<ViewfinderActivity> finder) {
        ViewfinderFragment fragment = (ViewfinderFragment) finder.get().getFragmentManager()
                .findFragmentById(R.id.viewfinder_container);
        SurfaceView preview = (SurfaceView) fragment.getCameraView().getPreviewSurface();
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
        return fragment;
    }

    /** Presses the shutter on a running preview; returns the preview screen's intent. */
    private static Intent shoot(ActivityController<ViewfinderActivity> finder) {
        surfaceUp(finder);
        finder.get().findViewById(R.id.viewfinder_shutter).performClick();
        // Idling the main looper runs the picture callback posted after the shutter, which starts
        // the preview screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent preview = shadowOf(finder.get()).getNextStartedActivity();
        assertEquals(SnappPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Leaves the viewfinder paused, as it would be under the preview screen; callers resume it
        // before reusing it.
        finder.pause();
        return preview;
    }

    /** Shows the Snapp preview, presses the button; returns the screen's result. */
    private static int preview(Intent intent, int button) {
        // The result code is read from the shadow because no real caller receives it.
        SnappPreviewActivity screen = Robolectric.buildActivity(SnappPreviewActivity.class, intent).setup().get();
        screen.findViewById(button).performClick();
        return shadowOf(screen).getResultCode();
    }

    /**
     * Sends only ACTION_DOWN, then reads the parameters back so it sees the first focus area the
     * fragment set for that touch.
     */
    private static Rect tap(View preview, Camera camera, float x, float y) {
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        return camera.getParameters().getFocusAreas().get(0).rect;
    }
}
