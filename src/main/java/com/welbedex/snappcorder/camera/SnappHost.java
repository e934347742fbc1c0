/*
 * Configures the back camera for single still shots and writes each JPEG into a chosen directory.
 * The file is named from a millisecond counter, and a registered listener is told on the main
 * thread once the file is saved. The picture size is the smallest 4:3 size covering at least the
 * target area. If no supported size qualifies, it falls back to the largest supported picture
 * size. The preview size is then matched to that picture size. Both save overloads share the same
 * sequence: find a free file name, save through the superclass, collect garbage, then notify.
 */
package com.welbedex.snappcorder.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.camera.cwaccamera.CameraHost;
import com.welbedex.snappcorder.camera.cwaccamera.CameraUtils;
import com.welbedex.snappcorder.camera.cwaccamera.PictureTransaction;
import com.welbedex.snappcorder.camera.cwaccamera.SimpleCameraHost;
import com.welbedex.snappcorder.util.AspectRatio;
import com.welbedex.snappcorder.util.Compute;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SnappHost extends SimpleCameraHost implements Comparator<Camera.Size>{

    public static final String TAG = SnappHost.class.getSimpleName();

    /**
     * This is 1,920,000 pixels, so 1600x1200 just qualifies and 1280x960 (1,228,800) does not.
     */
    public static final int OPTIMAL_PICTURE_AREA = 1280 * 1500;
    public static final AspectRatio OPTIMAL_ASPECT_RATIO = new AspectRatio(4, 3);

    public static final float CLEANUP_HEAP_USAGE = 0.6f;

    /**
     * Bound to the main looper, so listener callbacks and the toast cancel run on the UI thread
     * whichever thread saves the image.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only by getPreviewSize. Once set, getPictureSize returns it without rescanning, so the
     * preview and the picture use the same size.
     */
    Camera.Size cachedPictureSize;

    public interface OnImageSavedListener {
        public void onImageSaved(File imageFile);
    }

    private OnImageSavedListener mOnImageSavedListener;

    private Context context;
    private String saveDir;
    /**
     * Embedded in the file name by getPhotoFilename; the save methods bump it to avoid collisions.
     */
    private long elapsedMillis;

    public SnappHost(Context context, String saveDir, long elapsedMillis){

        super(context);

        this.context = context;
        this.saveDir = saveDir;
        this.elapsedMillis = elapsedMillis;
    }

    /**
     * Returns the default display's rotation constant, not an angle in degrees.
     */
    public static int getOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    @Override
    public void saveImage(PictureTransaction xact, Bitmap bitmap) {

        // elapsedMillis is bumped until the derived path names no existing file: if Snapp_5000.jpg
        // exists, Snapp_5001.jpg is tried next, so earlier shots are not overwritten.
        while(getPhotoPath().exists()){
            elapsedMillis++;
        }

        super.saveImage(xact, bitmap);

        // Recycled only after the superclass has written it, since recycling earlier would leave
        // nothing to save.
        if (bitmap != null) {
            bitmap.recycle();
        }

        System.gc();

        // The path is recomputed with the same counter value, so the listener receives the file
        // just written.
        onImageSaved(getPhotoPath());
    }

    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {

        while(getPhotoPath().exists()){
            elapsedMillis++;
        }

        super.saveImage(xact, image);

        System.gc();

        onImageSaved(getPhotoPath());
    }

    @Override
    public boolean useFullBleedPreview() {
        return (false);
    }

    @Override
    public boolean useSingleShotMode() {
        return (true);
    }

    @Override
    public float maxPictureCleanupHeapUsage() {
        return (CLEANUP_HEAP_USAGE);
    }

    @Override
    public RecordingHint getRecordingHint() {
        return (RecordingHint.STILL_ONLY);
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        Log.d(TAG, "adjustPreviewParameters()");

        // The picture size is fixed here from the same selection getPictureSize makes, alongside
        // JPEG output at quality 85.
        Camera.Size bestSize = getPictureSize(null, parameters);

        parameters.setPictureSize(bestSize.width, bestSize.height);

        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setJpegQuality(85);
        parameters.setJpegThumbnailQuality(85);

        return parameters;
    }

    @Override
    public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters) {
        Log.d(TAG, "adjustPictureParameters()");

        return parameters;
    }

    @Override
    public Camera.Size getPreviewSize(int displayOrientation, int width,
                                      int height, Camera.Parameters parameters) {
        // Filling the cache here makes later getPictureSize calls return this same size.
        if (cachedPictureSize == null) {
            cachedPictureSize = getPictureSize(null, parameters);
        }

        Camera.Size result = CameraUtils.getBestAspectPreviewSize(displayOrientation, cachedPictureSize.height, cachedPictureSize.width,
                parameters);

        Log.d(TAG, String.format("Preview size: %dx%d", result.width, result.height));

        Log.d(TAG, "Preview aspect ratio: " + Compute.aspectRatio(result.width, result.height));

        return (result);
    }

    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        Log.d(TAG, "getPictureSize()");

        Camera.Size res;

        if (cachedPictureSize != null){
            res = cachedPictureSize;
        }
        else{
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            List<Camera.Size> results = new ArrayList<>(sizes.size()/2);

            for (Camera.Size size : sizes){
                // A size needs both enough area and an exact 4:3 ratio, so 2048x1536 is kept while
                // 1920x1080 (16:9) is rejected.
                if((size.width * size.height) >= OPTIMAL_PICTURE_AREA
                        && Compute.aspectRatio(size.width, size.height).equals(OPTIMAL_ASPECT_RATIO)){
                    results.add(size);
                }
            }

            Log.d(TAG, "Sizes: " + sizes.size());
            Log.d(TAG, "Optimal sizes: " + results.size());

            // No 4:3 size reaches the target area, so the ratio requirement is dropped in favour
            // of the largest size.
            if(results.size() == 0){
                res = CameraUtils.getLargestPictureSize(this, parameters);
            }
            else{
                // smallest size that still meets the optimal area
                Collections.sort(results, this);
                res = results.get(0);
            }
        }

        Log.d(TAG, String.format("Selected size: %dx%d", res.width, res.height));
        Log.d(TAG, "Aspect ratio: " + Compute.aspectRatio(res.width, res.height));

        return res;
    }

    @Override
    protected File getPhotoDirectory() {
        return (new File(saveDir));
    }

    @Override
    protected String getPhotoFilename() {
        // An elapsedMillis of 12345 gives "Snapp_12345.jpg".
        return (String.format("%s%s%s", "Snapp_", elapsedMillis, ".jpg"));
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            // Focus is cancelled only after a successful lock.
            camera.cancelAutoFocus();
        }
    }

    @Override
    public Camera.ShutterCallback getShutterCallback() {
        return new Camera.ShutterCallback(){

            @Override
            public void onShutter() {
                final Toast snapp = Toast.makeText(context, R.string.toast_shutter, Toast.LENGTH_SHORT);

                snapp.show();

                // The toast is cancelled after 300 ms, well before a short toast would disappear
                // on its own, so it acts as a brief shutter flash.
                uiHandler.postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        snapp.cancel();
                    }
                }, 300);
            }
        };
    }

    @Override
    public int getCameraId() {
        // Stays -1 when no camera faces back. Otherwise the lowest-indexed back-facing camera is
        // chosen.
        int cameraId = -1;

        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();

            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }

        return cameraId;
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        super.onCameraFail(reason);

        String msg;

        // compareTo returning 0 means the reason is exactly NO_CAMERAS_REPORTED. Every other
        // reason shows the generic failure message.
        if(reason.compareTo(FailureReason.NO_CAMERAS_REPORTED) == 0){
            msg = context.getString(R.string.toast_no_cameras);
        }
        else{
            msg = context.getString(R.string.toast_camera_failed);
        }

        Log.d(TAG, msg);

        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public String getSaveDir(){
        return saveDir;
    }
    public void setSaveDir(String saveDir){
        this.saveDir = saveDir;
    }
    /**
     * Built from the current counter, so after a save it is the last written file until
     * elapsedMillis changes.
     */
    public String getSavePath(){
        return getPhotoPath().getAbsolutePath();
    }
    public long getElapsedMillis(){
        return elapsedMillis;
    }
    public void setElapsedMillis(long millis){
        elapsedMillis = millis;
    }
    private void onImageSaved(final File imageFile) {
        // With no listener set, the saved-file notification is dropped and nothing is posted.
        if (mOnImageSavedListener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOnImageSavedListener.onImageSaved(imageFile);
                }
            });
        }
    }
    public void setOnImageSavedListener(OnImageSavedListener listener) {
        mOnImageSavedListener = listener;
    }
    public void removeOnImageSavedListener(){
        mOnImageSavedListener = null;
    }

    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        // Orders sizes by ascending pixel area: 1600x1200 sorts before 2048x1536 because the
        // difference is negative.
        return lhs.width*lhs.height - rhs.width*rhs.height;
    }
}
