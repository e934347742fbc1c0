/*
 * Checks that the toolbar search filters the recording list. Four recordings are saved, but the
 * one saved with true stays out of the list, as the count of 3 shows. The query " park " matches
 * "Walk in the park" and "Park run", so surrounding spaces are ignored and case does not matter,
 * while the hidden "Park take" stays excluded. A blank query brings back all three visible rows.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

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
public class SearchTest {

    /** The toolbar search narrows the list to visible titles holding the phrase. */
    @Test
    public void searchNarrowsList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.device();
        Host.saved("Walk in the park", 1000, false);
        Host.saved("Park run", 1000, false);
        Host.saved("Song", 1000, false);
        Host.saved("Park take", 1000, true);
        SnappcordingListActivity activity = Robolectric.buildActivity(SnappcordingListActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Host.settle();
        ListAdapter list = ((ListView) activity.findViewById(R.id.snappcording_list)).getAdapter();
        assertEquals(3, list.getCount());

        // The search item is found through the toolbar's menu, and its action view must be
        // expanded before it can be used as a SearchView.
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery(" park ", false);
        Host.settle();
        assertEquals(2, list.getCount());
        // Only spaces counts as no filter, so the full visible list returns.
        searchView.setQuery("  ", false);
        Host.settle();
        assertEquals(3, list.getCount());
    }
}
