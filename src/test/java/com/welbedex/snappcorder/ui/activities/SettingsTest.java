/*
 * Checks the settings screen and what its two preferences control. The list's first row shows a
 * Snapp preview, then the settings screen is opened from the list's menu and both preferences are
 * tapped off. A rebuilt list row then has no background image. Playback started afterwards must
 * not set FLAG_KEEP_SCREEN_ON even while playing. Preferences are read when a screen is built, so
 * rowBackground builds a fresh list screen each time it is called.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.Snappcorder;
import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.services.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
public class SettingsTest {

    /**
     * Holds the list screen most recently built by rowBackground; its menu opens the settings
     * screen.
     */
    private SnappcordingListActivity list;

    /**
     * Builds a new list screen so it reads the current settings, and returns the first row's
     * background image view.
     */
    private ImageView rowBackground() {
        Application app = RuntimeEnvironment.getApplication();
        list = Robolectric.buildActivity(SnappcordingListActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Host.settle();
        ListView rows = (ListView) list.findViewById(R.id.snappcording_list);
        return (ImageView) rows.getChildAt(0).findViewById(R.id.image_bg);
    }

    /** Both settings are listed, on by default, and each screen reads its own. */
    @Test
    public void settingsAreRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The recording is titled like the bundled manual and has Snapps at 1, 3 and 5 s, so its
        // row has an image to preview.
        Snappcording manual = Playing.recording(Snappcorder.MANUAL_TITLE, 1000, 3000, 5000);
        assertNotNull(rowBackground().getDrawable());

        shadowOf(list).clickMenuItem(R.id.action_settings);
        // The settings intent is taken from the application's started activities, not from the
        // list screen.
        Intent settings = shadowOf(app).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ListView prefs = (ListView) screen.findViewById(android.R.id.list);
        ListAdapter items = prefs.getAdapter();
        // Exactly two preferences, in this order: keep screen on, then Snapp preview.
        assertEquals(2, items.getCount());
        assertEquals(app.getString(R.string.pref_title_keep_screen_on), ((Preference) items.getItem(0)).getTitle());
        assertEquals(app.getString(R.string.pref_title_snapp_preview), ((Preference) items.getItem(1)).getTitle());
        // Both ticked by default: a tap turns each off
        prefs.performItemClick(prefs.getChildAt(0), 0, 0);
        prefs.performItemClick(prefs.getChildAt(1), 1, 1);

        // With the preview turned off, the rebuilt row's background has no drawable.
        assertNull(rowBackground().getDrawable());

        PlaybackService service = Host.bind(PlaybackService.class);
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class,
                new Intent(app, PlaybackActivity.class)
                        .putExtra(PlaybackActivity.EXTRA_SNAPPCORDING_ID, manual.getId())
                        .putExtra(PlaybackActivity.EXTRA_START_PLAYING, true)).setup().get();
        Host.settle();
        assertTrue(service.isPlaying());
        // Playing with keep-screen-on turned off must leave the flag clear in the window
        // attributes.
        assertEquals(0, playback.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
