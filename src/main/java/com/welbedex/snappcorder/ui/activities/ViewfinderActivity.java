/*
 * Builds a SnappHost from the intent's photo path and insertion time, and gives it to the
 * viewfinder fragment's CameraView as the camera host. Each shutter press takes a picture. When
 * the host reports a saved image, the file and the host's elapsed time go to SnappPreviewActivity,
 * and an OK result from it finishes this activity.
 */
package com.welbedex.snappcorder.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.camera.SnappHost;
import com.welbedex.snappcorder.camera.cwaccamera.CameraHost;
import com.welbedex.snappcorder.camera.cwaccamera.CameraHostProvider;
import com.welbedex.snappcorder.ui.fragments.ViewfinderFragment;

import java.io.File;

/**
 * Camera viewfinder for a Snappcording: the "photo_path" extra is its folder and the
 * insertion_time extra the Snapp's time. The shutter saves the picture there, and
 * SnappPreviewActivity then inserts it (finishing this screen) or discards it (staying here).
 */
public class ViewfinderActivity extends Activity
        implements
        CameraHostProvider,
        SnappHost.OnImageSavedListener,
        View.OnClickListener
{
    public static final String TAG = ViewfinderActivity.class.getSimpleName();

    public static final int CODE_PREVIEW_SNAPP = 1;

    private SnappHost mHost;
    private ViewfinderFragment mViewfinder;
    private Button mBtnShutter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate() started");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewfinder);

        // The host must exist before the fragment is added, because the fragment's CameraView asks
        // the activity for it in its constructor; a missing insertion time becomes 0.
        mHost = new SnappHost(this,
                getIntent().getStringExtra("photo_path"),
                getIntent().getLongExtra(RecordingActivity.EXTRA_INSERTION_TIME, 0));
        mHost.setOnImageSavedListener(this);

        // After a recreation, the fragment manager already holds the fragment, so no second one is
        // added.
        mViewfinder = (ViewfinderFragment) getFragmentManager().findFragmentById(R.id.viewfinder_container);
        if (mViewfinder == null)
        {
            mViewfinder = new ViewfinderFragment();
            getFragmentManager().beginTransaction().add(R.id.viewfinder_container, mViewfinder).commit();
        }

        mBtnShutter = (Button) findViewById(R.id.viewfinder_shutter);
        mBtnShutter.setOnClickListener(this);

        Log.d(TAG, "onCreate() ended");
    }

    @Override
    public CameraHost getCameraHost()
    {
        return mHost;
    }

    @Override
    public void onClick(View v)
    {
        if (v == mBtnShutter)
        {
            Log.d(TAG, "[BUTTON] Shutter");
            // The CameraView ignores the press when no preview is running, such as before the
            // surface is ready or while the last picture is still being taken.
            mViewfinder.takePicture();
        }
    }

    @Override
    public void onImageSaved(File imageFile)
    {
        Log.d(TAG, "Snapp saved: " + imageFile.getAbsolutePath());
        Intent preview = new Intent(this, SnappPreviewActivity.class);
        preview.putExtra("photo_path", imageFile.getAbsolutePath());
        // The insertion time passed on is the host's getElapsedMillis, not the value this activity
        // received.
        preview.putExtra(RecordingActivity.EXTRA_INSERTION_TIME, mHost.getElapsedMillis());
        startActivityForResult(preview, CODE_PREVIEW_SNAPP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(): " + requestCode + ", " + resultCode);

        // Inserted: back to the recording. Discarded: the preview deleted the file; stay for
        // another shot.
        if (requestCode == CODE_PREVIEW_SNAPP && resultCode == RESULT_OK)
        {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Detaches this activity so the host no longer calls back into a destroyed screen.
        mHost.removeOnImageSavedListener();
        super.onDestroy();
    }
}
