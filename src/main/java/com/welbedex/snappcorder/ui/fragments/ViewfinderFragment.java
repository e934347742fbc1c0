package com.welbedex.snappcorder.ui.fragments;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welbedex.snappcorder.camera.cwaccamera.CameraFragment;
import com.welbedex.snappcorder.camera.cwaccamera.CameraView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment for the viewfinder of the camera.
 * Includes touchscreen focus.
 * Utilizes the CameraFragment class.
 */
public class ViewfinderFragment extends CameraFragment implements View.OnTouchListener {

	// Tag for debugging
	public static final String TAG = ViewfinderFragment.class.getSimpleName();

	// Half the side length of the touch focus square, in pixels
	public static final int FOCUS_RECT_SIZE = 100;

	// Storage for focus areas
	private final ArrayList<Camera.Area> mFocusAreas = new ArrayList<>(1);
	/**
	 * Weight 900 sits in the camera's 1 to 1000 range. The rect is filled in on each tap, so this
	 * one object is reused for every touch.
	 */
	private final Camera.Area mPrimaryFocusArea = new Camera.Area(null, 900);

	@Override
	public void onResume() {
		// Runs first so the base class's resume work is done before the camera view and camera are
		// read.
		super.onResume();
		// Retrieve the device camera and process it
		Log.d(TAG, "Attempting to retrieve camera view");
		CameraView cameraView = getCameraView();
		if (cameraView != null) {
			// We have the camera view
			Log.d(TAG, "Got camera view");
			if (cameraView.getCamera() != null) {
				// And the camera!
				Log.d(TAG, "Got camera");
				Camera camera = cameraView.getCamera();

				// Disable shutter sound - API level 17 and up only
				if (Build.VERSION.SDK_INT >= 17) {
					camera.enableShutterSound(false);
				}

				// Grab the camera parameters handle
				Camera.Parameters parameters = camera.getParameters();

				// Start continuous focus if supported
				List<String> supportedFocusModes = parameters.getSupportedFocusModes();
				if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					Log.d(TAG, "Starting continuous autofocus.");
				}  else {
					Log.d(TAG, "Continuous autofocus not supported.");
				}

				if (cameraView.getPreviewSurface() != null) {
					// Attach ourselves as a touch listener
					Log.d(TAG, "Got preview surface");
					// The touch listener is only registered once both a camera and a preview
					// surface exist.
					cameraView.getPreviewSurface().setOnTouchListener(this);
				} else {
					Log.d(TAG, "Preview surface unavailable");
				}

				// Set the parameters after our updating
				camera.setParameters(parameters);
			} else Log.d(TAG, "Camera unavailable");
		} else Log.d(TAG, "Camera view unavailable");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the initial press starts a focus. Returning false for moves and releases leaves
		// them to the view.
		if (event.getAction() != MotionEvent.ACTION_DOWN) return false;

		// First, ensure that we have focus abilities
		if (getCamera() != null && getCameraView() != null && getCameraView().getPreviewSurface() != null) {
			List<String> supportedFocusModes = getCamera().getParameters().getSupportedFocusModes();

			// Look for auto focus, falling back to macro mode
			String preferredFocusMode = null;
			// AUTO wins and ends the loop. MACRO is only a fallback, so a later AUTO in the list
			// still replaces it.
			for (String mode : supportedFocusModes) {
				if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
					Log.d(TAG, "We have autofocus!");
					preferredFocusMode = mode;
					break;
				} else if (mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
					Log.d(TAG, "Using macro mode for now");
					preferredFocusMode = mode;
				}
			}

			if (preferredFocusMode == null) {
				// No autofocus capabilities. Unregister listener and just return.
				Log.d(TAG, "Touch to focus not supported");
				// Unhooking the listener keeps later taps from repeating this check on a camera
				// without focus modes.
				getCameraView().getPreviewSurface().setOnTouchListener(null);
				return false;
			}

			// This is where we focus
			Camera camera = getCamera();
			// The square is 200 pixels on a side. It is kept inside the preview in pixels first,
			// so it also lands inside -1000..1000 once mapped.
			View preview = getCameraView().getPreviewSurface();

