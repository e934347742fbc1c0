package com.welbedex.snappcorder.camera.cwaccamera;

import android.graphics.Bitmap;
import android.hardware.Camera;

/**
 * Configures the camera a CameraView opens and receives what it takes. Also the callback of the
 * camera's autofocus runs.
 */
public interface CameraHost extends Camera.AutoFocusCallback {

    public enum RecordingHint {
        STILL_ONLY
    }

    public enum FailureReason {
        NO_CAMERAS_REPORTED, CAMERA_OPEN_FAILED
    }

    /** Id of the camera to open, or -1 when there is none to use. */
    public int getCameraId();

    public void onCameraFail(FailureReason reason);

    public Camera.Size getPreviewSize(int displayOrientation, int width, int height,
                                      Camera.Parameters parameters);

    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

    public RecordingHint getRecordingHint();

    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters);

    /** May be null for no shutter callback. */
    public Camera.ShutterCallback getShutterCallback();

    public void saveImage(PictureTransaction xact, byte[] image);

    public void saveImage(PictureTransaction xact, Bitmap bitmap);

    /** True to leave the preview stopped after a picture. */
    public boolean useSingleShotMode();

    /** True to fill the view with the preview (cropping it), false to fit all of it inside. */
    public boolean useFullBleedPreview();

    public float maxPictureCleanupHeapUsage();
}
