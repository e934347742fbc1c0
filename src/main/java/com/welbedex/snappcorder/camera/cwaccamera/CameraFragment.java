/*
 * Puts a CameraView in as the fragment's whole view, opens and releases its camera along with the
 * fragment's resume and pause, and passes picture and focus calls through to it. Every call other
 * than getCamera needs onCreateView to have run first, and takePicture also needs the activity to
 * be a CameraHostProvider.
 */
package com.welbedex.snappcorder.camera.cwaccamera;

import android.app.Fragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment holding a CameraView, which it resumes and pauses with itself. Its activity must be a
 * CameraHostProvider.
 */
public class CameraFragment extends Fragment {

    private CameraView cameraView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cameraView = new CameraView(getActivity());
        return (cameraView);
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.onResume();
    }

    @Override
    public void onPause() {
        // The camera is released before the fragment itself pauses, the mirror of onResume, which
        // opens it only after super.onResume.
        cameraView.onPause();
        super.onPause();
    }

    public CameraView getCameraView() {
        return (cameraView);
    }

    public Camera getCamera() {
        return (cameraView == null ? null : cameraView.getCamera());
    }

    public void takePicture() {
        cameraView.takePicture(new PictureTransaction(((CameraHostProvider) getActivity()).getCameraHost()));
    }

    public void autoFocus() {
        cameraView.autoFocus();
    }

    public void cancelAutoFocus() {
        cameraView.cancelAutoFocus();
    }
}
