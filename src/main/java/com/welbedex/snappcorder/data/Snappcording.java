/*
 * Models one recording: an audio file at <external
 * storage>/Snappcorder/Snappcordings/<title>/<title>.m4a, plus a database row with its title,
 * date, length, size, tag, description and hidden flag. The short constructors insert a hidden row
 * to obtain an id, derive the title and create the directory with a .nomedia marker. The long
 * constructor rebuilds an object from a stored row. Setters only mark the object modified; save
 * writes it through ScDbHandler and, when the title changed, moves the directory and file through
 * rename. getSnapps lists the photo files in the same directory as sorted Snapp objects.
 */
package com.welbedex.snappcorder.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welbedex.snappcorder.ui.asynctasks.SnappLoaderTask;
import com.welbedex.snappcorder.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Snappcording implements Comparable<Snappcording> {
    public static final String TAG = Snappcording.class.getSimpleName();
    public static final int MAX_TAG_LEN = 64;
    public static final int MAX_DESCRIPTION_LEN = 256;
    public static final String AUDIO_EXT = ".m4a";
    public static final String EXTERNAL_STORAGE_DIR = "Snappcorder/Snappcordings";
    public static final String DEFAULT_TITLE_FORMAT = "Snappcording %04d";
    /**
     * Base, storage dir, title as directory, then title plus extension: title "Talk" gives
     * "<base>/Snappcorder/Snappcordings/Talk/Talk.m4a".
     */
    public static final String DEFAULT_PATH_FORMAT = "%s/%s/%s/%s%s";
    public static final String NO_MEDIA_FILE = ".nomedia";
    /**
     * Characters outside this allowed set are removed from titles by sterilizeTitle.
     */
    public static final String TITLE_FILTER_REGEX = "[^a-zA-Z0-9-_#'&\\., ]";

    private Context mContext;

    private long id;
    private long date;
    private long length;
    private long size;
    private String title;
    private String path;
    private String tag;
    private String description;
    private boolean hidden;
    /**
     * Set by any setter that changes a value, and cleared only by a successful save.
     */
    private boolean isModified;

    /**
     * Static and filled once by the first constructor through initDirs. createExternalAbsolutePath
     * reads EXTERNAL_BASE_DIR, so until some Snappcording has been built, String.format writes
     * "null" into the path.
     */
    public static File INTERNAL_BASE_DIR;
    public static File EXTERNAL_BASE_DIR;

    // New snappcording which is, by default, hidden until fully saved
    public Snappcording(Context context) throws IOException {
        this(context, null);
    }

    public Snappcording(Context context, String title) throws IOException {
        mContext = context.getApplicationContext();
        initDirs(mContext);
        // Set before the insert so the new row is stored hidden and stays out of
        // fetchSnappcordings until it is saved visible.
        hidden = true;

        ScDbHandler db = ScDbHandler.getInstance(mContext);
        // The row is inserted before title and path are set, so those columns start empty until a
        // later update. A negative id means the insert failed.
        id = db.addSnappcording(this);

        if (id < 0) {
            throw new IOException("Snappcording creation failed. Unable to add to database.");
        }
        // This must come after the insert, because a null title falls back to the id-based
        // default.
        this.title = sterilizeTitle(title);

        File snappcordingDir = new File(createExternalAbsolutePath(this.title));
        this.path = snappcordingDir.getAbsolutePath();
        // Without writable external storage, the directory is not made.
        if (StorageUtils.isExternalStorageWritable()) {
            File newParentDir = snappcordingDir.getParentFile();
            // Creates only the recording's directory; the audio file itself is not created here.
            // The .nomedia marker tells the Android media scanner to skip this directory.
            FileUtils.forceMkdir(newParentDir);

            new File(newParentDir, NO_MEDIA_FILE).createNewFile();
        }
    }

    public Snappcording(Context context, long id,
                        String path, String title,
                        long date, long length, long size,
                        String tag, String description,
                        int hidden) {

        // Rebuilds an object from a stored row. isModified starts false, and any non-zero hidden
        // value means hidden. The stored title is cleaned again, so a null title reads back as the
        // default.
        mContext = context.getApplicationContext();
        initDirs(mContext);

        this.id = id;
        this.path = path;

        this.date = date;
        this.length = length;
        this.size = size;

        this.title = sterilizeTitle(title);
        this.tag = tag;
        this.description = description;
        this.hidden = (hidden != 0);
    }

    /**
     * Only the first call sets both directories; contexts passed later do not change them.
     */
    private void initDirs(Context context) {
        if (INTERNAL_BASE_DIR == null) {
            INTERNAL_BASE_DIR = context.getFilesDir();
            EXTERNAL_BASE_DIR = Environment.getExternalStorageDirectory();
        }
    }

    public static String createExternalAbsolutePath(String recordingTitle) {
        return String.format(DEFAULT_PATH_FORMAT,
                EXTERNAL_BASE_DIR, EXTERNAL_STORAGE_DIR, recordingTitle, recordingTitle, AUDIO_EXT);
    }

    /**
     * Returns true without doing anything when the file is missing or the cleaned title gives the
     * path it already has. The database is updated only after both moves succeed.
     */
    public boolean rename(String title) {
        File srcFile = new File(getPath());

        if (srcFile.exists()) {
            title = sterilizeTitle(title);
            File dstFile = new File(createExternalAbsolutePath(title));

            if (!dstFile.equals(srcFile)) {
                Log.d(TAG, "rename()");

                Log.d(TAG, String.format("Moving %s to %s",
                        srcFile.getAbsolutePath(), dstFile.getAbsolutePath()));

                try {
                    String filename = srcFile.getName();
                    // The whole directory moves first and then the audio file inside it is
                    // renamed. For example, ".../Old/Old.m4a" first becomes ".../New/Old.m4a" and
                    // then ".../New/New.m4a". Photos in the directory move along with it.
                    FileUtils.moveDirectory(srcFile.getParentFile(), dstFile.getParentFile());
                    FileUtils.moveFile(new File(dstFile.getParentFile(), filename), dstFile);
                } catch (Exception ex) {
                    Log.e(TAG, "Rename failed: " + ex.getMessage());
                    return false;
                }

                // The fields change only after both moves succeed, and the row is written from the
                // updated fields.
                this.title = title;
                this.path = dstFile.getAbsolutePath();

                ScDbHandler db = ScDbHandler.getInstance(mContext);
                db.updateSnappcording(this);
                Log.d(TAG, "Rename successful.");
            }
        }

        return true;
    }

    public boolean delete() {
        try {
            // Delete the parent dir which should be unique
            FileUtils.deleteDirectory(new File(getDir()));
        } catch (IOException ex) {
            Log.e(TAG, "Delete failed: " + ex.getMessage());
            return false;
        }

        ScDbHandler db = ScDbHandler.getInstance(mContext);
        db.deleteSnappcording(this);

        return true;
    }

    /**
     * With no stored row for this id the object is inserted. Otherwise it is written only when a
     * setter marked it modified, and with nothing to write it succeeds. A changed title then moves
     * the directory and audio file to it. isModified is cleared only on success.
     */
    public boolean save() {
        ScDbHandler db = ScDbHandler.getInstance(mContext);
        // The stored copy decides between insert and update and supplies the old title for the
        // rename check.
        Snappcording sc = db.getSnappcording(getId());
        boolean success = true;

        if (sc == null) {
            // Only success is checked here; the row id this insert returns is not stored in the
            // object.
            success = (db.addSnappcording(this) >= 0);
        } else {
            if (isModified) {
                success = (db.updateSnappcording(this) >= 0);
            }

            // Compares the stored title with the current one and, if they differ, moves the files
            // to match the current title.
            if (success && !sc.getTitle().contentEquals(getTitle())) {
                success = rename(getTitle());
            }
        }

        if (success) {
            isModified = false;
        }

        return success;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // The raw argument is compared before cleaning. Setting "Talk!" on a title "Talk" cleans
        // back to "Talk" but still marks the object modified, and a null argument switches to the
        // default title.
        if (!this.title.equals(title)) {
            this.title = sterilizeTitle(title);
            isModified = true;
        }
    }

    public String getPath() {
        return path;
    }

    public String getDir() {
        return new File(getPath()).getParent();
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        if (this.date != date) {
            this.date = date;
            isModified = true;
        }
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        if (this.length != length) {
            this.length = length;
            isModified = true;
        }
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        if (this.size != size) {
            this.size = size;
            isModified = true;
        }
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        // A null-aware comparison, so going from null to a value, or from a value to null, also
        // counts as a change.
        if (this.tag == null ? tag != null : !this.tag.equals(tag)) {
            this.tag = tag;
            isModified = true;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (this.description == null ? description != null : !this.description.equals(description)) {
            this.description = description;
            isModified = true;
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        if (this.hidden != hidden) {
            this.hidden = hidden;
            isModified = true;
        }
    }

    public String getDefaultTitle() {
        // %04d pads to at least four digits: id 7 gives "Snappcording 0007".
        return String.format(Snappcording.DEFAULT_TITLE_FORMAT, id);
    }

    public List<Snapp> getSnapps() {
        File dir = new File(getDir());
        List<File> files;

        try {
            // A null directory filter makes listFiles look only at the directory itself, not
            // subdirectories. If listing throws, the list is simply empty.
            files = new ArrayList<>(FileUtils.listFiles(dir, Snapp.SNAPP_FILTER, null));
        } catch (Exception ex) {
            files = new ArrayList<>();
        }

        List<Snapp> snapps = new ArrayList<>(files.size());

        for (File f : files) {
            try {
                snapps.add(new Snapp(f));
            } catch (IllegalArgumentException ex) {
                // Names that pass the filter but fail in the Snapp constructor are logged and left
                // out.
                Log.d(TAG, "Snapp creation failed: " + ex.getMessage());
            }
        }

        // Sorts by ascending photo timestamp through Snapp.compareTo.
        Collections.sort(snapps);

        return snapps;
    }

    public interface OnSnappsLoadedListener {
        void onSnappsLoaded(List<Snapp> snapps);
    };

    public void getSnappsAsync(OnSnappsLoadedListener listener) {
        // Loading is handed to SnappLoaderTask, which gets this recording and the listener that
        // receives the list.
        new SnappLoaderTask(this, listener).execute();
    }

    public boolean fileExists() {
        return new File(getPath()).exists();
    }

    @Override
    public int compareTo(Snappcording another) {
        // Orders recordings by ascending date.
        return Long.compare(getDate(), another.getDate());
    }

    /**
     * A null title falls back to the id-based default, so id must be set first. "Talk: notes!"
     * becomes "Talk - notes". If nothing but dots remains, the current title is kept when it is
     * longer than one character; otherwise the default is used.
     */
    private String sterilizeTitle(String title) {
        if(title == null){
            title = getDefaultTitle();
        }else{
            // Replaces a colon and an optional single space on each side with " - ", then removes
            // the disallowed characters.
            title = title.replaceAll(" ?: ?", " - ").replaceAll(Snappcording.TITLE_FILTER_REGEX, "");

            // "\\.*" also matches the empty string, so a title stripped to "", "." or ".." is
            // replaced instead of naming the current or parent directory.
            if (title.matches("\\.*")) {
                if (this.title != null && this.title.length() > 1) {
                    title = this.title;
                } else {
                    title = getDefaultTitle();
                }
            }
        }

        return title;
    }
}
