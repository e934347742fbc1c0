/*
 * Supplies the view that shows a preview and connects it to either a Camera or a MediaRecorder.
 */
package com.welbedex.snappcorder.camera.cwaccamera;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;

import java.io.IOException;

public interface PreviewStrategy {
    public View getWidget();
    void attach(Camera camera) throws IOException;
    void attach(MediaRecorder recorder);
}
