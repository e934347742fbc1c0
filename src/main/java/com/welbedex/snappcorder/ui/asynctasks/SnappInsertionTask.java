/*
 * Copies an image picked through a returned Intent into a Snappcording's directory, naming the
 * file from an insertion time. onPreExecute runs on the UI thread, opens the Intent's content URI
 * and cancels the task unless ImageUtils accepts the stream as an image. doInBackground reopens
 * the URI, takes the extension from the display name and copies the bytes to a file. onPostExecute
 * reports the result with a toast. Each step re-reads the three weak references and stops if any
 * has been collected, and mSuccess carries the copy result from the background step to the UI
 * step.
 */
package com.welbedex.snappcorder.ui.asynctasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.Snapp;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.ui.activities.RecordingActivity;
import com.welbedex.snappcorder.util.ImageUtils;
import com.welbedex.snappcorder.util.TimeSpan;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class SnappInsertionTask extends AsyncTask<Void, Void, Void> {
    public static final String TAG = SnappInsertionTask.class.getSimpleName();

    /**
     * Held weakly so a pending task does not keep the activity, Intent or recording alive; each
     * callback must fetch them again and treat null as gone.
     */
    private WeakReference<Snappcording> mSnappcording;
    private WeakReference<Intent> mResultIntent;
    private WeakReference<RecordingActivity> mActivity;
    /**
     * Milliseconds position of the snapp, used both for the file name and for the toast text.
     */
    private long mInsertionTime;
    /**
     * Written only in doInBackground and read in onPostExecute; stays false on any failure.
     */
    private boolean mSuccess;

    public SnappInsertionTask(Snappcording snappcording, Intent resultIntent, long time, RecordingActivity activity) {
        mSnappcording = new WeakReference<>(snappcording);
        mResultIntent = new WeakReference<>(resultIntent);
        mActivity = new WeakReference<>(activity);
        mInsertionTime = time;
    }

    @Override
    protected void onPreExecute(){
        RecordingActivity activity = mActivity.get();
        Intent resultIntent = mResultIntent.get();
        Snappcording sc = mSnappcording.get();

        // Cancelling before the background work starts means doInBackground's body is skipped and
        // onPostExecute is not called, so no toast appears.
        if (activity == null || resultIntent == null || sc == null) {
            cancel(true);
            return;
        }

        boolean valid = false;
        InputStream inputStream = null;
        try {
            // The stream is opened here only to validate the image; it is closed in finally and a
            // fresh one is opened for the copy.
            inputStream = activity.getContentResolver().openInputStream(resultIntent.getData());
            valid = ImageUtils.isValidImage(inputStream);
        } catch (Exception e) {
            Log.e(TAG, "Image verification failed: " + e.getMessage());
            // On an exception valid stays false, so the invalid-file toast below is also shown
            // after this error toast.
            cancel(true);
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Insert image - cannot close input stream 0");
                }
            }
        }

        if (valid) {
            Log.d(TAG, "Insert image - valid file selected");
            Toast.makeText(activity, R.string.toast_snapp_to_be_inserted, Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "Insert image - invalid file selected");
            Toast.makeText(activity, R.string.toast_insertion_incompatible, Toast.LENGTH_SHORT).show();
            cancel(true);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        RecordingActivity activity = mActivity.get();
        Intent resultIntent = mResultIntent.get();
        Snappcording sc = mSnappcording.get();

        // Cancelling here suppresses onPostExecute, so a collected reference produces no failure
        // toast.
        if (activity == null || resultIntent == null || sc == null) {
            cancel(true);
            return null;
        }

        InputStream inputStream = null;
        try {
            String name = ImageUtils.getFileName(activity, resultIntent.getData());
            // For a name "photo.jpg" this gives ".jpg"; a name with no extension gives just ".".
            String extension = "." + FilenameUtils.getExtension(name);
            Log.d(TAG, "Insert image - name: " + name);

            inputStream = activity.getContentResolver().openInputStream(resultIntent.getData());
            // Commons IO creates missing parent directories before writing, and the target name
            // comes from Snapp.formatName with the insertion time and extension.
            FileUtils.copyInputStreamToFile(inputStream, new File(sc.getDir(), Snapp.formatName(mInsertionTime, extension)));

            // Reached only when the copy finished without throwing.
            mSuccess = true;
        } catch (Exception e) {
            Log.e(TAG, "Snapp insertion failed: " + e.getMessage());
            // Besides the log line, the exception is reported to Mint.
            Mint.logException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Insert image - cannot close input stream 1");
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void nothing){
        RecordingActivity activity = mActivity.get();
        Intent resultIntent = mResultIntent.get();
        Snappcording sc = mSnappcording.get();
        if (activity == null || resultIntent == null || sc == null) {
            return;
        }

        if (mSuccess) {
            // The toast joins the localized prefix with the insertion time rendered by TimeSpan.
            Toast.makeText(activity, activity.getString(R.string.format_inserted_snapp) + TimeSpan.fromMilliseconds(mInsertionTime), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.toast_insertion_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
