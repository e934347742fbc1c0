/*
 * Shows a captured image whose path arrives in the "photo_path" intent extra, with a label giving
 * the insertion time passed by RecordingActivity. onCreate reads the display size, logs the
 * image's EXIF orientation and starts a BitmapTask that loads the image into the view, bounded by
 * the screen's smaller side. The discard button, the toolbar close icon and the back key all
 * delete the file and return RESULT_CANCELED. The insert button returns RESULT_OK and leaves the
 * file on disk for the caller.
 */
package com.welbedex.snappcorder.ui.activities;

import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.ui.asynctasks.BitmapTask;
import com.welbedex.snappcorder.util.TimeSpan;

import java.io.File;

public class SnappPreviewActivity extends ActionBarActivity implements View.OnClickListener {

    public static final String TAG = SnappPreviewActivity.class.getSimpleName();

    /**
     * Null when no path extra was supplied; discard and the loading step in onCreate both check
     * for this.
     */
    private File mImageFile;
    private ImageView mImageView;
    private Toolbar mToolbar;
    private ImageButton mBtnDiscard;
    private ImageButton mBtnInsert;
    private TextView mTvInsertTime;
    /**
     * Holds -1 when the extra is missing, and that value goes to TimeSpan unchanged.
     */
    private long mInsertionTime;
    private Point mDeviceDimen = new Point();

    // -------- Activity Functions --------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() started");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snapp_preview);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Must be filled before the BitmapTask below, which takes the smaller of its two sides.
        wm.getDefaultDisplay().getSize(mDeviceDimen);

        mInsertionTime = getIntent().getLongExtra(RecordingActivity.EXTRA_INSERTION_TIME, -1);

        String imageFilePath = getIntent().getStringExtra("photo_path");
        mImageFile = imageFilePath == null ? null : new File(imageFilePath);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the close icon through onClick, so it deletes and cancels exactly like
                // the discard button; mBtnDiscard is assigned further down in onCreate, before any
                // click can arrive.
                mBtnDiscard.performClick();
            }
        });

        mBtnDiscard = (ImageButton) findViewById(R.id.image_preview_discard);
        mBtnInsert = (ImageButton) findViewById(R.id.image_preview_save);
        mTvInsertTime = (TextView)findViewById(R.id.image_preview_text);
        mImageView = (ImageView) findViewById(R.id.image_preview);

        // If the file isn't null, proceed, else log that it's errantly null
        ExifInterface exif;
        if (mImageFile != null) {
            // Log EXIF Info
            try {
                exif = new ExifInterface(mImageFile.getAbsolutePath());
                // The orientation is only logged, never applied to the image view.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                Log.d(TAG, "Image EXIF Orientation: " + orientation);
            }
            catch (Exception e) {
                Log.d(TAG, "Unable to read EXIF info");
            }

            // For a 1080x1920 display the size argument is 1080, the smaller side, so it fits
            // either orientation.
            new BitmapTask(mImageFile.getAbsolutePath(), mImageView, mDeviceDimen.x < mDeviceDimen.y ? mDeviceDimen.x : mDeviceDimen.y, 0, false).execute();
        }
        else {
            // The activity stays open with an empty preview; both buttons still work and discard
            // just skips deletion.
            Log.e(TAG, "Image file is null");
            Toast.makeText(SnappPreviewActivity.this, R.string.toast_no_image, Toast.LENGTH_SHORT).show();
        }

        // Set the click listeners on the save and discard buttons
        mBtnInsert.setOnClickListener(this);
        // Both buttons share this activity as listener; onClick tells them apart by reference.
        mBtnDiscard.setOnClickListener(this);

        // Set the text
        mTvInsertTime.setText(String.format(getString(R.string.format_insert_snapp_at), TimeSpan.fromMilliseconds(mInsertionTime).toString()));

        Log.d(TAG, "onCreate() ended");
    }

    /**
     * Deletes the previewed snapp image file.
     */
    private void discard() {
        // Nothing to delete without a path; callers still set the canceled result.
        if (mImageFile == null) {
            return;
        }
        // A failed delete is only logged, and the result stays canceled.
        if (!mImageFile.delete()) {
            Log.e(TAG, "Unable to delete Snapp: " + mImageFile.getAbsolutePath());
        }
    }

    // -------- Lifecycle Callbacks --------

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick()");
        // If the "discard" button is clicked, discard the snapp and close
        if (v == mBtnDiscard) {
            Log.d(TAG, "[BUTTON] Discard");
            discard();
            // The result must be set before finish() for the caller to receive it.
            setResult(RESULT_CANCELED);
        }

        // If the "save" button is clicked, just close with an OK result
        else if (v == mBtnInsert) {
            Log.d(TAG, "[BUTTON] Insert");
            // Keeps the image file; the caller already knows the path it sent.
            setResult(RESULT_OK);
        }

        // Exit from the activity
        finish();
    }


    @Override
    public void onBackPressed() {

        // Back behaves like discard, with the result set before super.onBackPressed() finishes the
        // activity.
        discard();
        setResult(RESULT_CANCELED);

        super.onBackPressed();
    }

    // -------- Actionbar Callbacks --------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu()");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_snapp_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {
            default:
                break;
        }
        // No menu item is handled here, so returning false leaves selection to default processing.
        return false;
    }
}
