/*
 * Stand-in for the device's camera. Robolectric's Camera has no camera until one is added and
 * hands takePicture an empty byte[]; this shadow (register it with @Config(shadows = ...)) adds a
 * back camera and hands the JPEG callback a real JPEG of the picture size set in the camera's
 * parameters: a solid-colour frame compressed at the parameters' JPEG quality. Needs
 * @GraphicsMode(NATIVE) so Bitmap.compress writes a real JPEG.
 */
package com.welbedex.snappcorder.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    @RealObject private Camera realCamera;

    /**
     * A device with one back camera, mounted as on phones (sensor turned 90 degrees to the
     * natural display), its parameters at their defaults.
     */
    public static void install() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (raw != null) raw.onPictureTaken(null, realCamera);
        if (jpeg == null) return;

        Camera.Parameters parameters = getParameters();
        Camera.Size size = parameters.getPictureSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, parameters.getJpegQuality(), out);
        frame.recycle();
        jpeg.onPictureTaken(out.toByteArray(), realCamera);
    }
}
