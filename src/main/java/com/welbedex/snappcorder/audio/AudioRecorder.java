/*
 * Records microphone audio as AAC in MPEG-4 with pause and resume by writing each recording
 * stretch to its own temporary part file next to the output file. On save, the current part is
 * finalised and a background thread joins all parts with mp4parser into the output file. It then
 * reads the file's duration and size and reports them on the main thread. One int state decides
 * which calls act: record from not-started or paused, pause from recording, save from recording or
 * paused, and discard from paused or saved. Every failure goes through onException, which moves
 * the state to STATE_ERROR and posts the exception to the listener on the main looper.
 */
package com.welbedex.snappcorder.audio;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class AudioRecorder
        implements MediaRecorder.OnErrorListener {

    public static final String TAG = AudioRecorder.class.getSimpleName();

    /**
     * Compared only for equality, and exposed to callers through getState().
     */
    public static final int
            STATE_NOT_STARTED = 0x00000001,
            STATE_RECORDING = 0x00000002,
            STATE_PAUSED = 0x00000003,
            STATE_SAVING = 0x00000004,
            STATE_SAVED = 0x00000005,
            STATE_DISCARDED = 0x00000006,
            STATE_ERROR = 0x00000007;

    /**
     * PART_NAME is formatted with tmpIndex, giving prefixes such as "part0_" and "part1_", and
     * createTempFile appends generated characters before ".m4a".
     */
    private static final String
            AUDIO_EXT = ".m4a",
            PART_NAME = "part%s_",
            TEMP_NAME = "out_";

    /**
     * Bound to the main looper so listener callbacks run on the UI thread even when raised from
     * the save thread.
     */
    private Handler mHandler;
    private OnExceptionListener onExceptionListener;
    private MediaRecorder mediaRecorder;
    private File outputFile;
    private int state;
    /**
     * Every part is recorded with these same settings, so the parts can be joined track by track
     * on save.
     */
    private int channels = 2;
    private int bitrate = 128000;
    private int sampleRate = 44100;
    /**
     * Numbers part prefixes in recording order; it only increases.
     */
    private int tmpIndex = 0;
    /**
     * Parts in recording order, which is the order mergeFiles joins them.
     */
    private List<File> parts = new ArrayList<>(1);

    public interface OnSaveCompleteListener {
        public void onSaveComplete(File outputFile, long duration, long size);
    }
    public interface OnExceptionListener {
        public void onException(Exception ex);
    }

    /**
     * Only stores the destination; no file or directory is created until record().
     */
    public AudioRecorder(File outputFile) {
        mHandler = new Handler(Looper.getMainLooper());
        this.outputFile = outputFile;
        state = STATE_NOT_STARTED;
    }

    /**
     * Starts a fresh part and returns true, or returns false when recording is already running,
     * after save or discard, after an error, or when setup fails.
     */
    public boolean record() {
        if (state == STATE_NOT_STARTED || state == STATE_PAUSED) {

            Log.d(TAG, "record()");

            // Each recording session goes to its own part file, merged on save
            File tmpFile;
            try {
                // The parent directory must exist because both part files and merged temporary
                // files are created there.
                FileUtils.forceMkdir(outputFile.getParentFile());
                tmpFile = File.createTempFile(String.format(PART_NAME, tmpIndex++), AUDIO_EXT,
                        outputFile.getParentFile());
            }
            catch (IOException ex) {
                Log.e(TAG, "record(): " + ex.getMessage());
                onException(ex);
                return false;
            }

            // The part is listed before prepare(), so it stays in parts even when prepare() fails
            // below.
            parts.add(tmpFile);

            // Setter order follows MediaRecorder's state machine: source, then output format, then
            // output file and encoder settings, then prepare().
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnErrorListener(this);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(tmpFile.getAbsolutePath());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioChannels(channels);
            mediaRecorder.setAudioEncodingBitRate(bitrate);
            mediaRecorder.setAudioSamplingRate(sampleRate);
            try {
                mediaRecorder.prepare();
            } catch (IOException ex) {
                Log.e(TAG, "mediaRecorder.prepare(): " + ex.getMessage());
                mediaRecorder.release();
                mediaRecorder = null;
                onException(ex);
                return false;
            }

            Log.d(TAG, "Starting...");
            mediaRecorder.start();
            state = STATE_RECORDING;
            return true;
        }
        return false;
    }

    /**
     * A stopped MediaRecorder cannot resume, so the recorder is released here and the next
     * record() opens a new part; calling pause() again while paused returns true without acting.
     */
    public boolean pause() {
        if (state == STATE_RECORDING) {
            Log.d(TAG, "pause()");
            try {
                // stop() finalises the current part file so it can be read when merging.
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                state = STATE_PAUSED;
                return true;
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
                // A failed stop still gives the microphone back.
                mediaRecorder.release();
                mediaRecorder = null;
                onException(ex);
            }
            return false;
        }
        return state == STATE_PAUSED;
    }

    /**
     * Returns at once. pause() finalises the running part, and the state becomes STATE_SAVING
     * before the thread starts, so record, pause and discard do nothing during the merge.
     */
    public void save(final OnSaveCompleteListener listener) {
        if ((state == STATE_RECORDING || state == STATE_PAUSED)
                && parts.size() > 0) {

            Log.d(TAG, "save(): " + listener);
            pause();

            state = STATE_SAVING;
            if (parts.size() > 0) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // Used only to read the merged file's duration in milliseconds.
                        MediaPlayer player = new MediaPlayer();
                        try {
                            mergeFiles();
                            player.setDataSource(outputFile.getAbsolutePath());
                            player.prepare();
                            final long duration = player.getDuration();
                            final long size = FileUtils.sizeOf(outputFile);
                            state = STATE_SAVED;
                            // The listener is called only when a merged file exists, and it is
                            // posted to the main thread.
                            if (listener != null && outputFile.exists()) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSaveComplete(outputFile, duration, size);
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "save(): " + ex.getMessage());
                            onException(ex);
                        } finally {
                            if (player != null) {
                                player.reset();
                                player.release();
                            }
                        }
                    }
                };
                // Merging and MP4 writing are file I/O, so they run off the caller's thread.
                new Thread(task).start();
            }
        }
    }

    /**
     * Deletes only the part files; outputFile is left in place.
     */
    public void discard() {
        if ((state == STATE_PAUSED || state == STATE_SAVED)
                && parts.size() > 0) {
            Log.d(TAG, "discard()");
            for (File part : parts)
                if (!part.delete())
                    Log.e(TAG, "part.delete(): unable to delete " + part.getAbsolutePath());
            state = STATE_DISCARDED;

        }
    }

    // Concatenates all parts into the output file, deleting the parts on the way
    private void mergeFiles() throws IOException {
        Log.d(TAG, "mergeFiles()");

        // With parts A, B and C, A and B are appended into tmp1 and then deleted. Next, tmp1 and C
        // go into tmp2, and tmp1 and C are deleted. Finally tmp2 is moved to outputFile, so at
        // most one merged temporary file remains between steps.
        int len = parts.size();
        if (len > 1) {
            File tmp = append(parts.get(0), parts.get(1));
            parts.get(0).delete();
            parts.get(1).delete();
            for (int i = 2; i < len; i++) {
                File f = append(tmp, parts.get(i));
                tmp.delete();
                parts.get(i).delete();
                tmp = f;
            }
            // Commons IO's moveFile throws if outputFile already exists, which sends save into its
            // error path.
            FileUtils.moveFile(tmp, outputFile);
        }
        else if (parts.size() == 1) {
            // A single part is renamed rather than rebuilt. On failure the error is reported but
            // not thrown, so save goes on to open the output file with the player.
            if (!parts.get(0).renameTo(outputFile)) {
                String msg = "parts.size() == 1: renameTo() failed";
                Log.e(TAG, msg);
                onException(new Exception(msg));
            }
        }
    }

    /**
     * Returns a new temporary file in the output directory in which each track of clip1 is
     * followed by the matching track of clip2. Neither input is modified, and the caller deletes
     * them.
     */
    private File append(File clip1, File clip2) throws IOException {

        Log.d(TAG, String.format("append(): %s, %s",
                clip1.getAbsolutePath(), clip2.getAbsolutePath()));

        Movie m1 = MovieCreator.build(clip1.getAbsolutePath());
        Movie m2 = MovieCreator.build(clip2.getAbsolutePath());

        List<Track> t1 = m1.getTracks();
        List<Track> t2 = m2.getTracks();

        // Tracks are paired by index, so the counts must match, and inputs with no tracks are
        // rejected as well.
        if (t1.size() != t2.size() || t1.size() <= 0)
            throw new IllegalArgumentException(
                    "Both inputs must have the same number of audio tracks and no video tracks.");

        Movie mergedMovie = new Movie();
        for (int i = 0, l = t1.size(); i < l; i++)
            mergedMovie.addTrack(new AppendTrack(t1.get(i), t2.get(i)));

        Container mp4file = new DefaultMp4Builder().build(mergedMovie);

        // Each call writes to a new temporary file, so the result never overwrites either input.
        File out = File.createTempFile(TEMP_NAME, AUDIO_EXT, outputFile.getParentFile());
        FileOutputStream mergedOutStream = null;
        WritableByteChannel mergedOutChannel = null;
        try {
            mergedOutStream = new FileOutputStream(out);
            mergedOutChannel = Channels.newChannel(mergedOutStream);
            mp4file.writeContainer(mergedOutChannel);
        } finally {
            if (mergedOutStream != null)
                mergedOutStream.close();
            if (mergedOutChannel != null)
                mergedOutChannel.close();
        }

        return out;
    }

    public int getState() {
        return state;
    }

    /**
     * Registered on each recorder in record(); receives MediaRecorder's what and extra codes.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // A recorder that reported an error records no more, so it is released.
        mr.release();
        mediaRecorder = null;
        onException(new Exception(String.format("onError(): %d, %d", what, extra)));
    }

    public OnExceptionListener getOnExceptionListener() {
        return onExceptionListener;
    }

    public void setOnExceptionListener(OnExceptionListener onExceptionListener) {
        this.onExceptionListener = onExceptionListener;
    }

    /**
     * Every failure path ends here. In STATE_ERROR, record, pause, save and discard all return
     * without acting, and the listener is reached through the main-looper handler even when the
     * error comes from the save thread.
     */
    private void onException(final Exception ex) {
        Log.e(TAG, "onException(): " + ex.getMessage());
        state = STATE_ERROR;
        if (onExceptionListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onExceptionListener.onException(ex);
                }
            });
        }
    }
}
