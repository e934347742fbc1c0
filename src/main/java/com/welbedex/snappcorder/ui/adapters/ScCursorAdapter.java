/*
 * Binds a cursor of recordings to list rows and supplies the undo views for swipe-to-dismiss.
 * swapCursor reads the preview preference into a static flag before each new cursor takes effect;
 * newView builds a row and its ScViewHolder, and bindView turns the cursor row into a
 * Snappcording, then loads its snapps asynchronously to fill the details line and, when enabled, a
 * background image through BitmapTask. Clicks on a row's preview and overflow buttons go to the
 * activity, which finds the recording id or the recording itself in the button's tag. Row ids come
 * from the cursor's _ID column.
 */
package com.welbedex.snappcorder.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.ScDbHandler;
import com.welbedex.snappcorder.data.ScEntry;
import com.welbedex.snappcorder.data.Snapp;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.ui.activities.SnappcordingListActivity;
import com.welbedex.snappcorder.ui.asynctasks.BitmapTask;
import com.welbedex.snappcorder.util.TimeSpan;

import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class ScCursorAdapter extends CursorAdapter implements UndoAdapter {

    public static final String TAG = ScCursorAdapter.class.getSimpleName();

    /**
     * Shared by all instances and refreshed on every swapCursor; it is true when the preference is
     * unset.
     */
    private static boolean showSnappPreview;

    private SnappcordingListActivity mActivity;
    /**
     * Filled once at construction; getScreenWidth picks the side that matches the current
     * orientation.
     */
    private Point mScreenDimens;

    public ScCursorAdapter(Context context, Cursor c, int flags, SnappcordingListActivity activity) {
        super(context, c, flags);
        mScreenDimens = new Point();
        mActivity     = activity;
        loadScreenDimens();
    }

    @SuppressWarnings("deprecation")
    private void loadScreenDimens() {
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(mScreenDimens);
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        // Returns -1 when there is no cursor or the position lies outside it; a successful
        // moveToPosition also leaves the cursor on the row read below.
        if ((cursor == null) || !(cursor.moveToPosition(position))) {
            return -1;
        }

        // The cursor must have an _ID column, because hasStableIds relies on it.
        return cursor.getLong(cursor.getColumnIndex(ScEntry._ID));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
        showSnappPreview = prefs.getBoolean(mActivity.getString(R.string.key_snapp_preview), true);
        // The flag is read before the swap so rows bound after it use the current setting.
        return super.swapCursor(c);
    }

    /**
     * Counts newView calls; used only in the log line below.
     */
    private int newViewHits;

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);
        View row = li.inflate(R.layout.sc_list_item, null);
        ScViewHolder holder = new ScViewHolder();

        holder.title   = (TextView) row.findViewById(R.id.sc_title);
        holder.details = (TextView) row.findViewById(R.id.sc_details);
        holder.background = (ImageView) row.findViewById(R.id.image_bg);
        holder.overflow = (ImageButton) row.findViewById(R.id.sc_overflow);
        holder.preview = (ImageButton) row.findViewById(R.id.sc_preview);

        // Placeholder shown in a new row until the snapp load in bindView replaces it.
        holder.details.setText(context.getString(R.string.msg_loading_details));

        row.setTag(holder);

        Log.d(TAG, "newView hits: " + ++newViewHits);
        return row;
    }

    /**
     * Counts bindView calls; used only in the log line below.
     */
    private int bindViewHits;

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ScViewHolder viewHolder = (ScViewHolder) view.getTag();
        final ImageButton overflow = viewHolder.overflow;
        final Snappcording sc = ScDbHandler.snappcordingFromCursor(context, cursor);

        viewHolder.title.setText(sc.getTitle());
        // Clearing keeps a recycled row from showing the previous recording's image, and the null
        // drawable also makes the check below start a new decode even when bgPath already matches.
        viewHolder.background.setImageDrawable(null);
        sc.getSnappsAsync(new Snappcording.OnSnappsLoadedListener() {
            @Override
            public void onSnappsLoaded(List<Snapp> snapps) {
                // A row bound to another recording since then is left to that recording's load.
                if (!Long.valueOf(sc.getId()).equals(viewHolder.preview.getTag())) return;

                TimeSpan length;
                // A negative stored length is shown as zero.
                if (sc.getLength() < 0)
                    length = TimeSpan.fromSeconds(0);
                else
                    length = TimeSpan.fromMilliseconds(sc.getLength());

                // The date is rendered in the device's default time zone.
                DateTime dt = new DateTime(sc.getDate(), DateTimeZone.forTimeZone(TimeZone.getDefault()));
                String details = String.format("%s | %s", dt.toString(DateTimeFormat.mediumDate()), length.toLongString());

                if (snapps.size() > 0) {
                    // Appends the count with a plural s from two on, so 1 gives " | 1 Snapp" and 3
                    // gives " | 3 Snapps".
                    details += String.format(" | %d Snapp%s", snapps.size(), snapps.size() > 1 ? "s" : "");

                    if (showSnappPreview) {
                        String path = snapps.get(0).getPath();
                        // Decodes only when the row has no image or last requested a different
                        // first snapp, so rebinding the same recording with its image still set
                        // skips the work.
                        if (viewHolder.bgPath == null || viewHolder.background.getDrawable() == null || !viewHolder.bgPath.equals(path)) {
                            // The decode width is a quarter of the orientation's width, for
                            // example 1080 / 4 = 270 in portrait on a 1080 x 1920 screen; height 0
                            // makes BitmapTask decode by width.
                            viewHolder.bgPath = path;
                            // Use screen width for scaling
                            new BitmapTask(path, viewHolder.background, getScreenWidth() / 4, 0, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }

                viewHolder.details.setText(details);
            }
        });

        // This tag identifies the recording the row currently shows; the load callback above
        // checks it, and the activity reads it on preview clicks.
        viewHolder.preview.setTag(Long.valueOf(sc.getId()));
        viewHolder.preview.setOnClickListener(mActivity);
        // The overflow button carries the whole Snappcording for the activity's click handler.
        overflow.setTag(sc);
        overflow.setOnClickListener(mActivity);

        Log.d(TAG, "bindView hits: " + ++bindViewHits);
    }

    public int getScreenWidth() {
        // Portrait takes the shorter stored side and landscape the longer, so a 1080 x 1920
        // display gives 1080 and 1920 respectively whichever way the dimensions were stored.
        return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
            mScreenDimens.x < mScreenDimens.y ? mScreenDimens.x : mScreenDimens.y :
            mScreenDimens.x > mScreenDimens.y ? mScreenDimens.x : mScreenDimens.y;
    }

    @SuppressWarnings("deprecation")
    @NonNull
    @Override
    public View getUndoView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View v = convertView;
        if (v == null) {

            // Freeze height
            parent.measure(0, 0);

            // measure(0, 0) above passes unspecified specs, so the parent reports its natural
            // height, which the new undo view then takes so the row keeps its size.
            v = LayoutInflater.from(mActivity).inflate(R.layout.sc_list_undo_view, parent, false);

            // Restore height
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(v.getLayoutParams());
            params.height = parent.getMeasuredHeight();
            v.setLayoutParams(params);

            UndoViewHolder holder = new UndoViewHolder();
            holder.undoButton = (Button) v.findViewById(R.id.undo);
            v.setTag(holder);
        }
        return v;
    }

    @NonNull
    @Override
    public View getUndoClickView(@NonNull View view) {
        // Expects a view made by getUndoView, whose tag holds the UndoViewHolder.
        UndoViewHolder holder = (UndoViewHolder) view.getTag();
        return holder.undoButton;
    }

}
