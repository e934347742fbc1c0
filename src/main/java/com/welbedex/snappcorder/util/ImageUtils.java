/*
 * Helpers for loading and checking images. Files are decoded in two passes, downsampled by a power
 * of two toward a requested width or height. There is also a magic-byte check for JPEG and PNG
 * streams, a display-name lookup for content Uris, and enabling or dimming of image buttons. The
 * width and height sample calculators hand off to each other for very tall or very wide images,
 * using the screen's longest side, fixed when the class loads.
 */
package com.welbedex.snappcorder.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.welbedex.snappcorder.ui.asynctasks.BitmapTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * A whole bunch of different utilities for working
 * with image files and optimization specifically.
 */
public class ImageUtils {

    // Tag for debugging
    public static final String TAG = ImageUtils.class.getSimpleName();

    public static final float RATIO_THRESHOLD = 1.6F;

    // A constant for the largest screen length
    public static final int LARGEST_LENGTH;

    static {
        // Runs once, on first use of the class, so BitmapTask.getContext() must already return a
        // context by then; a 1080x1920 display gives LARGEST_LENGTH 1920.
        WindowManager manager = (WindowManager) BitmapTask.getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        manager.getDefaultDisplay().getSize(size);
        LARGEST_LENGTH = (size.x > size.y) ? size.x : size.y;
    }

    // Efficient methods with horizontal and vertical compensation
    public static Bitmap decodeSampledWidthBitmapFromFile(String path, int reqWidth) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight without allocating pixels; the
        // second decode then reads the image at the chosen sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleWidth(options, reqWidth);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
    public static Bitmap decodeSampledHeightBitmapFromFile(String path, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleHeight(options, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
    public static int calculateInSampleWidth(BitmapFactory.Options options, int reqWidth) {
        // Images narrower than 8:15 are sampled by height against the screen's longest side,
        // ignoring reqWidth; the hand-off never bounces back, since such an image is never wider
        // than 16:5.
        if ((float)options.outWidth / options.outHeight < 0.53333336f) {  /*8:15*/
            return calculateInSampleHeight(options, LARGEST_LENGTH);
        }
        int inSampleSize = 1;
        if (options.outWidth > reqWidth) {
            final int halfWidth = options.outWidth / 2;
            // Doubles the sample size until half the width divided by it no longer exceeds
            // reqWidth, so the decoded width stays above reqWidth: a width of 4000 with reqWidth
            // 500 tries 1 and 2, then stops at 4 and decodes to 1000.
            while ((halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    public static int calculateInSampleHeight(BitmapFactory.Options options, int reqHeight) {
        // Panoramas wider than 16:5, such as 6400x1000, are sampled by width against the screen's
        // longest side instead of reqHeight.
        if ((float)options.outWidth / options.outHeight > (16f/5f)) {  /*16:5, 3.2*/
            return calculateInSampleWidth(options, LARGEST_LENGTH);
        }
        int inSampleSize = 1;
        if (options.outHeight > reqHeight) {
            final int halfHeight = options.outHeight / 2;
            while ((halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // Some common file headers in HEX
    public static final String HEADER_JPEG = "FFD8";
    public static final String HEADER_PNG = "89504E470D0A1A0A";

    // Checks whether a given image is a valid image file type
    public static boolean isValidImage(InputStream stream) throws IOException, IndexOutOfBoundsException {
        byte[] bytes = new byte[8];
        // Advances the stream by the bytes read, so a caller must reopen or reset it before
        // decoding; %02X prints each byte as two uppercase hex digits, with negative bytes shown
        // unsigned, so -1 becomes FF.
        stream.read(bytes, 0, bytes.length);

        // Convert the bytes into readable hex format
        String header = String.format("%02X%02X%02X%02X%02X%02X%02X%02X",
                bytes[0], bytes[1], bytes[2], bytes[3],
                bytes[4], bytes[5], bytes[6], bytes[7]);

        // Check for a JPEG or PNG header
        return (header.startsWith(HEADER_JPEG)) ||
                (header.startsWith(HEADER_PNG));
    }

    // Gets the file name from a Uri
    public static String getFileName(Context context, Uri uri) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    uri,
                    new String[]{MediaStore.Images.Media.DISPLAY_NAME},
                    null,
                    null,
                    null
            );
            // Index the title of the media (file name)
            int titleIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            // An empty result makes moveToFirst return false, and getString then throws; the
            // finally block closes the cursor on every path.
            c.moveToFirst();
            return c.getString(titleIndex);
        } finally {
            if (c != null) c.close();
        }
    }

    // Change the state of an image button with alpha feedback
    public static void enableImageButton(ImageButton button, boolean enable) {
        if (enable) {
            button.setEnabled(true);
            button.setAlpha(1f);
        } else {
            button.setEnabled(false);
            button.setAlpha(0.3f);
        }
    }

}
