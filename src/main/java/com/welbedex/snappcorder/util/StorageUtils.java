package com.welbedex.snappcorder.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Utilities for working with device storage.
 */
public class StorageUtils {

    // Tag for debugging
    public static final String TAG = StorageUtils.class.getSimpleName();

    // Checks whether the device is readable/writable
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only a full mount counts as writable. Read-only mounts count as readable below.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Extracts a zip file to an output directory, much like
     * a file manager would extract a zipped file
     */
    public static boolean extractZip(InputStream is, String outputPath) {
        ZipInputStream zis = new ZipInputStream(is);
        FileOutputStream fout = null;
        try {
            // The trailing separator makes the prefix test reject sibling folders whose names
            // merely start with the output folder's name.
            String outputRoot = new File(outputPath).getCanonicalPath() + File.separator;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // The canonical path below resolves ".." parts, so entries that climb out of the
                // output directory are logged and skipped.
                String path = outputPath + "/" + ze.getName();

                // Skip entries that would land outside the output directory
                if (!new File(path).getCanonicalPath().startsWith(outputRoot)) {
                    Log.e(TAG, "Skipping entry outside output directory: " + ze.getName());
                    continue;
                }

                if (ze.isDirectory()) {
                    File folder = new File(path);
                    folder.mkdirs();
                } else {
                    // An archive need not list a file's folders, so they are made here.
                    new File(path).getParentFile().mkdirs();
                    fout = new FileOutputStream(path);
                    // Copies one byte at a time until read returns -1 at the end of the current
                    // entry.
                    int inByte = zis.read();
                    while (inByte != -1) {
                        fout.write(inByte);
                        inByte = zis.read();
                    }
                    zis.closeEntry();
                    fout.close();
                }

            }
            // Closing the zip stream also closes the stream it wraps.
            zis.close();
        } catch (IOException e) {
            Log.e(TAG, "Extraction failed: " + e.getMessage());
            // Any IOException stops the whole extraction. Files already written stay on disk.
            return false;
        } finally {
            // Closes what an IOException left open.
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(zis);
        }
        return true;
    }

}
