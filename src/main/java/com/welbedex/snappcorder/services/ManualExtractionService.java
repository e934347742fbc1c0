/*
 * Unpacks a zipped manual bundled in the app's assets into the folder of a newly created
 * Snappcording, and shows progress in a foreground notification. extractManual reads the archive
 * twice. The first pass counts the files and sums their uncompressed sizes. The second pass copies
 * each entry and refreshes the percentage after every file. A MediaPlayer then reads the extracted
 * recording's duration, the recording is saved as visible, a preference flag is set, and a
 * tap-to-open notification is posted. sc_id carries the new recording's id from extractManual to
 * createNotification, so the completion notification needs extractManual to have set it first.
 */
package com.welbedex.snappcorder.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.Snappcorder;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.ui.activities.PlaybackActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ManualExtractionService extends IntentService {
    public static final String TAG = ManualExtractionService.class.getSimpleName();

    /**
     * Static so it is shared by every instance; onHandleIntent holds it true only while
     * extractManual runs, and IntentService handles queued intents one after another on its worker
     * thread.
     */
    private static boolean extractionInProgress = false;
    private NotificationManager notificationManager =  null;
    /**
     * Id of the Snappcording made by the latest extraction, or -1 before any has been made; it
     * goes into the completion notification's PlaybackActivity intent.
     */
    private static long sc_id = -1;

    public ManualExtractionService() {
        super("ManualExtractionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Fetched lazily; only the completion notification is posted through it, because progress
        // goes through startForeground.
        if (notificationManager == null){
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (!extractionInProgress) {
            extractionInProgress = true;
            extractManual();
            extractionInProgress = false;
        }
    }

    /**
     * Builds either the progress notification or the completion notification; for example, current
     * 4,194,304 of total 8,388,608 gives the text "50.0%".
     */
    private NotificationCompat.Builder createNotification(long current, long total, boolean complete){

        NotificationCompat.Builder noti = new NotificationCompat.Builder(this);
        noti.setContentTitle(!complete ? "Extracting: The Snappcorder Manual" : "The Snappcorder Manual");
        noti.setSmallIcon(!complete ? R.drawable.ic_file_download_white_24dp : R.drawable.ic_stat_notify_record_small);
        noti.setAutoCancel(true);

        if (complete){

            Intent action = new Intent(getApplicationContext(), PlaybackActivity.class);
            action.putExtra(PlaybackActivity.EXTRA_SNAPPCORDING_ID, sc_id);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(PlaybackActivity.class);
            stackBuilder.addNextIntent(action);

            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so a
            // tap delivers the current sc_id.
            PendingIntent notiIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            noti.setContentIntent(notiIntent);
        }

        // The completion call passes (1, 1, true), so current and total are unused when complete
        // is true.
        String contentText = complete ? "Tap to open The Snappcorder Manual" : String.format("%.1f%%", ((float)current / total) * 100.0f);
        noti.setContentText(contentText);

        return noti;
    }

    private void extractManual(){

        AssetManager assetManager = getAssets();

        long totalSize = 0;
        long currentSize = 0;
        int totalFiles = 0;
        int currentFile = 0;

        ZipInputStream zis = null;
        BufferedOutputStream bos = null;
        MediaPlayer mp = null;
        try {

            // First pass: count files and total uncompressed size for progress reporting
            InputStream is = assetManager.open(Snappcorder.MANUAL_ASSET);
            zis = new ZipInputStream(is);

            ZipEntry ze;
            while((ze = zis.getNextEntry()) != null) {

                // Directories add nothing to the file count or the byte total.
                if (ze.isDirectory()) continue;

                totalFiles++;
                totalSize += ze.getSize();
            }

            // ZipInputStream only reads forward, so the second pass reopens the asset from the
            // start.
            zis.close();

            // Foreground id 1 starts at 0% before the Snappcording is created; the per-file
            // updates below replace this same notification.
            startForeground(1, createNotification(currentSize, totalSize, false).build());

            // The recording is created before copying because its getDir() is the target folder
            // for every entry.
            Snappcording sc = new Snappcording(this, Snappcorder.MANUAL_TITLE);
            sc_id = sc.getId();

            is = assetManager.open(Snappcorder.MANUAL_ASSET);
            zis = new ZipInputStream(is);

            BufferedInputStream bis;
            FileOutputStream fos;

            byte[] buffer = new byte[16384];
            int count;
            String fname;
            while((ze = zis.getNextEntry()) != null) {

                // Entry names are joined onto the folder as they stand, so a file in a subfolder
                // needs that folder's directory entry to come earlier in the archive; otherwise
                // FileOutputStream throws and the whole extraction stops.
                fname = sc.getDir() + "/" + ze.getName();

                if (ze.isDirectory()) {
                    new File(fname).mkdirs();
                    continue;
                }

                // A file that already exists is skipped, and its bytes are not added to
                // currentSize.
                if (new File(fname).exists()) continue;

                fos = new FileOutputStream(fname);
                bos = new BufferedOutputStream(fos, 16384);
                // read on this wrapper returns -1 at the end of the current entry, not the whole
                // archive, so the inner loop copies exactly one file.
                bis = new BufferedInputStream(zis);

                while ((count = bis.read(buffer, 0, 16384)) != -1) {

                    bos.write(buffer, 0, count);
                    // Counts uncompressed bytes, matching the getSize() sum, so the percentage
                    // reaches 100 when every entry is written.
                    currentSize += count;
                }

                bos.flush();
                bos.close();
                zis.closeEntry();
                currentFile++;

                // Calling startForeground again with id 1 updates the progress notification after
                // each file.
                startForeground(1, createNotification(currentSize, totalSize, false).build());
            }

            zis.close();
            Log.d(TAG, "Successfully extracted manual, getting media info");

            mp = new MediaPlayer();
            // prepare() is synchronous; an unplayable path throws IOException, and the flag and
            // completion notification are then never written.
            mp.setDataSource(sc.getPath());
            mp.prepare();

            sc.setLength(mp.getDuration());
            sc.setDate(System.currentTimeMillis());
            sc.setHidden(false);
            sc.save();

            Log.d(TAG, "Media info saved");

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            // Set only after the recording is saved, so an extraction that fails leaves the flag
            // false.
            sharedPref.edit().putBoolean(Snappcorder.KEY_MANUAL_EXTRACTED, true).apply();

            // Posted only after success. Id 2 differs from the foreground id 1, so
            // stopForeground(true) does not remove this notification.
            notificationManager.notify(2, createNotification(1, 1, true).build());
        }
        catch (IOException ex){

            Log.e(TAG, "Manual extraction error: " + ex.getMessage());
        }
        finally {
            // Streams and the player are given back after a failure too.
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(zis);
            if (mp != null) mp.release();
        }

        // Runs after success and after IOException, removing the id 1 progress notification but
        // leaving the id 2 completion notification.
        stopForeground(true);
    }
}
