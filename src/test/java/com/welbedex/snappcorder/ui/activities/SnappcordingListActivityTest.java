package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
public class SnappcordingListActivityTest {

    /** Job 1: the launcher lists a saved recording and leaves out a hidden one. */
    @Test
    public void launcherListsSavedRecordings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.device();
        Host.saved("Walk", 65000, false);
        Host.saved("Unsaved take", 1000, true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SnappcordingListActivity activity =
                Robolectric.buildActivity(SnappcordingListActivity.class, launch).setup().get();
        Host.settle();

        ListView list = (ListView) activity.findViewById(R.id.snappcording_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());
        android.view.View row = adapter.getView(0, null, list);
        Host.settle();
        assertEquals("Walk", ((TextView) row.findViewById(R.id.sc_title)).getText().toString());
        String details = ((TextView) row.findViewById(R.id.sc_details)).getText().toString();
        assertTrue(details, details.endsWith(" | 1 min 5 secs"));
    }
}
