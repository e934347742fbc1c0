package com.welbedex.snappcorder.camera.cwaccamera;

import android.hardware.Camera;

/**
 * Size choices over the sizes a camera supports.
 */
public class CameraUtils {

    /**
     * The supported preview size whose aspect is closest to width:height (height:width when the
     * display orientation is 90 or 270, as for a portrait display); the larger one on a tie.
     */
    public static Camera.Size getBestAspectPreviewSize(int displayOrientation, int width, int height,
                                                       Camera.Parameters parameters) {
        double targetRatio = (double) width / height;

        if (displayOrientation == 90 || displayOrientation == 270) {
            targetRatio = (double) height / width;
        }

        Camera.Size result = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            double diff = Math.abs((double) size.width / size.height - targetRatio);

            if (diff < minDiff || (diff == minDiff && size.width * size.height > result.width * result.height)) {
                result = size;
                minDiff = diff;
            }
        }

        return result;
    }

    /** The supported picture size of the largest area. */
    public static Camera.Size getLargestPictureSize(CameraHost host, Camera.Parameters parameters) {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (result == null || size.width * size.height > result.width * result.height) {
                result = size;
            }
        }

        return result;
    }
}
