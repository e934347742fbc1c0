/*
 * Stand-in for the gallery app that answers ACTION_GET_CONTENT. Robolectric has no app to pick an
 * image with; this content provider (install() registers it) serves the files the user picked as
 * a gallery does: each under its own content Uri that names no file, its DISPLAY_NAME given by
 * query() and its bytes by openFile(). pick(file) is the gallery's answer to the request: the
 * result Intent holding the picked file's Uri.
 */
package com.welbedex.snappcorder.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class GalleryStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.welbedex.snappcorder.stubs.gallery";
    private static final Uri IMAGES = Uri.parse("content://" + AUTHORITY + "/images");

    private final List<File> files = new ArrayList<>();

    public static GalleryStandIn install() {
        return Robolectric.setupContentProvider(GalleryStandIn.class, AUTHORITY);
    }

    public Intent pick(File file) {
        files.add(file);
        return new Intent().setData(ContentUris.withAppendedId(IMAGES, files.size() - 1));
    }

    private File file(Uri uri) throws FileNotFoundException {
        int id = (int) ContentUris.parseId(uri);
        if (id < 0 || id >= files.size()) throw new FileNotFoundException(uri.toString());
        return files.get(id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException ex) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < row.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The picked files' types are not told; callers read the name and the bytes. */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The gallery is read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The gallery is read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The gallery is read only");
    }
}
