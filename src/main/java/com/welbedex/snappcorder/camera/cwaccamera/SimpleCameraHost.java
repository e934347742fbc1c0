/*
 * Answers the CameraView's configuration questions with fixed defaults and writes each picture as
 * a new JPEG file in the app's external pictures directory. Both saveImage methods build the path
 * through getPhotoPath, so a subclass can move or rename the files by overriding getPhotoDirectory
 * or getPhotoFilename.
 */
package com.welbedex.snappcorder.camera.cwaccamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * CameraHost with plain defaults: the first camera, the preview size of the view's aspect, the
 * largest picture size, and pictures saved as JPEG files at getPhotoPath().
 */
public class SimpleCameraHost implements CameraHost {

    public static final String TAG = SimpleCameraHost.class.getSimpleName();

    private Context context;

    public SimpleCameraHost(Context context) {
        this.context = context;
    }

    protected File getPhotoDirectory() {
        return (context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    protected String getPhotoFilename() {
        // The name comes from the current time in milliseconds, so each call made in a later
        // millisecond gives a new file.
        return ("Photo_" + System.currentTimeMillis() + ".jpg");
    }

    protected File getPhotoPath() {
        return (new File(getPhotoDirectory(), getPhotoFilename()));
    }

    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        File photo = getPhotoPath();

        try {
            FileOutputStream fos = new FileOutputStream(photo);
            try {
                // The bytes are the JPEG the camera delivered, written unchanged.
                fos.write(image);
            }
            finally {
                // Closed in finally so a failed write still frees the file; an IOException from
                // either step is only logged, and the caller is not told.
                fos.close();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "Unable to save photo: " + photo, e);
        }
    }

    @Override
    public void saveImage(PictureTransaction xact, Bitmap bitmap) {
        File photo = getPhotoPath();

        try {
            FileOutputStream fos = new FileOutputStream(photo);
            try {
                // The bitmap is re-encoded as JPEG at quality 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            finally {
                fos.close();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "Unable to save photo: " + photo, e);
        }
    }

    @Override
    public int getCameraId() {
        // Camera 0 when the device reports any camera; -1 makes CameraView report
        // NO_CAMERAS_REPORTED instead of opening one.
        return (Camera.getNumberOfCameras() > 0 ? 0 : -1);
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e(TAG, "Camera failed: " + reason);
    }

    @Override
    public Camera.Size getPreviewSize(int displayOrientation, int width, int height,
                                      Camera.Parameters parameters) {
        return (CameraUtils.getBestAspectPreviewSize(displayOrientation, width, height, parameters));
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return (parameters);
    }

    @Override
    public RecordingHint getRecordingHint() {
        // With STILL_ONLY, CameraView turns the recording hint off.
        return (RecordingHint.STILL_ONLY);
    }

    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        return (CameraUtils.getLargestPictureSize(this, parameters));
    }

    @Override
    public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters) {
        return (parameters);
    }

    @Override
    public Camera.ShutterCallback getShutterCallback() {
        return (null);
    }

    @Override
    public boolean useSingleShotMode() {
        // False makes CameraView restart the preview after each picture.
        return (false);
    }

    @Override
    public boolean useFullBleedPreview() {
        // False fits the whole preview inside the view, leaving bars rather than cropping.
        return (false);
    }

    @Override
    public float maxPictureCleanupHeapUsage() {
        return (1.0f);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }
}
