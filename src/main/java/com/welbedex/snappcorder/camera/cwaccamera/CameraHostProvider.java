/*
 * Exposes the CameraHost that configures and receives a camera's callbacks.
 */
package com.welbedex.snappcorder.camera.cwaccamera;

public interface CameraHostProvider {
    public CameraHost getCameraHost();
}
