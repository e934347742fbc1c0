package com.welbedex.snappcorder.camera.cwaccamera;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Shows the preview of a CameraView on a SurfaceView and tells the view when the surface is
 * ready (changed) or gone.
 */
class SurfacePreviewStrategy implements PreviewStrategy, SurfaceHolder.Callback {

    private final CameraView cameraView;
    private final SurfaceView preview;

    SurfacePreviewStrategy(CameraView cameraView) {
        this.cameraView = cameraView;
        preview = new SurfaceView(cameraView.getContext());
        preview.getHolder().addCallback(this);
    }

    @Override
    public View getWidget() {
        return (preview);
    }

    @Override
    public void attach(Camera camera) throws IOException {
        camera.setPreviewDisplay(preview.getHolder());
    }

    @Override
    public void attach(MediaRecorder recorder) {
        recorder.setPreviewDisplay(preview.getHolder().getSurface());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceChanged always follows with the size, and the preview starts there
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        cameraView.previewChanged();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraView.previewDestroyed();
    }
}
