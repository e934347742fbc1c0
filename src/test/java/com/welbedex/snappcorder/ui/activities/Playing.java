package com.welbedex.snappcorder.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SeekBar;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.Snappcorder;
import com.welbedex.snappcorder.data.Snapp;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.services.PlaybackService;
import com.welbedex.snappcorder.util.StorageUtils;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/** The host's part for the playback tests: a recording made as the app makes one, and the bound service. */
final class Playing {

    static PlaybackService service;

    private Playing() {
    }

    /** A saved recording holding the manual's real audio and a Snapp (one of the manual's) at each time. */
    static Snappcording recording(String title, long... snappTimes) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.device();
        Snappcording sc = Host.saved(title, 6000, false);
        File manual = new File(app.getCacheDir(), "manual");
        manual.mkdirs();
        StorageUtils.extractZip(app.getAssets().open(Snappcorder.MANUAL_ASSET), manual.getPath());
        FileUtils.moveFile(new File(manual, Snappcorder.MANUAL_TITLE + Snappcording.AUDIO_EXT), new File(sc.getPath()));
        String[] shots = {"Snapp_1000.jpg", "Snapp_3000.jpg", "Snapp_5000.jpg"};
        for (int i = 0; i < snappTimes.length; i++) {
            FileUtils.copyFile(new File(manual, shots[i % 3]), new File(sc.getDir(), Snapp.formatName(snappTimes[i], ".jpg")));
        }
        return sc;
    }

    /** Shows PlaybackActivity for the intent, bound to a created PlaybackService as Android binds it. */
    static PlaybackActivity open(Intent intent) {
        service = Host.bind(PlaybackService.class);
        PlaybackActivity screen = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        Host.settle();
        return screen;
    }

    /** Drags the seek bar's thumb to the given second, as a finger does. */
    static void drag(SeekBar bar, int second) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * (float) second / bar.getMax();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        Host.settle();
    }

    /** Touches the gallery's thumbnail at the position for the given time: a tap, or a long press. */
    static void touch(Gallery gallery, int position, long holdMs) {
        View thumb = gallery.getChildAt(position - gallery.getFirstVisiblePosition());
        float x = thumb.getLeft() + thumb.getWidth() / 2f, y = thumb.getTop() + thumb.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Intent intent(Snappcording sc) {
        return new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
                .putExtra(PlaybackActivity.EXTRA_SNAPPCORDING_ID, sc.getId());
    }
}
