package com.welbedex.snappcorder.camera.cwaccamera;

/**
 * One picture request, made for a host and handed back to it in saveImage.
 */
public class PictureTransaction {

    final CameraHost host;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }
}