			// Set a square in the center of the touch point
			Rect centerRect = new Rect(
					(int)event.getX() - (FOCUS_RECT_SIZE),
					(int)event.getY() - (FOCUS_RECT_SIZE),
					(int)event.getX() + (FOCUS_RECT_SIZE),
					(int)event.getY() + (FOCUS_RECT_SIZE)
			);

			// Constrain centerRect to screen coordinates
			centerRect = constrainFocusRect(centerRect, 0, preview.getWidth(), 0, preview.getHeight());

			// Mapping uses x * 2000 / width - 1000. For example, on a 1080-pixel-wide preview a
			// left edge of 440 becomes 880000 / 1080 = 814, minus 1000 = -186.
			Log.d(TAG, "Touch rect: " + centerRect);

			// Next, map the rect from view coordinates to the camera's
			// focus coordinate space, which runs from -1000 to 1000.
			centerRect = new Rect(
					centerRect.left * 2000 / preview.getWidth() - 1000,
					centerRect.top * 2000 / preview.getHeight() - 1000,
					centerRect.right * 2000 / preview.getWidth() - 1000,
					centerRect.bottom * 2000 / preview.getHeight() - 1000
			);

			// Constrain centerRect to camera coordinates
			centerRect = constrainFocusRect(centerRect, -1000, 1000, -1000, 1000);

			// And place the rect into the weighted area.
			mPrimaryFocusArea.rect = centerRect;

			Log.d(TAG, "Focus rect: " + centerRect);

			Log.d(TAG, "Touch focusing...");

			// Add it as a lone focus area
			if (mFocusAreas.size() > 0) mFocusAreas.remove(0);
			// The list never holds more than one area, because the previous tap's entry is dropped
			// before this one goes in.
			mFocusAreas.add(mPrimaryFocusArea);

			// Configure the camera parameters with the new focus areas
			Camera.Parameters p = camera.getParameters();

			// Set the chosen focus mode along with the focus areas
			if (p.getMaxNumFocusAreas() > 0) {
				Log.d(TAG, "Setting manual focus mode");
				// Any focus run already in progress is cancelled before the mode switches, so the
				// next autoFocus uses the new area.
				cancelAutoFocus();
				p.setFocusMode(preferredFocusMode);
				p.setFocusAreas(mFocusAreas);
			}

			// Meter on the same area if supported
			if (p.getMaxNumMeteringAreas() > 0) {
				Log.d(TAG, "Adjusting metering areas");
				// Metering shares the one-area list, so exposure follows the tapped point too.
				p.setMeteringAreas(mFocusAreas);
			}

			// Set the parameters and return
			camera.setParameters(p);

			// Finally, focus on this area
			autoFocus();

			// Returning true consumes the tap.
			return true;
		}

		Log.d(TAG, "Preview surface isn't ready for touch");
		return false;
	}


	// Constrain the focus rectangle based on bounds
	private Rect constrainFocusRect(Rect rect, int minX, int maxX, int minY, int maxY) {
		// First, check bounds on the horizontal X-axis
		if (rect.right > maxX) {
			// The rect is shifted, not clipped. Both edges move by the same amount, so the square
			// keeps its size. Left is only checked when right already fits.
			int adjust = Math.abs(rect.right - maxX);
			rect.right -= adjust;
			rect.left -= adjust;
		} else if (rect.left < minX) {
			int adjust = Math.abs(rect.left - minX);
			rect.left += adjust;
			rect.right += adjust;
		}

		// Now check bounds on the vertical Y-axis
		if (rect.bottom > maxY) {
			int adjust = Math.abs(rect.bottom - maxY);
			rect.bottom -= adjust;
			rect.top -= adjust;
		} else if (rect.top < minY) {
			int adjust = Math.abs(rect.top - minY);
			rect.top += adjust;
			rect.bottom += adjust;
		}

		// The rect passed in is changed in place and also returned.
		return rect;
	}

}
