/*
 * Represents one photo file in a recording's directory, whose name "Snapp_<digits>.<ext>" encodes
 * a timestamp. The constructor checks the name against the pattern and parses the number.
 * reposition renames the file to a new timestamp, stepping forward past names already taken, and
 * compareTo orders snapps by timestamp. SNAPP_FILTER lets Commons IO list matching files, which
 * Snappcording.getSnapps turns into Snapp objects. Tag and description are kept only in memory.
 */
package com.welbedex.snappcorder.data;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class Snapp implements Comparable<Snapp> {
    public static final String TAG = Snapp.class.getSimpleName();

    public static final String PHOTO_NAME_PREFIX = "Snapp_";
    public static final String PHOTO_SAVE_EXT = ".jpg";
    /**
     * Prefix, number, then suffix: formatName(42, ".JPG") gives "Snapp_42.jpg".
     */
    private static final String SNAPP_FORMAT = "%s%d%s";

    private long timestamp;
    private File file;
    private String tag;
    private String description;

    public Snapp(File file) throws IllegalArgumentException {
        this.file = file;

        String name = file.getName().toLowerCase();
        // Both the name and the pattern are lowercased, so "SNAPP_7.PNG" is accepted.
        if (!name.matches(SNAPP_PATTERN)) {
            throw new IllegalArgumentException("File name or format invalid: " + name);
        }

        // Splitting on underscore or dot turns "Snapp_123.jpg" into ["Snapp", "123", "jpg"], and
        // index 1 is parsed. The pattern allows up to 10 digits, so values above Integer.MAX_VALUE
        // throw NumberFormatException. That exception is an IllegalArgumentException, so getSnapps
        // skips those files.
        timestamp = Integer.parseInt(file.getName().split("_|\\.")[1]);
    }

    /**
     * Returns true without any change when the timestamp is the same or the file no longer exists.
     * In the missing-file case the stored timestamp also stays as it was.
     */
    public boolean reposition(long newTimestamp) {
        if (newTimestamp != timestamp) {
            if (file.exists()) {
                try {
                    // The current extension is kept and lowercased by formatName, so a ".PNG" file
                    // stays a png.
                    String ext = "." + FilenameUtils.getExtension(getPath());
                    File newFile = new File(getDir(), formatName(newTimestamp, ext));

                    // Steps past names already taken: if Snapp_100.jpg exists, Snapp_101.jpg is
                    // tried next, and so on. The timestamp finally stored may therefore be larger
                    // than the one requested.
                    while (newFile.exists()) {
                        newFile = new File(getDir(), formatName(++newTimestamp, ext));
                    }

                    FileUtils.moveFile(file, newFile);
                    file = newFile;
                    timestamp = newTimestamp;
                } catch (Exception ex) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Lowercased so it can match the lowercased file names. It accepts 1 to 10 digits and a .jpg,
     * .jpeg or .png extension.
     */
    private static final String SNAPP_PATTERN = "Snapp_[0-9]{1,10}((\\.jpg)|(\\.jpeg)|(\\.png))".toLowerCase();
    public static final IOFileFilter SNAPP_FILTER = new IOFileFilter() {
        @Override
        public boolean accept(File file) {
            String name = file.getName().toLowerCase();

            return name.matches(SNAPP_PATTERN);
        }

        @Override
        public boolean accept(File dir, String name) {
            // This overload rejects every name; only the File overload accepts anything.
            return false;
        }
    };

    /**
     * A file that is already gone counts as deleted.
     */
    public boolean delete() {
        return !file.exists() || file.delete();
    }

    public File getFile() {
        return file;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public String getDir() {
        return file.getParent();
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int compareTo(Snapp another) {
        // Orders by ascending timestamp, using the difference cast to int.
        return (int) (getTimestamp() - another.getTimestamp());
    }

    public static String formatName(long timestamp, String suffixWithDot) {
        return String.format(SNAPP_FORMAT, PHOTO_NAME_PREFIX, timestamp, suffixWithDot.toLowerCase());
    }
}
