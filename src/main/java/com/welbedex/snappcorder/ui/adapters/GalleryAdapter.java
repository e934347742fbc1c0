/*
 * Feeds a list of Snapp items to an adapter view as square thumbnails, each labelled with the time
 * span of the snapp's timestamp. The constructor sizes the thumbnails once from the screen, and
 * getView reuses recycled cells through the GalleryViewHolder kept in each view's tag. Each bind
 * starts a BitmapTask on the thread pool, which decodes the image by width to the thumbnail size
 * and caches it. The list is supplied by a constructor; the one-argument constructor leaves it
 * unset.
 */
package com.welbedex.snappcorder.ui.adapters;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.Snapp;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.ui.asynctasks.BitmapTask;
import com.welbedex.snappcorder.util.TimeSpan;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    public static final String TAG = GalleryAdapter.class.getSimpleName();
    /**
     * Divisor applied to the shorter screen side to get the thumbnail edge.
     */
    public static final int THUMB_SCALE = 4;

    private LayoutInflater inflater;
    private List<Snapp> snapps;

    private int thumbSize;

    public GalleryAdapter(Context context) {
        inflater = LayoutInflater.from(context);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screen = new Point();
        // getSize fills screen with the display size in pixels; a 1080 x 1920 screen gives a
        // thumbnail edge of 1080 / 4 = 270 in either orientation.
        wm.getDefaultDisplay().getSize(screen);

        // Save height or width, whichever is smaller
        thumbSize = (screen.x < screen.y ? screen.x : screen.y) / THUMB_SCALE;

        Log.d(TAG, String.format("Width: %d, Height: %d", screen.x, screen.y));
        Log.d(TAG, String.format("Thumb size: %d", thumbSize));
    }

    public GalleryAdapter(Context context, List<Snapp> snapps) {
        this(context);
        this.snapps = snapps;
    }

    public GalleryAdapter(Context context, Snappcording sc) {
        this(context, sc.getSnapps());
    }

    @Override
    public int getCount() {
        return snapps.size();
    }

    @Override
    public Object getItem(int position) {
        return snapps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions shifted by one, so position 0 has id 1.
        return position + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gallery_item, parent, false);

            holder = new GalleryViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);

            // Set layout params programmatically
            holder.image.setLayoutParams(new FrameLayout.LayoutParams(thumbSize, thumbSize));
            // Both children are sized to the thumbnail edge in code, with the title pinned to the
            // bottom of the frame over the image.
            holder.title.setLayoutParams(new FrameLayout.LayoutParams(thumbSize, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            // Stores the holder so a recycled convertView skips the findViewById lookups in the
            // else branch.
            convertView.setTag(holder);
        } else {
            holder = (GalleryViewHolder) convertView.getTag();
        }

        if (snapps != null) {
            // Height 0 makes BitmapTask decode by width to thumbSize; the task tags the ImageView,
            // so a load started for an earlier position of this recycled view no longer sets its
            // image.
            new BitmapTask(snapps.get(position).getPath(), holder.image, thumbSize, 0, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        final long time = snapps.get(position).getTimestamp();
        holder.title.setText(TimeSpan.fromMilliseconds(time).toString());

        // Keeps the bound item on the holder, so code holding the cell view can reach its Snapp.
        holder.snapp = snapps.get(position);

        return convertView;
    }

}
