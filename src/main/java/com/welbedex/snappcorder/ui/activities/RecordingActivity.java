/*
 * Runs the recording screen. onStart starts and binds RecordingService, and the screen then
 * mirrors the service state in the record button, status line, elapsed time, Snapp count and
 * latest Snapp preview. onStop drops the binding and stops the service if it reports no active
 * recording. Clicks, menu items and back all check isBoundToService first, so they have no service
 * effect until onServiceConnected stores the service reference. The service's Snappcording is
 * copied into mCachedSc so that a picked image can still be inserted if the binding is gone when
 * the picker returns. Leaving through back opens a ConfirmDialog that saves, discards or continues
 * before navigating up.
 */
package com.welbedex.snappcorder.ui.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.Snapp;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.services.PlaybackService;
import com.welbedex.snappcorder.services.RecordingService;
import com.welbedex.snappcorder.ui.asynctasks.BitmapTask;
import com.welbedex.snappcorder.ui.asynctasks.SnappInsertionTask;
import com.welbedex.snappcorder.ui.dialogs.ConfirmDialog;
import com.welbedex.snappcorder.util.ImageUtils;
import com.welbedex.snappcorder.util.TimeSpan;

import java.util.List;

public class RecordingActivity extends ActionBarActivity
        implements
        View.OnClickListener,
        ServiceConnection,
        RecordingService.OnElapsedListener,
        Snappcording.OnSnappsLoadedListener,
        ConfirmDialog.ConfirmDialogListener
{
    public static final String TAG = RecordingActivity.class.getSimpleName();
    /**
     * Boolean extra. When true, the first service connection starts recording, unless the activity
     * was recreated or the service is already active.
     */
    public static final String EXTRA_START_RECORDING = "start_recording";
    /**
     * Key for the long insertion time passed to ViewfinderActivity.
     */
    public static final String EXTRA_INSERTION_TIME = "insertion_time";

    public static final int CODE_CAPTURE_SNAPP = 1;
    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    public static final int CODE_INSERT_SNAPP = 2;

    Toolbar mToolbar;
    MenuItem mSaveMenuItem;
    ImageView mIvCurrentSnapp;
    ImageButton mBtnRecord;
    ImageButton mBtnCaptureImage;
    ImageButton mBtnInsertImage;
    TextView mTvStatus;
    TextView mTvSnappCount;
    TextView mTvElapsedText;

    /**
     * Last Snappcording taken from the service, kept for onActivityResult in case the binding is
     * gone by then.
     */
    private Snappcording mCachedSc = null;
    /**
     * Insertion time read when the picker was launched; it is applied to the picked image once the
     * result arrives.
     */
    private long mImageInsertionTime;
    /**
     * Screen size in pixels, filled in onCreate and used to size the preview bitmap.
     */
    private Point mDeviceDimen = new Point();

    /**
     * Null whenever the activity is not bound; isBoundToService tests exactly this.
     */
    private RecordingService mRecordingService;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate() started");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        mBtnRecord = (ImageButton) findViewById(R.id.recording_start);
        mBtnCaptureImage = (ImageButton) findViewById(R.id.recording_capture_image);
        mBtnInsertImage = (ImageButton) findViewById(R.id.recording_insert_image);

        mTvStatus = (TextView) findViewById(R.id.sc_status);
        mTvSnappCount = (TextView) findViewById(R.id.sc_snapp_count);
        mTvElapsedText = (TextView) findViewById(R.id.sc_elapsed_text);
        mIvCurrentSnapp = (ImageView) findViewById(R.id.current_snapp);

        // Capture and insert stay disabled until recording starts or a connected service reports
        // an active recording.
        ImageUtils.enableImageButton(mBtnCaptureImage, false);
        ImageUtils.enableImageButton(mBtnInsertImage, false);

        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(mDeviceDimen);

        mBtnRecord.setOnClickListener(this);
        mBtnCaptureImage.setOnClickListener(this);
        mBtnInsertImage.setOnClickListener(this);

        Log.d(TAG, "onCreate() ended");
    }

    @Override
    public void onStart()
    {
        Log.d(TAG, "onStart() started");
        super.onStart();

        Intent playService = new Intent(getApplicationContext(), PlaybackService.class);
        playService.putExtra(PlaybackService.EXTRA_STOP_PLAYBACK, true);
        // Asks PlaybackService to stop playback before the recording controls are set up.
        startService(playService);

        Intent recService = new Intent(getApplicationContext(), RecordingService.class);
        Log.d(TAG, "Starting RecordingService");
        // The service is started before binding, so it keeps running after unbind until stopSelf.
        // This lets onStop decide whether to stop it.
        startService(recService);
        Log.d(TAG, "Binding to RecordingService");
        bindService(recService, this, 0);

        Log.d(TAG, "onStart() ended");
    }

    @Override
    public void onStop()
    {
        Log.d(TAG, "onStop() started");
        super.onStop();

        if (isBoundToService())
        {
            Log.d(TAG, "Removing listeners & unbinding RecordingService");
            mRecordingService.removeOnElapsedListener(this);
            unbindService(this);

            // Stops the service only when it reports no active recording, so an active one keeps
            // running after the screen closes.
            if (!mRecordingService.isActive())
            {
                Log.d(TAG, "RecordingService inactive; stopping");
                mRecordingService.stopSelf();
            }
            // Unbound, so calls wait for the next connection.
            mRecordingService = null;
        }
        Log.d(TAG, "onStop() ended");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder s)
    {
        Log.d(TAG, "onServiceConnected() started");

        RecordingService.RecordingBinder binder = (RecordingService.RecordingBinder) s;
        mRecordingService = binder.getService();

        if (getIntent().getBooleanExtra(EXTRA_START_RECORDING, false))
        {
            // onSaveInstanceState adds FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY to the intent. A
            // recreated activity therefore skips the auto-start, and so does a service that is
            // already active.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY &&
                    !mRecordingService.isActive())
            {
                // Goes through the same path as a tap on the record button.
                onClick(mBtnRecord);
            }
        }

        Snappcording sc = mRecordingService.getSnappcording();
        if (sc != null)
        {
            mCachedSc = sc;
            // Loads the Snapps asynchronously. onSnappsLoaded sets the count and preview when they
            // arrive.
            sc.getSnappsAsync(this);
        }

        mRecordingService.addOnElapsedListener(this);

        // Restores the controls for a recording that was already active, such as when the screen
        // is opened again.
        if (mRecordingService.isActive())
        {
            ImageUtils.enableImageButton(mBtnCaptureImage, true);
            ImageUtils.enableImageButton(mBtnInsertImage, true);
            // The menu may not exist yet. In that case onCreateOptionsMenu applies the same
            // isActive check when it is built.
            if (mSaveMenuItem != null) mSaveMenuItem.setVisible(true);
        }

        // Must follow the assignment above, because resetUI does nothing while unbound.
        resetUI();
        Log.d(TAG, "onServiceConnected() ended");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        Log.d(TAG, "onServiceDisconnected() started");
        // Clears the listener and the reference so that isBoundToService reports false from here
        // on.
        mRecordingService.removeOnElapsedListener(this);
        unbindService(this);
        mRecordingService = null;
        Log.d(TAG, "onServiceDisconnected() ended");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult() started");
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Request code: " + String.valueOf(requestCode));
        Log.d(TAG, "Result code: " +  String.valueOf(resultCode));

        Snappcording sc;
        // Only RESULT_OK with CODE_INSERT_SNAPP does anything; cancelled picks and other codes are
        // ignored.
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                switch (requestCode)
                {
                    case CODE_INSERT_SNAPP:
                        Log.d(TAG, "Received result from image insert: " + data);
                        Log.d(TAG, data.getDataString());
                        // Prefers the service's current Snappcording and falls back to the cached
                        // one if the activity was unbound while the picker was open.
                        if (isBoundToService())
                        {
                            Log.d(TAG, "Loading Snappcording from service");
                            sc = mRecordingService.getSnappcording();
                        }
                        else
                        {
                            Log.d(TAG, "Service disconnected. Loading Snappcording from cache.");
                            sc = mCachedSc;
                        }

                        if (sc != null)
                        {
                            Log.d(TAG, "Starting insertion task...");
                            // The task gets the picker result and the insertion time stored when
                            // the picker opened, not the current elapsed time.
                            SnappInsertionTask task = new SnappInsertionTask(
                                    sc,
                                    data,
                                    mImageInsertionTime,
                                    this);
                            task.execute();
                            mCachedSc = sc;
                        }
                }
                Log.d(TAG, "onActivityResult() ended");
        }
    }

    @Override
    public void onSnappsLoaded(List<Snapp> snapps)
    {
        Log.d(TAG, "onSnappsLoaded(): " + String.valueOf(snapps.size()));
        // 1 gives "1 Snapp"; 0 and 3 give "0 Snapps" and "3 Snapps".
        String snappCountText
                = String.format("%d Snapp%s",
                snapps.size(),
                snapps.size() != 1 ? "s" : "");
        mTvSnappCount.setText(snappCountText);
        if (snapps.size() > 0)
        {
            // Set current Snapp
            int imgSize;
            // The shorter screen side is the target size, so 1080x1920 gives 1080 in either
            // orientation.
            if (mDeviceDimen.x < mDeviceDimen.y)
            {
                imgSize = mDeviceDimen.x;
            }
            else
            {
                imgSize = mDeviceDimen.y;
            }
            // The last Snapp in the list is shown as the current one.
            BitmapTask task = new BitmapTask(
                    snapps.get(snapps.size() - 1).getPath(),
                    mIvCurrentSnapp, imgSize, 0, false);
            task.execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Marks the intent so that onServiceConnected skips the auto-start after the activity is
        // recreated.
        getIntent().setFlags(getIntent().getFlags() | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    }

    @Override
    public void onClick(View v)
    {
        Log.d(TAG, "onClick()");

        if (isBoundToService())
        {
            if (v == mBtnRecord)
            {
                Log.d(TAG, "[BUTTON] Record");
                // A running recording is paused; otherwise record is tried. The button icon
                // changes only when the service call returns true.
                if (mRecordingService.isRecording())
                {
                    if (mRecordingService.pause())
                    {
                        showRecordButton();
                    }
                }
                else if (mRecordingService.record())
                {
                    // Caches the service's Snappcording once recording has started, for later use
                    // by onActivityResult.
                    mCachedSc = mRecordingService.getSnappcording();
                    showPauseButton();
                    ImageUtils.enableImageButton(mBtnCaptureImage, true);
                    ImageUtils.enableImageButton(mBtnInsertImage, true);
                    if (mSaveMenuItem != null) mSaveMenuItem.setVisible(true);
                }
                else
                {
                    String msg = getString(R.string.toast_recording_error);
                    Log.d(TAG, msg);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }

                // Runs after every attempt, including a failed record, so the status text always
                // matches the service.
                updateStatus();
            }
            else if (v == mBtnCaptureImage || v == mBtnInsertImage)
            {
                // Both capture and insert read the insertion time at the moment of the tap.
                long insertionTime = mRecordingService.getSnappInsertionTime();
                if (v == mBtnCaptureImage)
                {
                    Log.d(TAG, "[BUTTON] Capture");
                    Toast.makeText(this, R.string.toast_launching_camera, Toast.LENGTH_SHORT).show();
                    Intent viewfinderActivity = new Intent(getApplicationContext(), ViewfinderActivity.class);
                    // "photo_path" carries the Snappcording directory. The viewfinder is started
                    // without a result, so its output never reaches onActivityResult.
                    viewfinderActivity.putExtra(
                            "photo_path",
                            mRecordingService.getSnappcording().getDir());
                    viewfinderActivity.putExtra(
                            EXTRA_INSERTION_TIME,
                            insertionTime);
                    startActivity(viewfinderActivity);
                }
                else if (v == mBtnInsertImage)
                {
                    Log.d(TAG, "[BUTTON] Insert");
                    // Kept in a field because the picker result arrives later, in
                    // onActivityResult.
                    mImageInsertionTime = insertionTime;
                    Intent getImageFile = new Intent(Intent.ACTION_GET_CONTENT);
                    getImageFile.setType("image/*");
                    startActivityForResult(getImageFile, CODE_INSERT_SNAPP);
                }
            }
        }
        else
        {
            Log.d(TAG, "Not bound to RecordingService");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d(TAG, "onCreateOptionsMenu() started");
        getMenuInflater().inflate(R.menu.menu_recording, menu);
        mSaveMenuItem = menu.findItem(R.id.action_snappcording_save);
        // Visible only when a bound service reports an active recording. onServiceConnected and
        // onClick show it later if it becomes active.
        mSaveMenuItem.setVisible(mRecordingService != null && mRecordingService.isActive());
        Log.d(TAG, "onCreateOptionsMenu() ended");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d(TAG, "onOptionsItemSelected()");
        if (isBoundToService())
        {
            switch (item.getItemId())
            {
                case R.id.action_snappcording_save:
                    Log.d(TAG, "[MENU ITEM] Save");
                    // Saving with no active recording only shows a toast and keeps the screen
                    // open.
                    if (!mRecordingService.isActive())
                    {
                        Toast.makeText(this, R.string.toast_nothing_to_save, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        mRecordingService.save();
                        // After saving, the activity closes itself without going through the back
                        // dialog.
                        finish();
                    }
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // While bound, back opens the save/discard/continue dialog instead of leaving; while
        // unbound, back works as usual.
        if (isBoundToService())
        {
            Log.d(TAG, "[Nav back]");
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setMessage(getString(R.string.msg_dialog_save));
            dialog.setPositiveText(getString(R.string.text_save));
            dialog.setNegativeText(getString(R.string.text_discard));
            dialog.setNeutralText(getString(R.string.text_continue));
            dialog.show(getFragmentManager(), TAG);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfirmResult(DialogFragment fragment, int result)
    {
        // Continue returns at once. Save calls save only when a recording is active, and save,
        // discard and any other result all end by navigating up to the parent.
        if (isBoundToService())
        {
            // positive = save, negative = discard, neutral = continue recording
            switch (result)
            {
                case ConfirmDialog.RESULT_POSITIVE:
                    if (mRecordingService.isActive())
                    {
                        Log.d(TAG, "Saving snappcording");
                        mRecordingService.save();
                    }
                    break;
                case ConfirmDialog.RESULT_NEGATIVE:
                    Log.d(TAG, "Discarding snappcording");
                    mRecordingService.discard();
                    break;
                case ConfirmDialog.RESULT_NEUTRAL:
                    return;
            }
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    /**
     * Checks recording before paused, so three states show: recording with the active drawable,
     * paused, and not started. Callers must be bound, because the service is used directly.
     */
    private void updateStatus()
    {
        Log.d(TAG, "updateStatus()");

        if (mRecordingService.isRecording())
        {
            mTvStatus.setText(R.string.msg_recording_recording);
            mTvStatus.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.recording_active),
                    null, null, null);
        }
        else if (mRecordingService.isPaused())
        {
            mTvStatus.setText(R.string.msg_recording_paused);
            mTvStatus.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.recording_inactive),
                    null, null, null);
        }
        else
        {
            mTvStatus.setText(R.string.msg_recording_not_started);
            mTvStatus.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.recording_inactive),
                    null, null, null);
        }
    }

    /**
     * Brings every view in line with the service: elapsed time, title, status and record/pause
     * icon. It also clears the preview bitmap, which a later onSnappsLoaded sets again.
     */
    public void resetUI()
    {
        Log.d(TAG, "resetUI()");
        if (isBoundToService())
        {
            if (mRecordingService.getSnappcording() == null)
            {
                Log.e(TAG, "Unable to update UI. Snappcording is null.");
            }
            else
            {
                mTvElapsedText.setText(TimeSpan.fromSeconds(mRecordingService.getElapsedSeconds()).toString());
                setTitle(mRecordingService.getSnappcording().getTitle());
                mIvCurrentSnapp.setImageBitmap(null);
                updateStatus();
                if (mRecordingService.isRecording())
                {
                    showPauseButton();
                }
                else
                {
                    showRecordButton();
                }
            }
        }
        else
        {
            Log.d(TAG, "Not bound to RecordingService");
        }
    }

    @Override
    public void onElapsed(int seconds)
    {
        // Called by the service while this activity is registered; onStop and
        // onServiceDisconnected remove the registration.
        mTvElapsedText.setText(TimeSpan.fromSeconds(seconds).toString());
    }

    public boolean isBoundToService()
    {
        return (mRecordingService != null);
    }

    private void showPauseButton()
    {
        mBtnRecord.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
    }

    private void showRecordButton()
    {
        mBtnRecord.setImageDrawable(getResources().getDrawable(R.drawable.ic_record));
    }

    private boolean hasCamera()
    {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public Toolbar getToolbar()
    {
        return mToolbar;
    }
}
