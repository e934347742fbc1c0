/*
 * Opens the host's camera on resume and picks a preview size on the first measure after that. It
 * starts the preview once the camera, the size and the surface are all ready, whichever comes
 * last. SurfacePreviewStrategy reports the surface through previewChanged and previewDestroyed,
 * and onResume and onLayout also try startPreview; the inPreview flag stops a second start and
 * blocks focus and pictures while stopped. takePicture stops the preview, hands the JPEG bytes to
 * the transaction's host and restarts unless the host wants single shots. onPause releases the
 * camera but keeps previewSize for the next resume.
 */
package com.welbedex.snappcorder.camera.cwaccamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Opens the camera of the CameraHost that the activity (a CameraHostProvider) hands over, shows
 * its preview through a PreviewStrategy, fitted or full bleed as the host says, takes pictures
 * for the host and releases the camera when paused.
 */
public class CameraView extends ViewGroup {

    public static final String TAG = CameraView.class.getSimpleName();

    private final CameraHost host;
    private final PreviewStrategy previewStrategy;
    private Camera camera;
    private int displayOrientation;
    /**
     * Chosen once, on the first measure with an open camera and a non-zero size, and kept across
     * onPause so later resumes reuse it.
     */
    private Camera.Size previewSize;
    /**
     * True between the surface's surfaceChanged and surfaceDestroyed; startPreview waits on it.
     */
    private boolean surfaceReady = false;
    /**
     * True only from camera.startPreview until the next stop, picture or release; autoFocus and
     * takePicture need it.
     */
    private boolean inPreview = false;

    public CameraView(Context context) {
        super(context);

        host = ((CameraHostProvider) context).getCameraHost();
        previewStrategy = new SurfacePreviewStrategy(this);
        addView(previewStrategy.getWidget());
    }

    public void onResume() {
        int cameraId = host.getCameraId();

        if (cameraId < 0) {
            host.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
            return;
        }

        try {
            camera = Camera.open(cameraId);
        }
        catch (RuntimeException e) {
            Log.e(TAG, "Unable to open camera " + cameraId, e);
            host.onCameraFail(CameraHost.FailureReason.CAMERA_OPEN_FAILED);
            return;
        }

        displayOrientation = getDisplayOrientation(cameraId);
        camera.setDisplayOrientation(displayOrientation);

        // With no size yet, a new layout runs onMeasure, which chooses one, and onLayout then
        // starts the preview.
        if (previewSize == null) {
            requestLayout();
        }
        else {
            startPreview();
        }
    }

    public void onPause() {
        if (camera != null) {
            camera.release();
            camera = null;
            inPreview = false;
        }
    }

    public void takePicture(final PictureTransaction xact) {
        if (camera == null || !inPreview) {
            Log.d(TAG, "No preview running; picture not taken");
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = xact.host.getPictureSize(xact, parameters);

        parameters.setPictureSize(size.width, size.height);
        camera.setParameters(xact.host.adjustPictureParameters(xact, parameters));

        // Taking a picture stops the preview.
        inPreview = false;

        // The raw callback is null, so only the JPEG data reaches the host, through saveImage.
        camera.takePicture(xact.host.getShutterCallback(), null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                xact.host.saveImage(xact, data);

                if (!xact.host.useSingleShotMode()) {
                    // Does nothing if the view was paused in the meantime, since onPause nulls the
                    // camera.
                    startPreview();
                }
            }
        });
    }

    public void autoFocus() {
        if (camera != null && inPreview) {
            camera.autoFocus(host);
        }
    }

    public void cancelAutoFocus() {
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    public Camera getCamera() {
        return (camera);
    }

    public View getPreviewSurface() {
        return (previewStrategy.getWidget());
    }

    void previewChanged() {
        surfaceReady = true;

        // startPreview returns at once while inPreview is true, so a running preview is stopped
        // here to let it restart on the changed surface.
        if (camera != null && inPreview) {
            camera.stopPreview();
            inPreview = false;
        }

        startPreview();
    }

    void previewDestroyed() {
        surfaceReady = false;

        if (camera != null && inPreview) {
            camera.stopPreview();
            inPreview = false;
        }
    }

    private void startPreview() {
        if (camera == null || previewSize == null || !surfaceReady || inPreview) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setRecordingHint(host.getRecordingHint() != CameraHost.RecordingHint.STILL_ONLY);
        camera.setParameters(host.adjustPreviewParameters(parameters));

        try {
            previewStrategy.attach(camera);
        }
        catch (IOException e) {
            Log.e(TAG, "Unable to show the preview", e);
            // The preview stays stopped; the next surfaceChanged or layout tries again.
            return;
        }

        camera.startPreview();
        inPreview = true;
    }

    /**
     * Degrees the preview turns so it shows upright on the display, as the documentation of
     * Camera.setDisplayOrientation computes it.
     */
    private int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;

        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        // Example: a back camera mounted at 90 with the display at rotation 0 gives (90 - 0 + 360)
        // % 360 = 90; a front camera at 270 with the display at 90 gives (270 + 90) % 360 = 0,
        // then (360 - 0) % 360 = 0. The front case is subtracted from 360 because its preview is
        // mirrored.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return ((360 - (info.orientation + degrees) % 360) % 360);
        }

        return ((info.orientation - degrees + 360) % 360);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(width, height);

        // Only a measure after onResume has opened the camera chooses the size, and a zero width
        // or height would give no usable aspect.
        if (camera != null && previewSize == null && width > 0 && height > 0) {
            previewSize = host.getPreviewSize(displayOrientation, width, height, camera.getParameters());
        }

        int previewWidth = width;
        int previewHeight = height;

        if (previewSize != null) {
            // The preview turned as it shows on the display
            int w = previewSize.width;
            int h = previewSize.height;

            if (displayOrientation == 90 || displayOrientation == 270) {
                w = previewSize.height;
                h = previewSize.width;
            }

            // Fitted: the side where the view is relatively shorter sets the scale. Full bleed:
            // the other side does, and the preview overflows (cropped) on the first.
            boolean widthSets = width * h < height * w;

            // Example: a 1280x720 preview at orientation 90 is 720 wide and 1280 tall; in a
            // 1080x1800 view, widthSets is 1080*1280 < 1800*720, false. Fitted, the height sets
            // the scale, giving width 1800*720/1280 = 1012. Full bleed, the width sets it, giving
            // height 1080*1280/720 = 1920.
            if (widthSets != host.useFullBleedPreview()) {
                previewHeight = width * h / w;
            }
            else {
                previewWidth = height * w / h;
            }
        }

        previewStrategy.getWidget().measure(
                MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View preview = previewStrategy.getWidget();
        // Centres the preview; with full bleed the measured size exceeds the view, left or top
        // goes negative, and the overflow is cut evenly on both sides.
        int left = (r - l - preview.getMeasuredWidth()) / 2;
        int top = (b - t - preview.getMeasuredHeight()) / 2;

        preview.layout(left, top, left + preview.getMeasuredWidth(), top + preview.getMeasuredHeight());

        // Covers a surface that was ready before the size was chosen, when surfaceChanged found no
        // size.
        startPreview();
    }
}
